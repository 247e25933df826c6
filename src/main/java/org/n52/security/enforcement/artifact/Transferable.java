/*
 * Pairs a payload with its mime type as one response value, both fixed at construction;
 * ServiceException builds one through TransferableFactory for its text/xml exception report.
 */
package org.n52.security.enforcement.artifact;

/**
 * A response of a security service: a payload and its mime type.
 */
public class Transferable {

    private final String m_mimeType;
    private final Payload m_payload;

    /**
     * Creates a transferable.
     *
     * @param mimeType the mime type of the payload.
     * @param payload the payload.
     */
    public Transferable(final String mimeType, final Payload payload) {
        m_mimeType = mimeType;
        m_payload = payload;
    }

    /**
     * @return the mime type of the payload.
     */
    public String getMimeType() {
        return m_mimeType;
    }

    /**
     * @return the payload.
     */
    public Payload getPayload() {
        return m_payload;
    }
}
