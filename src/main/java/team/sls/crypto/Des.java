package team.sls.crypto;

import team.sls.ByteString;

/**
 * Одинарный DES, ключ 8 байтов.
 */
public class Des extends SymmetricCipher {

    public Des(ByteString key) {
        super("DES", 8, key);
    }
}
