/*
 * Encrypts text with AES-GCM under a SecretKey the caller supplies, and decrypts it back to bytes.
 * encrypt draws a new 12-byte IV for each call and returns Base64 of the IV followed by the cipher
 * text and its 128-bit tag. decrypt splits that same layout, so both depend on these constants. A
 * null input gives null on both sides.
 */
package belvera.android.library;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES in GCM mode; the IV and the cipher text travel together as one Base64 text.
 */
public class CipherHelper {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * One SecureRandom per helper, reused for every IV.
     */
    private final SecureRandom random = new SecureRandom();

    public String encrypt(final String text, final SecretKey key) throws
        InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException {
        if (text == null) {
            return null;
        }
        final byte[] iv = new byte[IV_LENGTH];
        // Each message gets a new random IV, because GCM must not reuse an IV under the same key.
        random.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        final byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The layout is 12 IV bytes, then the GCM output, which ends in the 16-byte tag. For
        // example, 5 bytes of text give 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        final byte[] out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        // NO_WRAP puts no line breaks in the output. ReportStorage relies on this when it joins
        // several items with line breaks.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public byte[] decrypt(final String text, final SecretKey key) throws
        InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException {
        if (text == null) {
            return null;
        }
        final byte[] in = Base64.decode(text, Base64.NO_WRAP);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is taken from the first 12 bytes. doFinal checks the tag and throws a
        // BadPaddingException subtype if the data or the key does not match.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
        return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
    }
}
