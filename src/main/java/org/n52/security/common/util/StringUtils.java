/*
 * Converts between text and Base64 using UTF-8 in both directions, so a name that the client
 * encodes decodes back to the same text in the service.
 */
package org.n52.security.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * String helpers shared by the AuthN service and its client.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Encodes the UTF-8 bytes of a text in Base64.
     *
     * @param text the text to encode.
     * @return the Base64 form of the text.
     */
    public static String encodeBase64(final String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes a Base64 text into the UTF-8 text it encodes.
     *
     * @param encoded the Base64 text.
     * @return the decoded text.
     * @throws IllegalArgumentException if the text is not Base64.
     */
    public static String decodeBase64(final String encoded) {
        // Surrounding whitespace is trimmed first, because values taken from XML elements may
        // carry it. Any other character that is not Base64 throws IllegalArgumentException, which
        // callers turn into InvalidFormat.
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
