// Stand-in for the device's Android Keystore: a java.security provider named "AndroidKeyStore" with
// a KeyStore whose entries live in memory, and an RSA KeyPairGenerator that takes
// android.security.KeyPairGeneratorSpec and stores the pair under the spec's alias with a
// self-signed X.509 certificate. Registered with Security.addProvider before WalletApp starts.
package team.sls.stubs;

import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

public class AndroidKeyStoreProvider extends Provider {

	public static final String NAME = "AndroidKeyStore";

	private final Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super(NAME, "1.0", "Android Keystore stand-in");
		putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Store();
			}
		});
		putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Generator();
			}
		});
	}

	/** Registers a new, empty keystore under the name "AndroidKeyStore". */
	public static void install() {
		// Each install drops the earlier provider and its entries, so keys last only as long as
		// one provider instance, unlike the device's keystore, where keys stay stored.
		java.security.Security.removeProvider(NAME);
		java.security.Security.addProvider(new AndroidKeyStoreProvider());
	}

	private class Store extends KeyStoreSpi {

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
			return entries.get(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(entries.keySet());
		}

		@Override
		public void engineDeleteEntry(String alias) {
			entries.remove(alias);
		}

		@Override
		public int engineSize() {
			return entries.size();
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			KeyStore.PrivateKeyEntry entry = entries.get(alias);
			return entry == null ? null : entry.getPrivateKey();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			KeyStore.PrivateKeyEntry entry = entries.get(alias);
			return entry == null ? null : entry.getCertificateChain();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			KeyStore.PrivateKeyEntry entry = entries.get(alias);
			return entry == null ? null : entry.getCertificate();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			// Null in this stub, whereas the Android Keystore gives the date the entry was made.
			return null;
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			// Always false here, whereas the Android Keystore also holds trusted-certificate
			// entries and answers true for them.
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			// Throws in this stub, whereas the Android Keystore stores trusted certificates set
			// this way.
			throw new UnsupportedOperationException();
		}
	}

	private class Generator extends KeyPairGeneratorSpi {

		private KeyPairGeneratorSpec spec;

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
			spec = (KeyPairGeneratorSpec) params;
		}

		@Override
		public void initialize(int keySize, SecureRandom random) {
			throw new UnsupportedOperationException("needs a KeyPairGeneratorSpec");
		}

		@Override
		public KeyPair generateKeyPair() {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(spec.getKeySize());
				KeyPair pair = generator.generateKeyPair();
				Certificate certificate = certificate(spec.getSubjectDN(), pair.getPublic(), spec.getSubjectDN(),
						pair.getPrivate(), spec.getSerialNumber(), spec.getStartDate(), spec.getEndDate());
				entries.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
						new Certificate[] {certificate}));
				return pair;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** An X.509 v3 certificate of subject and key, signed by the issuer's key (SHA256withRSA). */
	static Certificate certificate(X500Principal subject, PublicKey key, X500Principal issuer, PrivateKey signer,
			BigInteger serial, Date start, Date end) throws Exception {
		// AlgorithmIdentifier sha256WithRSAEncryption (1.2.840.113549.1.1.11), NULL parameters
		byte[] algorithm = der(0x30, der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86,
				(byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b}), new byte[] {0x05, 0x00});
		byte[] tbs = der(0x30,
				der(0xa0, der(0x02, new byte[] {2})),
				der(0x02, serial.toByteArray()),
				algorithm, issuer.getEncoded(),
				der(0x30, time(start), time(end)),
				subject.getEncoded(), key.getEncoded());
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(signer);
		signature.update(tbs);
		byte[] signed = signature.sign();
		byte[] bits = new byte[signed.length + 1];
		System.arraycopy(signed, 0, bits, 1, signed.length);
		return CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(der(0x30, tbs, algorithm, der(0x03, bits))));
	}

	/** UTCTime, as RFC 5280 has it for dates before 2050 */
	private static byte[] time(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return der(0x17, format.format(date).getBytes());
	}

	/** A DER element: tag, definite length, then the parts. */
	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			body.writeBytes(part);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = body.size();
		if (length < 0x80) {
			out.write(length);
		} else {
			byte[] bytes = BigInteger.valueOf(length).toByteArray();
			int skip = bytes[0] == 0 ? 1 : 0;
			out.write(0x80 | bytes.length - skip);
			out.write(bytes, skip, bytes.length - skip);
		}
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}
}
