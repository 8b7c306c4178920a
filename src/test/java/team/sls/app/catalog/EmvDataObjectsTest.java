/*
 * Checks how EmvDataObjects builds DOL data from stored tag values and how readRecords walks an
 * AFL against a stub card, storing each record's objects and returning the data that is signed.
 */
package team.sls.app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.apdu.Apdu;
import team.sls.apdu.ApduResponse;
import team.sls.apdu.CardSession;
import team.sls.tlv.Tlv;

public class EmvDataObjectsTest {

    @Test
    public void fillDolAlignsNumbersRightAndOtherValuesLeft() {
        Map<Integer, ByteString> objects = new HashMap<>();
        objects.put(0x9F02, ByteString.fromHex("1000"));
        objects.put(0x9F1A, ByteString.fromHex("0643"));
        objects.put(0x9F37, ByteString.fromHex("112233445566"));
        objects.put(0x95, ByteString.fromHex("AA"));
        // 9F02 "1000" is left-padded with zeros to 6 bytes; 9F1A 0643 cut to 1 byte keeps its
        // right byte 43; 9F37 cut to 4 keeps its first bytes; 95 is zero-filled on the right to 5;
        // unknown 9F7F becomes 2 zero bytes.
        assertEquals("000000001000" + "43" + "11223344" + "AA00000000" + "0000",
                EmvDataObjects.fillDol(ByteString.fromHex("9F02 06 9F1A 01 9F37 04 95 05 9F7F 02"), objects).toHex());
        // A tag without its length byte is refused.
        assertEquals("Wrong DOL", assertThrows(ApduCommand.class,
                () -> EmvDataObjects.fillDol(ByteString.fromHex("9F02"), objects)).getMessage());
    }

    @Test
    public void readRecordsStoresTheObjectsAndReturnsTheSignedRecords() {
        // record n of SFI s: 70 {DF0n = P2}; record 9 is no template 70
        CardSession card = new CardSession() {
            @Override
            public ApduResponse transmit(Apdu command) {
                // The stub's P2 is SFI times 8 plus 4, so the stored value tells which SFI was
                // read: 0C for SFI 1, 5C for SFI 11.
                ByteString record = Tlv.encode(0xDF00 | command.p1, ByteString.of(command.p2));
                return new ApduResponse(command.p1 == 9 ? record : Tlv.encode(0x70, record), 0x9000);
            }
        };
        // AFL 08 01 03 02 gives SFI 1, records 1 to 3, the first 2 signed; 58 04 04 01 gives SFI
        // 11, record 4, signed.
        Map<Integer, ByteString> objects = new HashMap<>();
        // SFI 1 records 1-3, the first 2 signed without 70; SFI 11 record 4, signed whole
        assertEquals("DF01010C" + "DF02010C" + "7004DF04015C",
                EmvDataObjects.readRecords(ByteString.fromHex("08 01 03 02 58 04 04 01"), objects, card).toHex());
        // Record 3 is not signed, but its DF03 value is still stored.
        assertEquals("0C0C0C5C", objects.get(0xDF01).concat(objects.get(0xDF02)).concat(objects.get(0xDF03)).concat(objects.get(0xDF04)).toHex());
        // SFI 2 record 9 comes back from the stub without template 70 and is refused.
        assertEquals("Wrong record template", assertThrows(ApduCommand.class,
                () -> EmvDataObjects.readRecords(ByteString.fromHex("10 09 09 00"), objects, card)).getMessage());
    }
}
