/*
 * Wraps a KeyStoreHolder built by KeyPairFactory and forwards key pair generation and key lookups
 * to it. The constructor propagates the keystore, IO and certificate errors the factory throws.
 */
package belvera.android.library;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;

public class KeyPairManager {
    
    public final KeyStoreHolder keyStore;
    
    public KeyPairManager(final Context context) throws IOException, KeyStoreException,
        NoSuchAlgorithmException, CertificateException {
        keyStore = new KeyPairFactory(context);
    }
    
    public KeyPair getKeyPair() throws InvalidAlgorithmParameterException,
        NoSuchAlgorithmException, NoSuchProviderException {
        // Despite the getter name, each call generates a new key pair through the holder.
        return keyStore.generateKeyPair();
    }
    
    public PrivateKey getPrivateKey() {
        // Passes null as the holder's single argument.
        return keyStore.getPrivateKey(null);
    }
    
    public PublicKey getPublicKey() {
        return keyStore.getPublicKey();
    }
    
}
