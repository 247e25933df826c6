/*
 * Reads the REMOVEUSER parameter, a single Base64 name with no password, after the base class has
 * read the admin's credentials.
 */
package org.n52.security.service.authn.registration;

import org.n52.security.common.util.StringUtils;
import org.n52.security.service.base.ServiceException;
import org.w3c.dom.Document;

/**
 * A removeUser request: REMOVEUSER holds base64(name) of the user to remove.
 */
public class UserRemoveRequest extends RegistrationRequest {

    private final String m_userName;

    /**
     * @param request the request document.
     * @throws ServiceException if a parameter is missing or not of its form.
     */
    public UserRemoveRequest(final Document request) throws ServiceException {
        super(request);
        try {
            // Unlike NEWUSER, this is a single Base64 part, so it is decoded directly rather than
            // through CredentialFactory; a Base64 error becomes InvalidFormat, as it does for the
            // other parameters.
            m_userName = StringUtils.decodeBase64(getParameter("REMOVEUSER"));
        } catch (IllegalArgumentException e) {
            throw new ServiceException("REMOVEUSER is not Base64 encoded", "InvalidFormat", e);
        }
    }

    /**
     * @return the name of the user to remove.
     */
    public String getUserName() {
        return m_userName;
    }
}
