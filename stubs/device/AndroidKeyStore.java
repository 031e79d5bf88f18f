// Stand-in for the device's Android keystore: a JCA provider "AndroidKeyStore" keeping AES keys in
// memory by alias. The device supplies it, so the start and the tests install it.
package device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps generated AES keys in one static in-memory map shared by every Store, so they last only
 * while the process runs, unlike the device keystore, which persists them.
 */
public final class AndroidKeyStore extends Provider {
  private static final Map<String, Key> keys = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private String alias;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      alias = ((KeyGenParameterSpec)params).getKeystoreAlias();
    }

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec needed"); }
    @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }

    @Override
    protected SecretKey engineGenerateKey() {
      // Always 32 random bytes, ignoring the spec's key size and purposes, which the device
      // keystore honours.
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      keys.put(alias, key);
      return key;
    }
  }

  /** Only what StockAlertJob calls: load(null), containsAlias and getKey. */
  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    /**
     * Hands back a key whose raw bytes can be read, unlike the device keystore, where key material
     * stays inside it.
     */
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public Enumeration<String> engineAliases() { return null; }
    @Override public int engineSize() { return 0; }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
