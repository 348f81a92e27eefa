/*
 * Stand-in for the device's Android keystore, which Robolectric does not have: a provider named
 * "AndroidKeyStore" with only the key store and the RSA key pair generator that KeyPairFactory
 * uses. Generated pairs stay in this provider's memory under the spec's alias; the keys themselves
 * are made by the JDK's own provider. Compiled with the tests only.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    /**
     * Pairs live only in this provider object's memory, so a new or removed provider loses them,
     * unlike the device keystore, which keeps keys across processes.
     */
    private final Map<String, KeyPair> pairs = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's Android keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(final Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(final Object parameter) {
                return new Generator();
            }
        });
    }

    /** Makes an RSA pair through the JDK's provider and keeps it under the spec's alias. */
    private final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(final AlgorithmParameterSpec spec, final SecureRandom random)
            throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override
        public void initialize(final int keySize, final SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Every pair is a 2048-bit key from the JDK, and the spec's key size and other
                // settings are ignored. The Android keystore generates keys as the spec describes.
                generator.initialize(2048);
                final KeyPair pair = generator.generateKeyPair();
                pairs.put(alias, pair);
                return pair;
            } catch (final GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Serves the kept pairs: the private key as the entry's key, the public one by certificate. */
    private final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(final String alias, final char[] password) {
            final KeyPair pair = pairs.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            final KeyPair pair = pairs.get(alias);
            // The returned certificate only yields its public key and throws on getEncoded,
            // whereas the Android keystore returns an X.509 certificate.
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }

        @Override
        public void engineLoad(final InputStream stream, final char[] password) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password,
            final Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineContainsAlias(final String alias) {
            // Asking whether an alias exists throws here, whereas the Android keystore answers it.
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** A certificate that only carries its public key. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(final PublicKey publicKey) {
            super("stand-in");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(final PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(final PublicKey key, final String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "stand-in certificate of " + publicKey;
        }
    }
}
