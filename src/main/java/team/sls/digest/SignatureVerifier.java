package team.sls.digest;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import team.sls.ApduCommand;
import team.sls.ByteString;

/**
 * Проверка подписи RSA PKCS#1 v1.5 над готовым хэшем SHA-256 (как даёт SHA256withRSA над
 * исходными данными).
 */
public class SignatureVerifier {

    /** Начало DigestInfo для SHA-256 (RFC 8017, 9.2). */
    private static final ByteString SHA256_PREFIX = ByteString.fromHex("3031300D060960864801650304020105000420");

    private PublicKey key;

    /**
     * @param encoded открытый ключ RSA в X.509 (SubjectPublicKeyInfo)
     */
    public void setKey(ByteString encoded) {
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded.toByteArray()));
        } catch (GeneralSecurityException e) {
            throw new ApduCommand(e);
        }
    }

    /**
     * @param digest    SHA-256 подписанных данных
     * @param signature подпись
     * @return true, если подпись верна; при любой ошибке false
     */
    public boolean verify(ByteString digest, ByteString signature) {
        try {
            Signature rsa = Signature.getInstance("NONEwithRSA");
            rsa.initVerify(key);
            rsa.update(ByteString.concat(SHA256_PREFIX, digest).toByteArray());
            return rsa.verify(signature.toByteArray());
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
