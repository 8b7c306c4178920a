/*
 * Checks reading and writing bit fields in place, CardKind's code mapping and trailer extraction,
 * and DgiEntry's copy and range rules. Each refusal must be an ApduCommand with the exact message.
 */
package team.sls.securechannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.g.CardKind;
import team.sls.perso.script.DgiEntry;

public class BitFieldsTest {

    /**
     * fail throws AssertionError, not ApduCommand, so an accepted call still fails the test.
     */
    private static void assertRefused(Runnable action, String message) {
        try {
            action.run();
            fail("accepted: " + message);
        } catch (ApduCommand e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void bitsAreReadAndWrittenInPlace() {
        ByteString value = ByteString.fromHex("00 B5");
        // 0xB5 = 1011 0101; 4 bits from bit 2 are 1101 = 13.
        assertEquals(0b1101, BitFields.readBits(value, 1, 2, 4));
        // Writing 0010 there gives 1000 1001 = 0x89 in the same ByteString.
        BitFields.writeBits(value, 1, 2, 4, 0b0010);
        assertEquals("0089", value.toHex());
        BitFields.writeBits(value, 0, 7, 1, 1);
        assertEquals("8089", value.toHex());
        // Start 6 with width 3 would reach bit 8, past the byte.
        assertRefused(() -> BitFields.readBits(value, 0, 6, 3), "Bit out of byte bounds.");
        assertRefused(() -> BitFields.writeBits(value, 0, 1, 8, 0), "Bit out of byte bounds.");
    }

    @Test
    public void cardKindMapsCodesAndExtractsTrailer() {
        assertEquals(CardKind.MCHIP_ADVANCE_DS, CardKind.fromCode(0xF3));
        assertEquals(CardKind.NSPC, CardKind.fromCode(0xFA));
        assertEquals(CardKind.SMU3, CardKind.fromCode(0x7F));
        assertEquals("Visa HCE", CardKind.fromCode(0xF6).toString());
        assertRefused(() -> CardKind.fromCode(0x80), "Wrong type application");

        // The DF7F 40 buffer yields its 64-byte value as trailer, while DF26 yields nothing. 61
        // zeros followed by F5 00 00 map to MCHIP_SELECT.
        ByteString trailer = ByteString.filled(0x40, 0x11).concat(ByteString.fromHex("F5 00 00"));
        ByteString buffer = ByteString.fromHex("0102 DF7F 40").concat(trailer.head(0x40));
        assertEquals(trailer.head(0x40).toHex(), CardKind.extractTrailer(buffer).toHex());
        assertEquals(CardKind.MCHIP_SELECT, CardKind.fromBuffer(ByteString.zeros(61).concat(trailer.tail(3))));
        assertEquals(0, CardKind.extractTrailer(ByteString.fromHex("0102 DF26 40").concat(trailer.head(0x40))).length());
    }

    @Test
    public void dgiEntryCopiesDataAndRefusesLargeDgi() {
        ByteString data = ByteString.fromHex("0102");
        // 0xFFFF is the largest DGI accepted, and a later append to data leaves entry.data at
        // 0102.
        DgiEntry entry = new DgiEntry(0xFFFF, data, true, "keys");
        data.appendByte(3);
        assertEquals("0102", entry.data.toHex());
        // 0x10000 needs three bytes and -1 is negative, so both are refused.
        assertRefused(() -> new DgiEntry(0x10000, data, false, null), "Too large DGI, more than 2 bytes");
        assertRefused(() -> new DgiEntry(-1, data, false, null), "Too large DGI, more than 2 bytes");
    }
}
