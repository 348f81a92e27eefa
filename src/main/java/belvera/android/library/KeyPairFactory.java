/*
 * Keeps an RSA signing key pair in the Android keystore, under an alias built from the package
 * name. The constructor loads the keystore. generateKeyPair creates the pair inside the keystore
 * for SHA-256 PKCS#1 signatures, and the getters read it back by the same alias. The getters
 * return null when there is no entry or the read fails.
 */
package belvera.android.library;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Keeps the library's signing key pair in the Android keystore.
 */
public class KeyPairFactory extends KeyStoreHolder {

    private static final String PROVIDER = "AndroidKeyStore";

    private final KeyStore keyStore;
    private final String alias;

    public KeyPairFactory(final Context context) throws IOException, KeyStoreException,
        NoSuchAlgorithmException, CertificateException {
        keyStore = KeyStore.getInstance(PROVIDER);
        // The AndroidKeyStore provider is opened by loading it with null, since it has no file or
        // stream to read.
        keyStore.load(null);
        // Each app package gets its own alias, so apps that use the library keep separate entries.
        alias = context.getPackageName() + ".belvera";
    }

    @Override
    public KeyPair generateKeyPair() throws InvalidAlgorithmParameterException,
        NoSuchAlgorithmException, NoSuchProviderException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER);
        // The key may be used only to sign and verify, with SHA-256 digests and PKCS#1 v1.5
        // padding. The keystore refuses other digests or paddings for it.
        generator.initialize(new KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .build());
        return generator.generateKeyPair();
    }

    @Override
    public PrivateKey getPrivateKey(final char[] password) {
        try {
            // Returns null when the alias has no entry. Keystore errors also become null rather
            // than an exception.
            return (PrivateKey) keyStore.getKey(alias, password);
        } catch (final GeneralSecurityException e) {
            return null;
        }
    }

    @Override
    public PublicKey getPublicKey() {
        try {
            final Certificate certificate = keyStore.getCertificate(alias);
            // The public key is read from the certificate the keystore creates along with the
            // pair.
            return certificate == null ? null : certificate.getPublicKey();
        } catch (final KeyStoreException e) {
            return null;
        }
    }
}
