/*
 * Round-trips ByteBuilder output through FlagsDecoder, and checks Crypto's load and install
 * parameter builders against Crypto.split, including refused length prefixes.
 */
package team.sls.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import team.sls.ApduCommand;
import team.sls.ByteString;

public class SerialTest {

    @Test
    public void byteBuilderRoundTrip() {
        // Byte strings and strings carry a 4-byte length (0002, and 0003 for the UTF-8 C3A961), a
        // boolean takes one byte and a long eight.
        assertEquals("00000002 0102 01 FFFFFFFFFFFFFFFF 00000003 C3A961".replace(" ", ""),
                new ByteBuilder().append(ByteString.fromHex("0102")).appendBoolean(true).append(-1L)
                        .append("\u00e9a").build().toHex());

        ByteString state = new ByteBuilder().writeInt(2).append("url").append(1700000000000L)
                .writeBytes(ByteString.fromHex("A000")).appendBoolean(false).append(ByteString.empty()).build();
        // Offset 2 skips the FFFF prefix so decoding starts at the state.
        FlagsDecoder in = new FlagsDecoder(ByteString.fromHex("FFFF").concat(state), 2);
        assertEquals(2, in.readInt());
        assertEquals("url", in.readString());
        assertEquals(1700000000000L, in.readLong());
        assertEquals("A000", in.remainder().toHex());
        assertEquals(false, in.readBoolean());
        assertTrue(in.readBytes().isEmpty());
        try {
            // The empty byte string was the last item, so readInt runs past the end.
            in.readInt();
            fail();
        } catch (IndexOutOfBoundsException expected) {
            // nothing left
        }
    }

    @Test
    public void installParamsSplitBack() {
        ByteString pkg = ByteString.fromHex("A0000000031010");
        // Each empty field adds a single 00 length after the 07-prefixed package AID.
        assertEquals("07A0000000031010 00 00 00 00".replace(" ", ""),
                Crypto.buildLoadParams(pkg, ByteString.empty(), ByteString.empty(), ByteString.empty(),
                        ByteString.empty()).toHex());

        ByteString[] fields = {pkg, ByteString.fromHex("A00001"), ByteString.fromHex("A0000102"),
                ByteString.fromHex("04"), Tlv.encode(0xC9, ByteString.filled(300, 1)), ByteString.empty()};
        ByteString data = Crypto.buildInstallParams(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
        // The C9 element is 4 header bytes + 300 = 304 = 0x130, so its prefix is 82 0130.
        assertTrue(data.toHex().contains("820130C982012C"));
        assertArrayEquals(fields, Crypto.split(data));
        assertEquals(0, Crypto.split(ByteString.empty()).length);

        // Each length prefix is malformed. 05 is followed by only 2 bytes, 80 stands alone, 8201
        // lacks its second length byte, and 84 FFFFFFFF claims far more than remains.
        for (String hex : new String[]{"05A000", "80", "8201", "84FFFFFFFF00"}) {
            try {
                Crypto.split(ByteString.fromHex(hex));
                fail(hex);
            } catch (ApduCommand expected) {
                // refused
            }
        }
    }
}
