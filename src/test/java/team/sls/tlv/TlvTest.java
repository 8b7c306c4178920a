package team.sls.tlv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;

import org.junit.Test;

import team.sls.ApduCommand;
import team.sls.ByteString;

public class TlvTest {

    private static final String FCI = "6F19 8407A0000000031010 A50E 500456495341 BF0C05 9F5A020102";

    @Test
    public void parsesFindsAndFormatsFci() {
        TlvList list = new TlvList(FCI);

        Tlv bf0c = list.findPath("6F/A5/BF0C");
        assertEquals(0xBF0C, bf0c.tag);
        assertEquals("9F5A020102", bf0c.value.toHex());
        assertEquals("0102", list.findPath("6F / A5 / BF0C / 9F5A").value.toHex());
        assertEquals("A0000000031010", new TlvList(list.find(0x6F).value).find(0x84).value.toHex());
        assertEquals(ByteString.fromHex(FCI), list.encode());
        assertTrue(new HashSet<>(list.elements).contains(new Tlv(ByteString.fromHex(FCI))));
        assertEquals(ByteString.fromHex("9F5A020102"), Tlv.build(0x9F5A, ByteString.fromHex("0102")));

        TagLabels labels = tag -> tag == 0x6F ? "FCI" : tag == 0x50 ? "Label" : "";
        assertEquals("6F -- FCI:\n"
                + "    84:\n        A0 00 00 00 03 10 10\n"
                + "    A5:\n"
                + "        50 -- Label:\n            56 49 53 41\n"
                + "        BF0C:\n"
                + "            9F5A:\n                01 02\n", list.format(0, labels));
    }

    @Test
    public void encodesTagsAndLengths() {
        ByteString out = new ByteString();
        Tlv.writeLength(out, 0x7F);
        Tlv.writeLength(out, 0x80);
        Tlv.writeLength(out, 300);
        Tlv.writeLength(out, 0x10000);
        Tlv.writeTag(out, 0x5A);
        Tlv.writeTag(out, 0x9F8101);
        assertEquals("7F 8180 82012C 83010000 5A 9F8101".replace(" ", ""), out.toHex());

        // long form lengths and a three-byte tag parse back
        Tlv big = new Tlv(Tlv.encode(0x9F8101, ByteString.filled(300, 7)));
        assertEquals(0x9F8101, big.tag);
        assertEquals(300, big.value.length());

        // a primitive value is not parsed as nested TLV; a constructed one is
        assertEquals("5A0501", new Tlv(ByteString.fromHex("5A035A0501")).value.toHex());
        assertFalse(Tlv.isValid(ByteString.fromHex("6F035A0501")));

        // a missing level and a second occurrence
        TlvList list = new TlvList("5A01AA 5A01BB");
        assertEquals(0, list.findPath("6F/A5").tag);
        assertEquals("BB", list.findChild(0x5A, 2).value.toHex());
        assertEquals(0, list.findChild(0x5A, 3).tag);
    }

    @Test
    public void refusesMalformedInput() {
        String[] bad = {
                "5A8001",                 // indefinite length
                "5A85000000000101",       // five length bytes
                "5A8480000000",           // length past int range
                "5A847FFFFFFF00",         // length past the input's end by far
                "5A0301",                 // value truncated
                "5A82",                   // length bytes truncated
                "000100",                 // zero tag
                "5F0001", "5F8001",       // bad second tag byte
                "9F818101AA",             // third tag byte with bit 8 set
                "6F035A0501",             // bad nested element
                "5A0101 00",              // trailing byte
        };
        for (String hex : bad) {
            try {
                new Tlv(ByteString.fromHex(hex));
                fail(hex);
            } catch (ApduCommand expected) {
                // refused
            }
            try {
                new TlvList(hex);
                fail(hex);
            } catch (ApduCommand expected) {
                // refused
            }
        }
        // several elements are a list, not one element
        assertEquals(2, new TlvList("5A01AA 5A01BB").elements.size());
        try {
            new Tlv(ByteString.fromHex("5A01AA 5A01BB"));
            fail();
        } catch (ApduCommand expected) {
            // refused
        }
    }
}
