/*
 * Holds a signed ticket made of a URL, a timestamp, a token, a signature and a PEM issuer
 * certificate. The ticket moves between a binary form (feed and finish), a JSON bundle (toBundle
 * and fromBundle) and text. verify first checks the certificate's validity period, its signature
 * under the given CA key and its Common Name. It then checks the ticket signature with the
 * certificate's public key over a SHA-256 digest of the URL, timestamp and token. Every failure is
 * routed through require.
 */
package team.sls.wallet;

import static team.sls.ApduCommand.require;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import team.sls.ByteString;
import team.sls.digest.SignatureVerifier;
import team.sls.digest.base.SHA256Digest;
import team.sls.tlv.Accumulator;
import team.sls.tlv.ByteBuilder;
import team.sls.tlv.FlagsDecoder;
import team.sls.tlv.JsonBuilder;

public class Ticket
	implements Accumulator
{
	public String       url = "";
	public long         timeStamp = System.currentTimeMillis();
	public ByteString   token = ByteString.empty();
	public ByteString   sign = ByteString.empty();
	public String       issuerCertificate = "";

	private static X509Certificate parseCertificate(String pem) {
		try (InputStream stream = new ByteArrayInputStream(pem.getBytes())) {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			return (X509Certificate) factory.generateCertificate(stream);
		} catch(Throwable e) {
			require(e.toString());
		}
		return null;
	}

	/**
	 * Checks whether the Common Name of the given certificate matches
	 * the given name.
	 * @param c x.509 certificate
	 * @param cn Common Name
	 */
	private static void checkCommonName(X509Certificate c, String cn) {
		String certificateCn = getSubjectAttribute(c, "CN");
		require(certificateCn != null, "Wrong certificate: 'CN' field is absent");
		final boolean matched;
		// A trailing '*' in the certificate CN acts as a prefix wildcard, so "abc*" matches
		// "abcdef" and "abc". Otherwise the names must be equal.
		if (certificateCn.endsWith("*")) {
			final String prefix = certificateCn.substring(0, certificateCn.length() - 1);
			matched = cn.startsWith(prefix);
		} else {
			matched = cn.equals(certificateCn);
		}
		require(matched, "Wrong Common Name");
	}

	private static String getSubjectAttribute(X509Certificate c, String aName) {
		for (String i : c.getSubjectX500Principal().getName().split(",")) {
			if (i.startsWith(aName.trim() + "=")) {
				// substring(3) drops the first three characters, which is the "CN=" prefix for the
				// only name this class passes in.
				return i.substring(3).trim();
			}
		}
		return null;
	}

	private ByteString buildSignedData() {
		// The URL, timestamp and token must all be set. The signature itself is not part of the
		// signed data.
		require(!url.isEmpty() && timeStamp != 0 && !token.isEmpty(), "Ticket is not initialized");
		ByteString s = ByteString.empty().withCapacity(url.length() * 2 + 4 * 4);
		s.appendString(url);
		s.appendLong(timeStamp);
		s.appendBytes(token);
		return new SHA256Digest().digest(s);
	}

	@Override
	public Accumulator feed(ByteString buffer, int offset){
		// Fields are read in the order finish appends them, so the two methods must change
		// together.
		FlagsDecoder src = new FlagsDecoder(buffer, offset);
		url = src.readString();
		timeStamp = src.readLong();
		token = src.readBytes();
		sign = src.readBytes();
		issuerCertificate = src.readString();
		return this;
	}

	public JsonBuilder toBundle()
	{
		JsonBuilder dst = new JsonBuilder();
		dst.put("url", url);
		dst.putLong("timeStamp", timeStamp);
		dst.putBytes("token", token);
		dst.putBytes("sign", sign);
		// The JSON key differs from the field name, and fromBundle reads the same key back.
		dst.put("issuerAppCertificate", issuerCertificate);
		return dst;
	}

	public Ticket fromBundle(JsonBuilder src)
	{
		url = src.getString("url");
		timeStamp = src.getLong("timeStamp");
		token = src.getBytes("token");
		sign = src.getBytes("sign");
		issuerCertificate = src.getString("issuerAppCertificate");
		return this;
	}

	public void verify(PublicKey caKey, String caCertName)
	{
		// The certificate is parsed and checked before its public key is trusted for the ticket
		// signature.
		X509Certificate certificate = parseCertificate(issuerCertificate);
		try {
			certificate.checkValidity();
			certificate.verify(caKey);
			checkCommonName(certificate, caCertName);
		} catch(Throwable e) {
			require(e.toString());
		}
		SignatureVerifier validator = new SignatureVerifier();
		// The verifier receives the key in its encoded form, wrapped as bytes.
		validator.setKey(ByteString.wrap(certificate.getPublicKey().getEncoded()));
		require(validator.verify(buildSignedData(), sign), "Wrong Ticket signature");
	}

	@Override
	public ByteString finish()
	{
		ByteBuilder dst = new ByteBuilder();
		dst.append(url);
		dst.append(timeStamp);
		dst.append(token);
		dst.append(sign);
		dst.append(issuerCertificate);
		return dst.build();
	}

	@Override
	public String toString() {
		return toBundle().toString();
	}
}
