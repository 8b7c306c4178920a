package team.sls.digest;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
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
     * @param modulus  модуль RSA
     * @param exponent открытая экспонента
     */
    public void setKey(ByteString modulus, ByteString exponent) {
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, modulus.toByteArray()), new BigInteger(1, exponent.toByteArray())));
        } catch (GeneralSecurityException e) {
            throw new ApduCommand(e);
        }
    }

    /**
     * Операция открытого ключа RSA без дополнения (восстановление сертификатов EMV).
     *
     * @param data данные длиной в модуль
     * @return data^e mod n той же длины
     */
    public ByteString recover(ByteString data) {
        RSAPublicKey rsa = (RSAPublicKey) key;
        int size = (rsa.getModulus().bitLength() + 7) / 8;
        ApduCommand.check(data.length() == size, "Wrong certificate length for the key");
        BigInteger result = new BigInteger(1, data.toByteArray()).modPow(rsa.getPublicExponent(), rsa.getModulus());
        return ByteString.zeros(size).append(ByteString.of(result.toByteArray())).tail(size);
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
