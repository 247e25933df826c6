/*
 * Stores a text as bytes in a named charset and returns it by decoding those bytes with the same
 * charset, so toString gives back the text as far as that charset can represent it.
 */
package org.n52.security.enforcement.artifact;

import java.nio.charset.Charset;

/**
 * The content of a {@link Transferable}: the bytes of a text in its encoding.
 */
public class Payload {

    private final byte[] m_bytes;
    private final Charset m_encoding;

    /**
     * Creates the payload of a text.
     *
     * @param text the text.
     * @param encoding the name of the encoding that the text is held in.
     */
    public Payload(final String text, final String encoding) {
        m_encoding = Charset.forName(encoding);
        // Charset.forName has already thrown if the name is unknown. getBytes replaces characters
        // that the charset can't encode, and toString then differs from the input.
        m_bytes = text.getBytes(m_encoding);
    }

    /**
     * @return the text of the payload.
     */
    @Override
    public String toString() {
        return new String(m_bytes, m_encoding);
    }
}
