/*
 * Stand-in, not part of the app: the device's Android Keystore, which Robolectric lacks, as a
 * software JCA provider named "AndroidKeyStore". Its KeyGenerator makes AES keys from a
 * KeyGenParameterSpec and keeps them under the spec's alias; its KeyStore finds and deletes them.
 * Keys live in memory until the next test's application installs the provider again, and are
 * plain AES keys: nothing enforces the spec's user-authentication rule, which the biometric prompt
 * plays in the tests.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "software stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    /**
     * Installs the provider, replacing one left by an earlier Robolectric sandbox, and starts with
     * no keys, as each test's application starts with no data.
     */
    public static synchronized void install() {
        KEYS.clear();
        Provider current = Security.getProvider("AndroidKeyStore");
        if (current != null && current.getClass() == AndroidKeyStoreStandIn.class) return;
        if (current != null) Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            if (!(params instanceof KeyGenParameterSpec)) throw new IllegalArgumentException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised");
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
