/*
 * Turns the encoded credentials of a request into a Credential. Only the password method is
 * accepted, and its text must be exactly two comma-separated Base64 parts: the name, then the
 * password, each decoded as UTF-8 text. Every failure, from an unknown method to bad Base64,
 * becomes a ServiceException whose code the caller can report.
 */
package org.n52.security.authentication;

import org.n52.security.common.util.StringUtils;
import org.n52.security.service.base.ServiceException;

/**
 * Creates credentials from their encoded form in the requests.
 */
public class CredentialFactory {

    /** The authentication method by user name and password. */
    public static final String PASSWORD_METHOD = "urn:opengeospatial:authNMethod:OWS:1.0:password";

    /**
     * One shared instance is enough, since the factory keeps no state between calls.
     */
    private static final CredentialFactory sDefaultFactory = new CredentialFactory();

    /**
     * @return the factory of the methods that the AuthN supports.
     */
    public static CredentialFactory getDefaultFactory() {
        return sDefaultFactory;
    }

    /**
     * Creates the credential that a request carries.
     *
     * @param method the authentication method.
     * @param encodedCredentials for the password method, base64(name),base64(password).
     * @return the credential.
     * @throws ServiceException if the method is unknown or the text is not of its form.
     */
    public Credential create(final String method, final String encodedCredentials) throws ServiceException {
        if (!PASSWORD_METHOD.equals(method)) {
            throw new ServiceException("Unsupported authentication method: " + method, "InvalidParameterValue");
        }
        // The limit of -1 keeps empty trailing parts, so "A," gives the two parts "A" and "" and
        // passes the count, while "a,b,c" gives three parts and fails. A null text gives zero
        // parts and also fails the count.
        String[] parts = encodedCredentials == null ? new String[0] : encodedCredentials.split(",", -1);
        if (parts.length != 2) {
            throw new ServiceException("Credentials must be base64(name),base64(password)", "InvalidFormat");
        }
        try {
            return new Credential(StringUtils.decodeBase64(parts[0]), StringUtils.decodeBase64(parts[1]));
        } catch (IllegalArgumentException e) {
            // decodeBase64 reports bad Base64 as IllegalArgumentException; wrapping it means
            // callers only ever handle ServiceException.
            throw new ServiceException("Credentials are not Base64 encoded", "InvalidFormat", e);
        }
    }
}
