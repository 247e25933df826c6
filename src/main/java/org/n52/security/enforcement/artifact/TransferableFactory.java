/*
 * Provides one shared factory with no state, whose only work is to wrap a text, its mime type and
 * its encoding into a Transferable that holds a Payload.
 */
package org.n52.security.enforcement.artifact;

/**
 * Creates {@link Transferable}s.
 */
public class TransferableFactory {

    private static final TransferableFactory sInstance = new TransferableFactory();

    /**
     * @return the shared factory.
     */
    public static TransferableFactory getInstance() {
        return sInstance;
    }

    /**
     * Creates a transferable that holds a text.
     *
     * @param mimeType the mime type of the text, such as text/xml.
     * @param text the text.
     * @param encoding the name of the text's encoding, such as UTF-8.
     * @return the transferable.
     */
    public Transferable createTextualTransferable(final String mimeType, final String text, final String encoding) {
        // The encoding name is passed to Payload, which resolves it with Charset.forName. An
        // unknown name therefore fails at this call with an unchecked exception.
        return new Transferable(mimeType, new Payload(text, encoding));
    }
}
