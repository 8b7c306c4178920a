/*
 * Builds a three-level chain of real RSA keys (CA, issuer, ICC), signs EMV-style certificates by
 * raw RSA over 6A, fields, SHA-1 and BC, and checks that CaCertificate, IssuerCertificate and
 * EmvCertificate recover each key and the signed dynamic data. It also checks the refusal message
 * for each kind of bad certificate.
 */
package team.sls.app.catalog.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.digest.SignatureVerifier;
import team.sls.digest.base.Sha1Digest;

public class CertificatesTest {

    static final ByteString EXPONENT = ByteString.fromHex("010001");

    static KeyPair pair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    static ByteString bytes(BigInteger value, int size) {
        // toByteArray can add a leading sign byte or be shorter than size; prepending zeros and
        // keeping the last size bytes gives a fixed-width big-endian value.
        return ByteString.zeros(size).append(ByteString.of(value.toByteArray())).tail(size);
    }

    static ByteString modulus(KeyPair pair) {
        BigInteger n = ((RSAPublicKey) pair.getPublic()).getModulus();
        // A 1024-bit modulus gives 128 bytes and a 512-bit one gives 64.
        return bytes(n, n.bitLength() / 8);
    }

    static SignatureVerifier key(KeyPair pair) {
        SignatureVerifier key = new SignatureVerifier();
        key.setKey(modulus(pair), EXPONENT);
        return key;
    }

    /** Raw RSA with the private key over 6A, the fields, SHA-1 of the fields and hashed, BC. */
    static ByteString sign(KeyPair signer, ByteString fields, ByteString hashed) {
        RSAPrivateKey key = (RSAPrivateKey) signer.getPrivate();
        // The SHA-1 covers the fields plus the hashed extra data, which the recovery code must
        // hash in the same order.
        ByteString data = ByteString.concat(ByteString.of(0x6A), fields, new Sha1Digest().digest(fields.concat(hashed)), ByteString.of(0xBC));
        // The result is padded to the data length, so the framed data must be exactly the signer's
        // modulus length.
        return bytes(new BigInteger(1, data.toByteArray()).modPow(key.getPrivateExponent(), key.getModulus()), data.length());
    }

    static ByteString issuerFields(KeyPair issuer, String date, int length) {
        // Header of 14 bytes (format 02 through the key length and exponent length bytes) plus 92
        // modulus bytes makes 106; with 6A, 20 hash bytes and BC that is 128, one 1024-bit block.
        return ByteString.fromHex("02 541333FF" + date + "000001 01 01").append(ByteString.of(length, 3)).append(modulus(issuer).sub(0, 92));
    }

    static void refused(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(ApduCommand.class, call).getMessage());
    }

    @Test
    public void recoversTheChainAndRefusesWrongCertificates() throws Exception {
        // Key sizes make the CA and issuer certificates 128 bytes and the signed dynamic data 64
        // bytes.
        KeyPair ca = pair(1024), issuer = pair(1024), icc = pair(512);
        // the issuer key does not fit in its certificate: 36 bytes in the remainder
        ByteString remainder = modulus(issuer).sub(92, 36);
        // The remainder and exponent are hashed but not carried inside the certificate.
        ByteString issuerCert = sign(ca, issuerFields(issuer, "1230", 128), remainder.concat(EXPONENT));
        ByteString staticData = ByteString.fromHex("5A085413330089600010");
        // 20 header bytes, the 64-byte ICC modulus and 22 bytes of BB make 106, so the ICC key
        // fits fully and needs no remainder.
        ByteString iccCert = sign(issuer, ByteString.fromHex("04 5413330089600010FFFF 1230 000002 01 01 40 03")
                .append(modulus(icc)).append(ByteString.filled(22, 0xBB)), ByteString.concat(EXPONENT, staticData));
        // 21 bytes of fields plus 20 bytes of 33 and the BB byte give 42 bytes; framed, they fill
        // the 64-byte ICC modulus.
        ByteString dynamic = ByteString.fromHex("05 01 26 08 0102030405060708 80 1122334455667788").append(ByteString.filled(20, 0x33));
        ByteString signedDynamic = sign(icc, dynamic.concat(ByteString.of(0xBB)), ByteString.fromHex("CAFEBABE"));

        SignatureVerifier issuerKey = new CaCertificate().recover(issuerCert, EXPONENT, remainder, key(ca)).key;
        // The ICC key sits whole inside its certificate, so its remainder is empty.
        IssuerCertificate iccCertificate = IssuerCertificate.create(iccCert, ByteString.empty(), EXPONENT, staticData, issuerKey);
        assertEquals("5413330089600010", iccCertificate.pan.toHex());
        // Recovery returns the bytes between the 6A header and the hash, here the dynamic fields
        // and the BB byte.
        assertEquals(dynamic.toHex() + "BB", EmvCertificate.recover(signedDynamic, ByteString.fromHex("CAFEBABE"), iccCertificate.key).toHex());

        // One extra byte of static data changes the hash input.
        refused("Wrong certificate hash", () -> IssuerCertificate.create(iccCert, ByteString.empty(), EXPONENT, staticData.concat(ByteString.of(0x82)), issuerKey));
        refused("Wrong certificate hash", () -> EmvCertificate.recover(signedDynamic, ByteString.fromHex("CAFEBABF"), iccCertificate.key));
        // iccCert decrypts correctly with the issuer key, but its format byte 04 is not the one
        // CaCertificate takes.
        refused("Wrong certificate format", () -> new CaCertificate().recover(iccCert, EXPONENT, ByteString.empty(), issuerKey));
        // The wrong public key yields random bytes, so the 6A and BC framing fails first.
        refused("Wrong certificate header or trailer", () -> new CaCertificate().recover(issuerCert, EXPONENT, remainder, issuerKey));
        // A 128-byte certificate cannot be recovered with a 64-byte ICC key.
        refused("Wrong certificate length for the key", () -> EmvCertificate.recover(issuerCert, ByteString.empty(), iccCertificate.key));
        // Only the expiry field is changed, to one already past.
        refused("Certificate expired", () -> new CaCertificate().recover(sign(ca, issuerFields(issuer, "1219", 128),
                remainder.concat(EXPONENT)), EXPONENT, remainder, key(ca)));
        // A declared length of 129 does not match 92 bytes in the certificate plus 36 in the
        // remainder.
        refused("Wrong public key remainder length", () -> new CaCertificate().recover(sign(ca, issuerFields(issuer, "1230", 129),
                remainder.concat(EXPONENT)), EXPONENT, remainder, key(ca)));
    }
}
