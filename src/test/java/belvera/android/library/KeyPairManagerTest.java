/*
 * Checks KeyPairManager under Robolectric, with an in-memory provider registered as
 * AndroidKeyStore for each test and removed afterwards. One manager generates the pair and a
 * second one reads its keys back, and these must sign and verify data with SHA256withRSA. A
 * manager created before any pair exists returns null for both keys.
 */
package belvera.android.library;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.Signature;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyPairManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new provider object per test means a pair made in one test is not seen by the next.
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @After
    public void tearDown() {
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void generatedPairSignsAndVerifies() throws Exception {
        // This first manager only makes the pair; the second one reads it through the same
        // provider.
        new KeyPairManager(app).getKeyPair();
        final KeyPairManager manager = new KeyPairManager(app);
        final byte[] data = "report".getBytes(StandardCharsets.UTF_8);

        final Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(manager.getPrivateKey());
        signer.update(data);
        final byte[] signature = signer.sign();

        final Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(manager.getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void noKeysBeforeAPairIsMade() throws Exception {
        final KeyPairManager manager = new KeyPairManager(app);
        assertNull(manager.getPrivateKey());
        assertNull(manager.getPublicKey());
    }
}
