/*
 * Reads, after the admin's credentials, the NEWUSER parameter as the name and password of the user
 * to add.
 */
package org.n52.security.service.authn.registration;

import org.n52.security.authentication.Credential;
import org.n52.security.service.base.ServiceException;
import org.w3c.dom.Document;

/**
 * A registerNewUser request: NEWUSER holds base64(name),base64(password) of
 * the new user.
 */
public class UserRegistrationRequest extends RegistrationRequest {

    private final Credential m_newUser;

    /**
     * @param request the request document.
     * @throws ServiceException if a parameter is missing or not of its form.
     */
    public UserRegistrationRequest(final Document request) throws ServiceException {
        super(request);
        // This is read after super, so a bad CREDENTIALS fails before NEWUSER is looked at; both
        // use the same two-part Base64 form.
        m_newUser = getCredential("NEWUSER");
    }

    /**
     * @return the new user's name and password.
     */
    public Credential getNewUser() {
        return m_newUser;
    }
}
