/*
 * Hashes text to a lower-case hex string.
 */
package belvera.android.library;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil {

    /** The SHA-256 of the UTF-8 text, in lower-case hex. */
    public String hash(final String text) {
        final byte[] digest;
        try {
            // Every Java platform must provide SHA-256, so this exception is not expected; it is
            // rethrown unchecked.
            digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        final StringBuilder hex = new StringBuilder(digest.length * 2);
        for (final byte b : digest) {
            // Each byte becomes two hex digits, high nibble first, so 0x0a gives "0a" and keeps
            // its leading zero. The 32 digest bytes give 64 characters.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
