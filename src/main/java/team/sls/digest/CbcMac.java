package team.sls.digest;

import team.sls.ByteString;
import team.sls.crypto.MacMode;
import team.sls.crypto.Padding;
import team.sls.crypto.TripleDes;

/**
 * MAC по ключу 3DES с нулевым начальным вектором (DAP пакета).
 */
public class CbcMac {

    private final TripleDes cipher;

    public CbcMac(ByteString key) {
        cipher = new TripleDes(key);
    }

    public ByteString compute(ByteString data, Padding padding, MacMode mode) {
        return cipher.mac(data, padding, mode, ByteString.zeros(8));
    }
}
