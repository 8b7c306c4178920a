/*
 * Checks that ChannelFlags reads single bits from one byte of its input and packs them back into
 * one byte.
 */
package team.sls.card.scp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import team.sls.ByteString;

public class ChannelFlagsTest {

    @Test
    public void flagsAreReadFromTheGivenByteAndWrittenBack() {
        ChannelFlags flags = new ChannelFlags();
        // Offset 1 selects 95, which is 1001 0101: bits 7, 4, 2 and 0 set.
        flags.feed(ByteString.fromHex("FF 95"), 1);
        assertTrue(flags.bit7 && flags.bit4 && flags.bit2 && flags.bit0);
        assertFalse(flags.bit6 || flags.bit3 || flags.bit1);
        assertEquals("95", flags.finish().toHex());
        // bit 5 is not kept
        assertEquals("DF", flags.feedAll(ByteString.fromHex("FF")).finish().toHex());
    }
}
