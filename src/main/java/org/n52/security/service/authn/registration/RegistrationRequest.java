/*
 * Parses the parts that every user-management request shares. The constructor keeps the document
 * and decodes the admin's CREDENTIALS at once, so a malformed request fails before any subclass
 * field is read. Subclasses then call getParameter for plain text parameters and getCredential for
 * name-and-password ones.
 */
package org.n52.security.service.authn.registration;

import org.n52.security.authentication.Credential;
import org.n52.security.authentication.CredentialFactory;
import org.n52.security.service.base.ServiceException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A request to manage the AuthN's users, made from the Document of its
 * request: the admin's CREDENTIALS, base64(name),base64(password), and the
 * parameters of the operation.
 */
public abstract class RegistrationRequest {

    private final Document m_request;
    private final Credential m_adminCredential;

    /**
     * Reads the admin's credentials from the request.
     *
     * @param request the request document.
     * @throws ServiceException if the credentials are missing or not of their form.
     */
    protected RegistrationRequest(final Document request) throws ServiceException {
        m_request = request;
        // This runs in the base constructor, so the document has to be stored on the line before;
        // subclasses can read their own parameters only after super returns.
        m_adminCredential = getCredential("CREDENTIALS");
    }

    /**
     * @return the admin's name and password.
     */
    public Credential getAdminCredential() {
        return m_adminCredential;
    }

    /**
     * @param name the name of a parameter element.
     * @return its text.
     * @throws ServiceException if the request has no such parameter.
     */
    protected String getParameter(final String name) throws ServiceException {
        // Elements are found by tag name anywhere in the document, regardless of nesting. When
        // several share the name, only the first counts; for example, two CREDENTIALS elements
        // give the first one's text.
        NodeList elements = m_request.getElementsByTagName(name);
        if (elements.getLength() == 0) {
            throw new ServiceException("Missing " + name + " parameter", "InvalidFormat");
        }
        // Trimming removes the whitespace and line breaks that XML indentation puts around a
        // value.
        return elements.item(0).getTextContent().trim();
    }

    /**
     * @param name the name of a parameter element that holds base64(name),base64(password).
     * @return the credential that it holds.
     * @throws ServiceException if the request has no such parameter, or it is not of that form.
     */
    protected Credential getCredential(final String name) throws ServiceException {
        // The method is always the password method, so only a missing parameter, a wrong number of
        // parts or bad Base64 can fail here.
        return CredentialFactory.getDefaultFactory().create(CredentialFactory.PASSWORD_METHOD, getParameter(name));
    }
}
