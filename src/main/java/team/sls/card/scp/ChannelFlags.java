/*
 * Records seven flag bits of one byte and writes them back: feed reads the byte at the given
 * offset into the fields, and finish builds a new one-byte value from them.
 */
package team.sls.card.scp;

import team.sls.ByteString;
import team.sls.tlv.Accumulator;

/**
 * A Simple configuration object encoding set flags.
 */
class ChannelFlags implements Accumulator {

  boolean bit7, bit6, bit4, bit3, bit2, bit1, bit0;

  @Override
  public Accumulator feed(ByteString bytes, int offset) {

    this.bit7 = bytes.isBitSet(offset, 7);
    this.bit6 = bytes.isBitSet(offset, 6);
    this.bit4 = bytes.isBitSet(offset, 4);
    this.bit3 = bytes.isBitSet(offset, 3);
    this.bit2 = bytes.isBitSet(offset, 2);
    this.bit1 = bytes.isBitSet(offset, 1);
    this.bit0 = bytes.isBitSet(offset, 0);
    return this;
  }

  @Override
  public ByteString finish() {
    // The result starts from zero, and bit 5 has no field, so it always comes out clear; for
    // example, input 0xFF yields 0xDF.
    ByteString result = ByteString.zeros(1);

    result.setBit(0, 7, this.bit7);
    result.setBit(0, 6, this.bit6);
    result.setBit(0, 4, this.bit4);
    result.setBit(0, 3, this.bit3);
    result.setBit(0, 2, this.bit2);
    result.setBit(0, 1, this.bit1);
    result.setBit(0, 0, this.bit0);
    return result;
  }
}
