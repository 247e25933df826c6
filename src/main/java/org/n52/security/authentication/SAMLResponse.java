/*
 * Carries one value, the ticket of a GetSAMLResponse answer, which is the Base64 text of the SAML
 * assertion's XML; it is set once in the constructor and only read afterwards.
 */
package org.n52.security.authentication;

/**
 * The answer to a GetSAMLResponse request.
 */
public class SAMLResponse {

    private final String m_ticket;

    /**
     * Creates a response.
     *
     * @param ticket the ticket: the Base64 form of the SAML assertion's XML.
     */
    public SAMLResponse(final String ticket) {
        m_ticket = ticket;
    }

    /**
     * @return the ticket: the Base64 form of the SAML assertion's XML.
     */
    public String getTicket() {
        return m_ticket;
    }
}
