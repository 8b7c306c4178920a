package team.sls.crypto;

import javax.crypto.Cipher;

import team.sls.ByteString;

/**
 * Тройной DES (EDE): ключ 16 байтов K1K2 работает как K1K2K1, 24 байта - как есть.
 */
public class TripleDes extends SymmetricCipher {

    private ByteString key;

    public TripleDes(ByteString key) {
        super("DESede", 8, desedeKey(key));
        this.key = key.copy();
    }

    private static ByteString desedeKey(ByteString key) {
        return key.length() == 16 ? ByteString.concat(key, key.head(8)) : key;
    }

    public void setKey(ByteString key) {
        setSecret(desedeKey(key));
        this.key = key.copy();
    }

    public ByteString getKey() {
        return key;
    }

    /**
     * Retail MAC (ISO/IEC 9797-1, алгоритм 3): DES-CBC ключом K1 от iv по всем блокам кроме
     * последнего, последний - 3DES-CBC.
     *
     * @param iv начальный вектор, 8 байтов (в SCP02 - зашифрованный предыдущий MAC)
     */
    public ByteString mac(ByteString data, Padding padding, MacMode mode, ByteString iv) {
        ByteString blocks = padding.apply(data, 8);
        int last = blocks.length() - 8;
        ByteString chain = iv;
        if (last > 0) {
            chain = new Des(key.head(8)).run(Cipher.ENCRYPT_MODE, blocks.head(last), CipherMode.CBC, iv).tail(8);
        }
        return run(Cipher.ENCRYPT_MODE, blocks.tail(8), CipherMode.CBC, chain);
    }
}
