/*
 * Builds the two EMV command APDUs that the transaction sends, GENERATE AC and GET PROCESSING
 * OPTIONS, each with class 0x80, P2 0 and Le 256.
 */
package team.sls.app.catalog;

import team.sls.ByteString;
import team.sls.apdu.Apdu;
import team.sls.tlv.Tlv;

public class EmvCommands {

    public static Apdu createGenerateAc(int type, ByteString cdolData, boolean cda){
        // Setting bit 0x10 of P1 asks for CDA, so type 0x40 becomes 0x50.
        int p1 = cda ? (type | 16) : type;
        return new Apdu(0x80, 0xAE, p1, 0x00, cdolData, 256, "{EMV} GENERATE APPLICATION CRYPTOGRAM");
    }

    public static Apdu createGetProcessingOptions(ByteString data){
        // The PDOL data is wrapped in a tag 83 TLV before it is sent.
        return new Apdu(0x80, 0xA8, 0, 0, Tlv.encode(0x83, data),256,"{EMV} GET PROCESSING OPTIONS");
    }

}
