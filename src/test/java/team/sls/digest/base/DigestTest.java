package team.sls.digest.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import team.sls.ByteString;

public class DigestTest {

    private static final ByteString TWO_BLOCKS =
            ByteString.empty().appendString("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq");

    /** FIPS 180-2 examples: "abc", the 56-byte message (its padding needs a second block), a million 'a'. */
    @Test
    public void knownAnswers() {
        check(new Sha1Digest(), "A9993E364706816ABA3E25717850C26C9CD0D89D",
                "84983E441C3BD26EBAAE4AA1F95129E5E54670F1", "34AA973CD4C4DAA4F61EEB2BDBAD27316534016F");
        check(new SHA256Digest(), "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                "248D6A61D20638B8E5C026930C3E6039A33CE45964FF2167F6ECEDD419DB06C1",
                "CDC76E5C9914FB9281A1C7E284D73E67F1809A48A497200E046D39CCC7112CD0");
    }

    private static void check(BlockDigest digest, String abc, String twoBlocks, String million) {
        // Bytes of an unfinished message must not enter the next digest.
        digest.update(TWO_BLOCKS, 0, 7);
        assertEquals(abc, digest.digest(ByteString.empty().appendString("abc")).toHex());
        assertEquals(twoBlocks, digest.digest(TWO_BLOCKS).toHex());

        // In pieces: from an offset, then 1000-byte pieces that top up the buffer across blocks.
        digest.reset();
        digest.update(TWO_BLOCKS, 0, 5);
        digest.update(TWO_BLOCKS, 5, 51);
        assertEquals(twoBlocks, digest.result().toHex());
        digest.reset();
        ByteString part = ByteString.filled(1000, 'a');
        for (int i = 0; i < 1000; i++) {
            digest.update(part, 0, 1000);
        }
        assertEquals(million, digest.result().toHex());
    }
}
