/*
 * Checks that SignatureVerifier accepts a standard SHA256withRSA signature given only the SHA-256
 * digest and refuses any change, and that CbcMac gives a known value.
 */
package team.sls.digest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.crypto.MacMode;
import team.sls.crypto.Padding;
import team.sls.digest.base.SHA256Digest;

public class SignatureVerifierTest {

    /** Ticket's check: a JDK SHA256withRSA signature verifies against SHA-256 of the data; nothing else does. */
    @Test
    public void verifiesSha256WithRsa() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("ticket".getBytes());
        ByteString sign = ByteString.wrap(signer.sign());
        SignatureVerifier verifier = new SignatureVerifier();
        // getEncoded gives the X.509 form of the public key, which setKey parses.
        verifier.setKey(ByteString.wrap(pair.getPublic().getEncoded()));

        // verify takes the digest computed beforehand, not the data itself.
        ByteString digest = new SHA256Digest().digest(ByteString.empty().appendString("ticket"));
        assertTrue(verifier.verify(digest, sign));
        assertFalse(verifier.verify(new SHA256Digest().digest(ByteString.empty().appendString("ticket!")), sign));
        // One flipped bit and a cut signature must both fail without throwing.
        assertFalse(verifier.verify(digest, sign.copy().setByte(9, sign.byteAt(9) ^ 1)));
        assertFalse(verifier.verify(digest, sign.head(10)));
        // A short DER sequence that holds no RSA key is refused on setKey.
        assertThrows(ApduCommand.class, () -> verifier.setKey(ByteString.fromHex("3003020100")));
    }

    /** CardSession's DAP: zero ICV, BLOCK padding, data a multiple of 8 (ICAO 9303-11 D.3, M_IFD). */
    @Test
    public void cbcMac() {
        // 32 bytes are a multiple of 8, so BLOCK padding adds a whole 80 00 block before the MAC.
        ByteString data = ByteString.fromHex("72C29C2371CC9BDB65B779B8E8D37B29ECC154AA56A8799FAE2F498F76ED92F2");
        assertEquals("5F1448EEA8AD90A7", new CbcMac(ByteString.fromHex("7962D9ECE03D1ACD4C76089DCE131543"))
                .compute(data, Padding.BLOCK, MacMode.FAST).toHex());
    }
}
