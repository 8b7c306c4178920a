package team.sls.app.catalog.emv;

import team.sls.ByteString;
import team.sls.digest.SignatureVerifier;

/**
 * Issuer Public Key Certificate (format 02), recovered with the CA public key
 */
public class CaCertificate {

    /**
     * Issuer public key
     */
    public SignatureVerifier key;

    /**
     * @param certificate Issuer Public Key Certificate (90)
     * @param exponent Issuer Public Key Exponent (9F32)
     * @param remainder Issuer Public Key Remainder (92)
     */
    public CaCertificate recover(ByteString certificate, ByteString exponent, ByteString remainder, SignatureVerifier caKey) {
        // Fields: format, issuer identifier (4), then the expiry date at offset 5
        ByteString fields = EmvCertificate.open(certificate, 0x02, remainder.concat(exponent), caKey);
        key = EmvCertificate.publicKey(fields, 5, remainder, exponent);
        return this;
    }
}
