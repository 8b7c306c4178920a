/*
 * Reads and writes a run of bits inside one byte of a ByteString, given by its lowest bit position
 * and its width.
 */
package team.sls.securechannel;

import team.sls.ApduCommand;
import team.sls.ByteString;

/**
 * <p>
 *     Utility for reading and writing bits in flags fields
 * </p>
 *
 */
public class BitFields {

    public static int mask(int len) {
        return (1 << len) - 1;
    }

    public static int readBits(ByteString value, int offset, int pos, int len) {
        ApduCommand.require(len <= 8 - pos, "Bit out of byte bounds.");
        int mask = mask(len);
        return value.getByte(offset) >> pos & mask;
    }

    public static void writeBits(ByteString value, int offset, int pos, int len, int bits) {
        ApduCommand.require(len <= 8 - pos, "Bit out of byte bounds.");
        int mask = mask(len) << pos;
        // With pos 2 and len 3 the mask is 0x1C, so bits 2 to 4 take the low three bits of bits
        // and the other bits keep their value.
        value.setByte(offset, bits << pos & mask | ~mask & value.getByte(offset));
    }


}
