package belvera.android.library;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Makes the library's key pair and reads it back.
 */
public abstract class KeyStoreHolder {

    /**
     * Makes a new key pair; the getters below read the stored pair back.
     */
    public abstract KeyPair generateKeyPair() throws InvalidAlgorithmParameterException,
        NoSuchAlgorithmException, NoSuchProviderException;

    /** The private key, read with the entry's password; null while there is no pair. */
    public abstract PrivateKey getPrivateKey(char[] password);

    /** The public key; null while there is no pair. */
    public abstract PublicKey getPublicKey();
}
