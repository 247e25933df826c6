/*
 * Holds one user name and password, both fixed at construction; CredentialFactory builds it from a
 * request's encoded text, and the registration code reads it back to add a user or to check an
 * admin.
 */
package org.n52.security.authentication;

/**
 * A user's name and password.
 */
public class Credential {

    private final String m_name;
    private final String m_password;

    /**
     * Creates a credential.
     *
     * @param name the user name.
     * @param password the password.
     */
    public Credential(final String name, final String password) {
        m_name = name;
        m_password = password;
    }

    /**
     * @return the user name.
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return the password.
     */
    public String getPassword() {
        return m_password;
    }
}
