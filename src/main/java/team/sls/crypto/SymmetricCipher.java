package team.sls.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.digest.base.SHA256Digest;

/**
 * Блочный шифр javax.crypto без своего дополнения. Сам по себе - шифр хранилища: AES-256 с
 * ключом SHA-256 от всех данных ему байтов, так что каждый байт (и PIN во второй половине)
 * меняет ключ.
 */
public class SymmetricCipher {

    private final String algorithm;
    private final int blockSize;
    private SecretKeySpec secret;

    public SymmetricCipher(ByteString key) {
        this("AES", 16, new SHA256Digest().digest(key));
    }

    SymmetricCipher(String algorithm, int blockSize, ByteString key) {
        this.algorithm = algorithm;
        this.blockSize = blockSize;
        setSecret(key);
    }

    void setSecret(ByteString key) {
        secret = new SecretKeySpec(key.toByteArray(), algorithm);
    }

    public ByteString encrypt(ByteString data, CipherMode mode, Padding padding) {
        return run(Cipher.ENCRYPT_MODE, padding.apply(data, blockSize), mode, null);
    }

    public ByteString decrypt(ByteString data, CipherMode mode, Padding padding) {
        return padding.remove(run(Cipher.DECRYPT_MODE, data, mode, null), blockSize);
    }

    /**
     * @param iv начальный вектор CBC; null - нулевой
     */
    ByteString run(int opmode, ByteString data, CipherMode mode, ByteString iv) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/" + mode + "/NoPadding");
            if (mode == CipherMode.CBC) {
                byte[] vector = iv != null ? iv.toByteArray() : new byte[blockSize];
                cipher.init(opmode, secret, new IvParameterSpec(vector));
            } else {
                cipher.init(opmode, secret);
            }
            return ByteString.of(cipher.doFinal(data.toByteArray()));
        } catch (GeneralSecurityException e) {
            throw new ApduCommand(e);
        }
    }
}
