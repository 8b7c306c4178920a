package team.sls.apdu;

import team.sls.ByteString;

public class ApduCommands {

    /**
     * SELECT по имени (AID), первое или единственное вхождение.
     */
    public static Apdu selectAid(ByteString aid) {
        return new Apdu(0x00, 0xA4, 0x04, 0x00, aid, 0x100, "{ISO} SELECT");
    }
}
