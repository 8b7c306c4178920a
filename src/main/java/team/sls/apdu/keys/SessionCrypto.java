/*
 * Derives SCP02 session keys from the static ENC, MAC and DEK keys and the card's two-byte
 * sequence counter. Each key comes from a 16-byte block of constant, sequence and zeros, encrypted
 * under the static key. computeCryptogram keeps the last encrypted block as the card or host
 * cryptogram.
 */
package team.sls.apdu.keys;

import team.sls.ByteString;
import team.sls.crypto.CipherMode;
import team.sls.crypto.Padding;
import team.sls.crypto.TripleDes;

/**
 * Сеансовые ключи и криптограммы GlobalPlatform SCP02.
 */
public class SessionCrypto {

    public static class SessionKeys {
        public final ByteString encKey, macKey, ivKey, dataKey;

        /**
         * @param sequence счётчик последовательности карты (2 байта)
         */
        public SessionKeys(ByteString enc, ByteString mac, ByteString dek, ByteString sequence) {
            encKey = derive(enc, 0x0182, sequence);
            macKey = derive(mac, 0x0101, sequence);
            // The IV key is derived from the static MAC key, but with its own constant.
            ivKey = derive(mac, 0x0102, sequence);
            dataKey = derive(dek, 0x0181, sequence);
        }
    }

    private static ByteString derive(ByteString key, int constant, ByteString sequence) {
        // The block is 2 constant bytes, 2 sequence bytes and 12 zeros, 16 bytes in all. For ENC
        // with sequence 0001 it is 01 82 00 01 followed by twelve 00 bytes.
        ByteString data = ByteString.concat(ByteString.fromLong(constant, 2), sequence, ByteString.zeros(12));
        return new TripleDes(key).encrypt(data, CipherMode.CBC, Padding.NONE);
    }

    /**
     * Криптограмма карты или хоста: полный 3DES MAC (CBC, нулевой вектор, дополнение 80 00..).
     */
    public static ByteString computeCryptogram(ByteString key, ByteString data) {
        // Only the last 8 bytes of the CBC output are kept, that is, the final block.
        return new TripleDes(key).encrypt(data, CipherMode.CBC, Padding.BLOCK).tail(8);
    }
}
