package team.sls.app.catalog.emv;

import team.sls.ByteString;
import team.sls.digest.SignatureVerifier;

/**
 * ICC Public Key Certificate (format 04), recovered with the issuer public key
 */
public class IssuerCertificate {

    /**
     * Application PAN of the certificate, without its padding FF bytes
     */
    public ByteString pan;

    /**
     * ICC public key
     */
    public SignatureVerifier key;

    /**
     * @param certificate ICC Public Key Certificate (9F46)
     * @param remainder ICC Public Key Remainder (9F48)
     * @param exponent ICC Public Key Exponent (9F47)
     * @param signedData static data to be authenticated
     * @param issuerKey issuer public key
     */
    public static IssuerCertificate create(ByteString certificate, ByteString remainder, ByteString exponent,
                                           ByteString signedData, SignatureVerifier issuerKey) {
        // Fields: format, PAN (10), then the expiry date at offset 11
        ByteString fields = EmvCertificate.open(certificate, 0x04, ByteString.concat(remainder, exponent, signedData), issuerKey);
        IssuerCertificate result = new IssuerCertificate();
        int panLength = 10;
        while (panLength > 0 && fields.byteAt(panLength) == 0xFF) {
            panLength--;
        }
        result.pan = fields.sub(1, panLength);
        result.key = EmvCertificate.publicKey(fields, 11, remainder, exponent);
        return result;
    }
}
