package team.sls.app.catalog.emv;

import java.time.YearMonth;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.digest.SignatureVerifier;
import team.sls.digest.base.Sha1Digest;

/**
 * Recovery of the data signed for EMV offline data authentication (EMV Book 2, 5 and 6):
 * 6A header, format, the signed fields, SHA-1 hash, BC trailer.
 */
public class EmvCertificate {

    /**
     * Recovers the Signed Dynamic Application Data (format 05)
     * @param data signed data (9F4B)
     * @param unpredictable terminal's unpredictable number (9F37), hashed after the signed fields
     * @return the signed fields from the format byte up to the hash
     */
    public static ByteString recover(ByteString data, ByteString unpredictable, SignatureVerifier key) {
        return open(data, 0x05, unpredictable, key);
    }

    /**
     * Recovers the data and checks its header, format, hash and trailer
     * @param hashed data that follows the signed fields in the hash
     * @return the signed fields from the format byte up to the hash
     */
    static ByteString open(ByteString data, int format, ByteString hashed, SignatureVerifier key) {
        ByteString recovered = key.recover(data);
        int size = recovered.length();
        ApduCommand.check(recovered.byteAt(0) == 0x6A && recovered.byteAt(size - 1) == 0xBC, "Wrong certificate header or trailer");
        ApduCommand.check(recovered.byteAt(1) == format, "Wrong certificate format");
        ByteString fields = recovered.sub(1, size - 22);
        ApduCommand.check(new Sha1Digest().digest(fields.concat(hashed)).sameAs(recovered.sub(size - 21, 20)), "Wrong certificate hash");
        return fields;
    }

    /**
     * Public key of a certificate: the expiry date MMYY, serial (3), hash and key algorithms, key length,
     * exponent length, then the key or its leftmost bytes (the rest in the remainder)
     * @param at offset of the expiry date in the fields
     */
    static SignatureVerifier publicKey(ByteString fields, int at, ByteString remainder, ByteString exponent) {
        String date = fields.sub(at, 2).toHex();
        int year = Integer.parseInt(date.substring(2));
        ApduCommand.check(!YearMonth.of(year < 50 ? 2000 + year : 1900 + year, Integer.parseInt(date.substring(0, 2)))
                .isBefore(YearMonth.now()), "Certificate expired");

        int length = fields.byteAt(at + 7);
        ByteString modulus = fields.sub(at + 9, fields.length() - at - 9);
        if (length > modulus.length()) {
            ApduCommand.check(remainder.length() == length - modulus.length(), "Wrong public key remainder length");
            modulus.append(remainder);
        }
        ApduCommand.check(exponent.length() == fields.byteAt(at + 8), "Wrong public key exponent length");

        SignatureVerifier key = new SignatureVerifier();
        key.setKey(modulus.sub(0, length), exponent);
        return key;
    }
}
