/*
 * Computes SHA-1 hashes on top of BlockDigest, which supplies the byte buffer, the byteCount
 * counter and the 64-byte block size passed to it. processBlock mixes one 64-byte block into five
 * 32-bit chaining words held in state. result calls pad, which appends the end marker and the bit
 * length, runs the last one or two blocks through processBlock, and then writes the five words out
 * as a 20-byte value. reset must restore both the inherited buffering and the chaining words
 * before a new message, and the constructor calls it for that reason.
 */
package team.sls.digest.base;

import team.sls.ByteString;

/**
 * Only state is owned here; buffer and byteCount are inherited, and pad reads and changes them
 * directly.
 */
public class Sha1Digest extends BlockDigest
{

    /**
     * The five chaining words. Each processBlock call adds its working registers into them with
     * wrapping int addition, and result writes them out in index order.
     */
    private int[] state = new int[5];

    public Sha1Digest()
    {
        // 64 is the SHA-1 block size in bytes; pad assumes the same figure when it fills the
        // buffer and places the length in its last eight bytes.
        super(64);
        // The state array already exists here, because field initialisers run after super(64)
        // returns and before this body, so reset can fill it.
        reset();
    }

    // Appends the 0x80 marker and the message bit length, then processes the final block(s).
    private void pad()
    {
        // 128 is the byte 0x80, a single one bit followed by seven zero bits, which marks where
        // the message ends and the padding begins.
        buffer.writeByte(128);

        // Bytes 56 to 63 of the last block are kept for the length, so a buffer longer than 56
        // bytes after the marker leaves no room. Example: 60 buffered bytes become 61 with the
        // marker, so this block is filled out and processed and the length goes into a second
        // block. With 55 bytes the marker makes exactly 56 and one block suffices.
        if (buffer.size() > 56)
        {
            // Extends the buffer to a whole block so processBlock can read all 64 bytes from
            // offset 0.
            buffer.setSize(64);
            processBlock(buffer, 0);
            // Empties the buffer so the second, length-only block is built from nothing.
            buffer.clear();
        }

        buffer.setSize(64);
        // byteCount << 3 multiplies the counter by eight to give the length in bits, written at
        // position 56, the last eight bytes. A 3-byte input would give 24.
        buffer.writeAt(buffer.size() - 8, byteCount << 3);
        // After this call state holds the finished hash words that result serialises.
        processBlock(buffer, 0);
    }

    /**
     * Clears the inherited buffering first, then loads the SHA-1 initial chaining values, so a
     * reused instance starts from the same point as a newly constructed one.
     */
    @Override
    public void reset()
    {
        super.reset();
        // These five words are the initial hash values fixed by the SHA-1 standard; changing any
        // of them changes every digest.
        state[0] = 0x67452301;
        state[1] = 0xEFCDAB89;
        state[2] = 0x98BADCFE;
        state[3] = 0x10325476;
        state[4] = 0xC3D2E1F0;
    }

    /**
     * Compresses one 64-byte block into state with all 80 steps written out, so there is no loop,
     * no word array and no per-step register shuffle. Each step adds rotateLeft(a, 5), the step's
     * boolean function, one schedule word and the step constant into the register that plays e,
     * which becomes the new a. It then rotates the old b right by 2, which equals the standard's
     * left rotation by 30.
     */
    @Override
    protected void processBlock(ByteString data, int offset)
    {
        // region SHA-1

        // 80 rounds in total
        // round 0 - 19 use choose
        // round 20 - 39 use parity
        // round 40 - 59 use majority
        // round 60 - 79 use parity
        int W0, W1, W2, W3, W4, W5, W6, W7, W8, W9, W10, W11, W12, W13, W14, W15;
        // W0 to W15 are the block's words. From W16 onward each word follows W[t] = rotl1(W[t-3] ^
        // W[t-8] ^ W[t-14] ^ W[t-16]), so each word is needed again by later schedule words;
        // separate locals stand in for an 80-entry array.
        int W16, W17, W18, W19, W20, W21, W22, W23, W24, W25, W26, W27, W28, W29, W30, W31;
        int W32, W33, W34, W35, W36, W37, W38, W39, W40, W41, W42, W43, W44, W45, W46, W47;
        int W48, W49, W50, W51, W52, W53, W54, W55, W56, W57, W58, W59, W60, W61, W62, W63;
        int W64, W65, W66, W67, W68, W69, W70, W71, W72, W73, W74, W75, W76, W77, W78, W79;

        // Rather than moving T, a, rotl30(b), c and d down into a to e after every step, the names
        // trade roles: the register just updated acts as a in the next step. The cycle repeats
        // every five steps, and 80 is a multiple of five, so after the last step A to E again hold
        // a to e in order.
        int A, B, C, D, E;

        // The working registers start as copies of the chaining words; the block's effect is added
        // back into state at the end.
        A = state[0];
        B = state[1];
        C = state[2];
        D = state[3];
        E = state[4];
        // of is the read cursor into the byte array, advanced four bytes per word, and it is used
        // only for the first sixteen words.
        int of = offset;

        //region Round 0
        byte[] bytes = data.array();

        // The first 16 words are read big-endian from 64 bytes starting at offset, so offset + 64
        // must not exceed the array length. The top byte needs no 0xff mask because its
        // sign-extension bits are shifted out by << 24.
        W0 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        // Step 0 adds into E, which plays e here and becomes the new a. The choose function D ^ (B
        // & (C ^ D)) takes C's bit wherever B has a 1 and D's bit wherever B has a 0. That is the
        // same as (B & C) | (~B & D), using one operation fewer. 1518500249 is the constant shared
        // by steps 0 to 19.
        E += Integer.rotateLeft(A, 5) + ((D) ^ ((B) & ((C) ^ (D)))) + W0 + 1518500249;
        // B now holds the new c.
        B = Integer.rotateRight(B, 2);

        W1 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        // Step 1 has the roles shifted one name along: E is a, A is b, B (already rotated) is c, C
        // is d and D is e, which is why D receives the sum.
        D += Integer.rotateLeft(E, 5) + ((C) ^ ((A) & ((B) ^ (C)))) + W1 + 1518500249;
        A = Integer.rotateRight(A, 2);

        W2 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        C += Integer.rotateLeft(D, 5) + ((B) ^ ((E) & ((A) ^ (B)))) + W2 + 1518500249;
        E = Integer.rotateRight(E, 2);

        W3 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        B += Integer.rotateLeft(C, 5) + ((A) ^ ((D) & ((E) ^ (A)))) + W3 + 1518500249;
        D = Integer.rotateRight(D, 2);

        W4 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        A += Integer.rotateLeft(B, 5) + ((E) ^ ((C) & ((D) ^ (E)))) + W4 + 1518500249;
        C = Integer.rotateRight(C, 2);

        W5 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        // Five steps have passed, so the roles are back where step 0 had them and E is again the
        // register that receives the sum.
        E += Integer.rotateLeft(A, 5) + ((D) ^ ((B) & ((C) ^ (D)))) + W5 + 1518500249;
        B = Integer.rotateRight(B, 2);

        W6 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        D += Integer.rotateLeft(E, 5) + ((C) ^ ((A) & ((B) ^ (C)))) + W6 + 1518500249;
        A = Integer.rotateRight(A, 2);

        W7 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        C += Integer.rotateLeft(D, 5) + ((B) ^ ((E) & ((A) ^ (B)))) + W7 + 1518500249;
        E = Integer.rotateRight(E, 2);

        W8 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        B += Integer.rotateLeft(C, 5) + ((A) ^ ((D) & ((E) ^ (A)))) + W8 + 1518500249;
        D = Integer.rotateRight(D, 2);

        W9 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        A += Integer.rotateLeft(B, 5) + ((E) ^ ((C) & ((D) ^ (E)))) + W9 + 1518500249;
        C = Integer.rotateRight(C, 2);

        W10 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        E += Integer.rotateLeft(A, 5) + ((D) ^ ((B) & ((C) ^ (D)))) + W10 + 1518500249;
        B = Integer.rotateRight(B, 2);

        W11 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        D += Integer.rotateLeft(E, 5) + ((C) ^ ((A) & ((B) ^ (C)))) + W11 + 1518500249;
        A = Integer.rotateRight(A, 2);

        W12 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        C += Integer.rotateLeft(D, 5) + ((B) ^ ((E) & ((A) ^ (B)))) + W12 + 1518500249;
        E = Integer.rotateRight(E, 2);

        W13 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        B += Integer.rotateLeft(C, 5) + ((A) ^ ((D) & ((E) ^ (A)))) + W13 + 1518500249;
        D = Integer.rotateRight(D, 2);

        W14 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        of += 4;
        A += Integer.rotateLeft(B, 5) + ((E) ^ ((C) & ((D) ^ (E)))) + W14 + 1518500249;
        C = Integer.rotateRight(C, 2);

        // The cursor is not advanced after the sixteenth word because all 64 bytes of the block
        // have now been read.
        W15 = bytes[of] << 24 | (bytes[of + 1] & 0xff) << 16 | (bytes[of + 2] & 0xff) << 8 | bytes[of + 3] & 0xff;
        E += Integer.rotateLeft(A, 5) + ((D) ^ ((B) & ((C) ^ (D)))) + W15 + 1518500249;
        B = Integer.rotateRight(B, 2);

        // From step 16 onward the words come from the schedule instead of the input. For W16 the
        // terms are W13, W8, W2 and W0, which are 3, 8, 14 and 16 places back, and their XOR is
        // rotated left by one.
        W16 = Integer.rotateLeft(W13 ^ W8 ^ W2 ^ W0, 1);
        D += Integer.rotateLeft(E, 5) + ((C) ^ ((A) & ((B) ^ (C)))) + W16 + 1518500249;
        A = Integer.rotateRight(A, 2);

        W17 = Integer.rotateLeft(W14 ^ W9 ^ W3 ^ W1, 1);
        C += Integer.rotateLeft(D, 5) + ((B) ^ ((E) & ((A) ^ (B)))) + W17 + 1518500249;
        E = Integer.rotateRight(E, 2);

        W18 = Integer.rotateLeft(W15 ^ W10 ^ W4 ^ W2, 1);
        B += Integer.rotateLeft(C, 5) + ((A) ^ ((D) & ((E) ^ (A)))) + W18 + 1518500249;
        D = Integer.rotateRight(D, 2);

        W19 = Integer.rotateLeft(W16 ^ W11 ^ W5 ^ W3, 1);
        A += Integer.rotateLeft(B, 5) + ((E) ^ ((C) & ((D) ^ (E)))) + W19 + 1518500249;
        C = Integer.rotateRight(C, 2);
        //endregion

        //region Round 20
        W20 = Integer.rotateLeft(W17 ^ W12 ^ W6 ^ W4, 1);
        // Steps 20 to 39 use parity, the XOR of the b, c and d roles, with the constant
        // 1859775393.
        E += Integer.rotateLeft(A, 5) + ((B) ^ (C) ^ (D)) + W20 + 1859775393;
        B = Integer.rotateRight(B, 2);

        W21 = Integer.rotateLeft(W18 ^ W13 ^ W7 ^ W5, 1);
        D += Integer.rotateLeft(E, 5) + ((A) ^ (B) ^ (C)) + W21 + 1859775393;
        A = Integer.rotateRight(A, 2);

        W22 = Integer.rotateLeft(W19 ^ W14 ^ W8 ^ W6, 1);
        C += Integer.rotateLeft(D, 5) + ((E) ^ (A) ^ (B)) + W22 + 1859775393;
        E = Integer.rotateRight(E, 2);

        W23 = Integer.rotateLeft(W20 ^ W15 ^ W9 ^ W7, 1);
        B += Integer.rotateLeft(C, 5) + ((D) ^ (E) ^ (A)) + W23 + 1859775393;
        D = Integer.rotateRight(D, 2);

        W24 = Integer.rotateLeft(W21 ^ W16 ^ W10 ^ W8, 1);
        A += Integer.rotateLeft(B, 5) + ((C) ^ (D) ^ (E)) + W24 + 1859775393;
        C = Integer.rotateRight(C, 2);

        W25 = Integer.rotateLeft(W22 ^ W17 ^ W11 ^ W9, 1);
        E += Integer.rotateLeft(A, 5) + ((B) ^ (C) ^ (D)) + W25 + 1859775393;
        B = Integer.rotateRight(B, 2);

        W26 = Integer.rotateLeft(W23 ^ W18 ^ W12 ^ W10, 1);
        D += Integer.rotateLeft(E, 5) + ((A) ^ (B) ^ (C)) + W26 + 1859775393;
        A = Integer.rotateRight(A, 2);

        W27 = Integer.rotateLeft(W24 ^ W19 ^ W13 ^ W11, 1);
        C += Integer.rotateLeft(D, 5) + ((E) ^ (A) ^ (B)) + W27 + 1859775393;
        E = Integer.rotateRight(E, 2);

        W28 = Integer.rotateLeft(W25 ^ W20 ^ W14 ^ W12, 1);
        B += Integer.rotateLeft(C, 5) + ((D) ^ (E) ^ (A)) + W28 + 1859775393;
        D = Integer.rotateRight(D, 2);

        W29 = Integer.rotateLeft(W26 ^ W21 ^ W15 ^ W13, 1);
        A += Integer.rotateLeft(B, 5) + ((C) ^ (D) ^ (E)) + W29 + 1859775393;
        C = Integer.rotateRight(C, 2);

        W30 = Integer.rotateLeft(W27 ^ W22 ^ W16 ^ W14, 1);
        E += Integer.rotateLeft(A, 5) + ((B) ^ (C) ^ (D)) + W30 + 1859775393;
        B = Integer.rotateRight(B, 2);

        W31 = Integer.rotateLeft(W28 ^ W23 ^ W17 ^ W15, 1);
        D += Integer.rotateLeft(E, 5) + ((A) ^ (B) ^ (C)) + W31 + 1859775393;
        A = Integer.rotateRight(A, 2);

        W32 = Integer.rotateLeft(W29 ^ W24 ^ W18 ^ W16, 1);
        C += Integer.rotateLeft(D, 5) + ((E) ^ (A) ^ (B)) + W32 + 1859775393;
        E = Integer.rotateRight(E, 2);

        W33 = Integer.rotateLeft(W30 ^ W25 ^ W19 ^ W17, 1);
        B += Integer.rotateLeft(C, 5) + ((D) ^ (E) ^ (A)) + W33 + 1859775393;
        D = Integer.rotateRight(D, 2);

        W34 = Integer.rotateLeft(W31 ^ W26 ^ W20 ^ W18, 1);
        A += Integer.rotateLeft(B, 5) + ((C) ^ (D) ^ (E)) + W34 + 1859775393;
        C = Integer.rotateRight(C, 2);

        W35 = Integer.rotateLeft(W32 ^ W27 ^ W21 ^ W19, 1);
        E += Integer.rotateLeft(A, 5) + ((B) ^ (C) ^ (D)) + W35 + 1859775393;
        B = Integer.rotateRight(B, 2);

        W36 = Integer.rotateLeft(W33 ^ W28 ^ W22 ^ W20, 1);
        D += Integer.rotateLeft(E, 5) + ((A) ^ (B) ^ (C)) + W36 + 1859775393;
        A = Integer.rotateRight(A, 2);

        W37 = Integer.rotateLeft(W34 ^ W29 ^ W23 ^ W21, 1);
        C += Integer.rotateLeft(D, 5) + ((E) ^ (A) ^ (B)) + W37 + 1859775393;
        E = Integer.rotateRight(E, 2);

        W38 = Integer.rotateLeft(W35 ^ W30 ^ W24 ^ W22, 1);
        B += Integer.rotateLeft(C, 5) + ((D) ^ (E) ^ (A)) + W38 + 1859775393;
        D = Integer.rotateRight(D, 2);

        W39 = Integer.rotateLeft(W36 ^ W31 ^ W25 ^ W23, 1);
        A += Integer.rotateLeft(B, 5) + ((C) ^ (D) ^ (E)) + W39 + 1859775393;
        C = Integer.rotateRight(C, 2);
        //endregion

        //region Round 40
        W40 = Integer.rotateLeft(W37 ^ W32 ^ W26 ^ W24, 1);
        // Steps 40 to 59 use majority written as (b & c) + (d & (b ^ c)). The two terms never
        // share a set bit: b & c is set only where b and c are both 1, and b ^ c only where they
        // differ, so + acts as |. Per bit, two ones give 1, two zeros give 0, and a mismatch gives
        // d's bit. The step constant appears as the subtraction of 1894007588, the negative int
        // with the same 32-bit pattern.
        E += Integer.rotateLeft(A, 5) + (((B) & (C)) + ((D) & ((B) ^ (C)))) + W40 - 1894007588;
        B = Integer.rotateRight(B, 2);

        W41 = Integer.rotateLeft(W38 ^ W33 ^ W27 ^ W25, 1);
        D += Integer.rotateLeft(E, 5) + (((A) & (B)) + ((C) & ((A) ^ (B)))) + W41 - 1894007588;
        A = Integer.rotateRight(A, 2);

        W42 = Integer.rotateLeft(W39 ^ W34 ^ W28 ^ W26, 1);
        C += Integer.rotateLeft(D, 5) + (((E) & (A)) + ((B) & ((E) ^ (A)))) + W42 - 1894007588;
        E = Integer.rotateRight(E, 2);

        W43 = Integer.rotateLeft(W40 ^ W35 ^ W29 ^ W27, 1);
        B += Integer.rotateLeft(C, 5) + (((D) & (E)) + ((A) & ((D) ^ (E)))) + W43 - 1894007588;
        D = Integer.rotateRight(D, 2);

        W44 = Integer.rotateLeft(W41 ^ W36 ^ W30 ^ W28, 1);
        A += Integer.rotateLeft(B, 5) + (((C) & (D)) + ((E) & ((C) ^ (D)))) + W44 - 1894007588;
        C = Integer.rotateRight(C, 2);

        W45 = Integer.rotateLeft(W42 ^ W37 ^ W31 ^ W29, 1);
        E += Integer.rotateLeft(A, 5) + (((B) & (C)) + ((D) & ((B) ^ (C)))) + W45 - 1894007588;
        B = Integer.rotateRight(B, 2);

        W46 = Integer.rotateLeft(W43 ^ W38 ^ W32 ^ W30, 1);
        D += Integer.rotateLeft(E, 5) + (((A) & (B)) + ((C) & ((A) ^ (B)))) + W46 - 1894007588;
        A = Integer.rotateRight(A, 2);

        W47 = Integer.rotateLeft(W44 ^ W39 ^ W33 ^ W31, 1);
        C += Integer.rotateLeft(D, 5) + (((E) & (A)) + ((B) & ((E) ^ (A)))) + W47 - 1894007588;
        E = Integer.rotateRight(E, 2);

        W48 = Integer.rotateLeft(W45 ^ W40 ^ W34 ^ W32, 1);
        B += Integer.rotateLeft(C, 5) + (((D) & (E)) + ((A) & ((D) ^ (E)))) + W48 - 1894007588;
        D = Integer.rotateRight(D, 2);

        W49 = Integer.rotateLeft(W46 ^ W41 ^ W35 ^ W33, 1);
        A += Integer.rotateLeft(B, 5) + (((C) & (D)) + ((E) & ((C) ^ (D)))) + W49 - 1894007588;
        C = Integer.rotateRight(C, 2);

        W50 = Integer.rotateLeft(W47 ^ W42 ^ W36 ^ W34, 1);
        E += Integer.rotateLeft(A, 5) + (((B) & (C)) + ((D) & ((B) ^ (C)))) + W50 - 1894007588;
        B = Integer.rotateRight(B, 2);

        W51 = Integer.rotateLeft(W48 ^ W43 ^ W37 ^ W35, 1);
        D += Integer.rotateLeft(E, 5) + (((A) & (B)) + ((C) & ((A) ^ (B)))) + W51 - 1894007588;
        A = Integer.rotateRight(A, 2);

        W52 = Integer.rotateLeft(W49 ^ W44 ^ W38 ^ W36, 1);
        C += Integer.rotateLeft(D, 5) + (((E) & (A)) + ((B) & ((E) ^ (A)))) + W52 - 1894007588;
        E = Integer.rotateRight(E, 2);

        W53 = Integer.rotateLeft(W50 ^ W45 ^ W39 ^ W37, 1);
        B += Integer.rotateLeft(C, 5) + (((D) & (E)) + ((A) & ((D) ^ (E)))) + W53 - 1894007588;
        D = Integer.rotateRight(D, 2);

        W54 = Integer.rotateLeft(W51 ^ W46 ^ W40 ^ W38, 1);
        A += Integer.rotateLeft(B, 5) + (((C) & (D)) + ((E) & ((C) ^ (D)))) + W54 - 1894007588;
        C = Integer.rotateRight(C, 2);

        W55 = Integer.rotateLeft(W52 ^ W47 ^ W41 ^ W39, 1);
        E += Integer.rotateLeft(A, 5) + (((B) & (C)) + ((D) & ((B) ^ (C)))) + W55 - 1894007588;
        B = Integer.rotateRight(B, 2);

        W56 = Integer.rotateLeft(W53 ^ W48 ^ W42 ^ W40, 1);
        D += Integer.rotateLeft(E, 5) + (((A) & (B)) + ((C) & ((A) ^ (B)))) + W56 - 1894007588;
        A = Integer.rotateRight(A, 2);

        W57 = Integer.rotateLeft(W54 ^ W49 ^ W43 ^ W41, 1);
        C += Integer.rotateLeft(D, 5) + (((E) & (A)) + ((B) & ((E) ^ (A)))) + W57 - 1894007588;
        E = Integer.rotateRight(E, 2);

        W58 = Integer.rotateLeft(W55 ^ W50 ^ W44 ^ W42, 1);
        B += Integer.rotateLeft(C, 5) + (((D) & (E)) + ((A) & ((D) ^ (E)))) + W58 - 1894007588;
        D = Integer.rotateRight(D, 2);

        W59 = Integer.rotateLeft(W56 ^ W51 ^ W45 ^ W43, 1);
        A += Integer.rotateLeft(B, 5) + (((C) & (D)) + ((E) & ((C) ^ (D)))) + W59 - 1894007588;
        C = Integer.rotateRight(C, 2);
        //endregion

        //region Round 60
        W60 = Integer.rotateLeft(W57 ^ W52 ^ W46 ^ W44, 1);
        // Steps 60 to 79 reuse parity with the last constant, again written as a negative int
        // subtracted.
        E += Integer.rotateLeft(A, 5) + ((B) ^ (C) ^ (D)) + W60 - 899497514;
        B = Integer.rotateRight(B, 2);

        W61 = Integer.rotateLeft(W58 ^ W53 ^ W47 ^ W45, 1);
        D += Integer.rotateLeft(E, 5) + ((A) ^ (B) ^ (C)) + W61 - 899497514;
        A = Integer.rotateRight(A, 2);

        W62 = Integer.rotateLeft(W59 ^ W54 ^ W48 ^ W46, 1);
        C += Integer.rotateLeft(D, 5) + ((E) ^ (A) ^ (B)) + W62 - 899497514;
        E = Integer.rotateRight(E, 2);

        W63 = Integer.rotateLeft(W60 ^ W55 ^ W49 ^ W47, 1);
        B += Integer.rotateLeft(C, 5) + ((D) ^ (E) ^ (A)) + W63 - 899497514;
        D = Integer.rotateRight(D, 2);

        W64 = Integer.rotateLeft(W61 ^ W56 ^ W50 ^ W48, 1);
        A += Integer.rotateLeft(B, 5) + ((C) ^ (D) ^ (E)) + W64 - 899497514;
        C = Integer.rotateRight(C, 2);

        W65 = Integer.rotateLeft(W62 ^ W57 ^ W51 ^ W49, 1);
        E += Integer.rotateLeft(A, 5) + ((B) ^ (C) ^ (D)) + W65 - 899497514;
        B = Integer.rotateRight(B, 2);

        W66 = Integer.rotateLeft(W63 ^ W58 ^ W52 ^ W50, 1);
        D += Integer.rotateLeft(E, 5) + ((A) ^ (B) ^ (C)) + W66 - 899497514;
        A = Integer.rotateRight(A, 2);

        W67 = Integer.rotateLeft(W64 ^ W59 ^ W53 ^ W51, 1);
        C += Integer.rotateLeft(D, 5) + ((E) ^ (A) ^ (B)) + W67 - 899497514;
        E = Integer.rotateRight(E, 2);

        W68 = Integer.rotateLeft(W65 ^ W60 ^ W54 ^ W52, 1);
        B += Integer.rotateLeft(C, 5) + ((D) ^ (E) ^ (A)) + W68 - 899497514;
        D = Integer.rotateRight(D, 2);

        W69 = Integer.rotateLeft(W66 ^ W61 ^ W55 ^ W53, 1);
        A += Integer.rotateLeft(B, 5) + ((C) ^ (D) ^ (E)) + W69 - 899497514;
        C = Integer.rotateRight(C, 2);

        W70 = Integer.rotateLeft(W67 ^ W62 ^ W56 ^ W54, 1);
        E += Integer.rotateLeft(A, 5) + ((B) ^ (C) ^ (D)) + W70 - 899497514;
        B = Integer.rotateRight(B, 2);

        W71 = Integer.rotateLeft(W68 ^ W63 ^ W57 ^ W55, 1);
        D += Integer.rotateLeft(E, 5) + ((A) ^ (B) ^ (C)) + W71 - 899497514;
        A = Integer.rotateRight(A, 2);

        W72 = Integer.rotateLeft(W69 ^ W64 ^ W58 ^ W56, 1);
        C += Integer.rotateLeft(D, 5) + ((E) ^ (A) ^ (B)) + W72 - 899497514;
        E = Integer.rotateRight(E, 2);

        W73 = Integer.rotateLeft(W70 ^ W65 ^ W59 ^ W57, 1);
        B += Integer.rotateLeft(C, 5) + ((D) ^ (E) ^ (A)) + W73 - 899497514;
        D = Integer.rotateRight(D, 2);

        W74 = Integer.rotateLeft(W71 ^ W66 ^ W60 ^ W58, 1);
        A += Integer.rotateLeft(B, 5) + ((C) ^ (D) ^ (E)) + W74 - 899497514;
        C = Integer.rotateRight(C, 2);

        W75 = Integer.rotateLeft(W72 ^ W67 ^ W61 ^ W59, 1);
        E += Integer.rotateLeft(A, 5) + ((B) ^ (C) ^ (D)) + W75 - 899497514;
        B = Integer.rotateRight(B, 2);

        W76 = Integer.rotateLeft(W73 ^ W68 ^ W62 ^ W60, 1);
        D += Integer.rotateLeft(E, 5) + ((A) ^ (B) ^ (C)) + W76 - 899497514;
        A = Integer.rotateRight(A, 2);

        W77 = Integer.rotateLeft(W74 ^ W69 ^ W63 ^ W61, 1);
        C += Integer.rotateLeft(D, 5) + ((E) ^ (A) ^ (B)) + W77 - 899497514;
        E = Integer.rotateRight(E, 2);

        W78 = Integer.rotateLeft(W75 ^ W70 ^ W64 ^ W62, 1);
        B += Integer.rotateLeft(C, 5) + ((D) ^ (E) ^ (A)) + W78 - 899497514;
        D = Integer.rotateRight(D, 2);

        W79 = Integer.rotateLeft(W76 ^ W71 ^ W65 ^ W63, 1);
        A += Integer.rotateLeft(B, 5) + ((C) ^ (D) ^ (E)) + W79 - 899497514;
        C = Integer.rotateRight(C, 2);
        //endregion

        state[0] += A;
        // Like state[0] above, each register is added to its chaining word with wrapping int
        // overflow, which is the addition modulo 2^32 that SHA-1 specifies. These sums are what
        // one block passes on to the next.
        state[1] += B;
        state[2] += C;
        state[3] += D;
        state[4] += E;
        // endregion
    }

    /**
     * Finishes the hash by calling pad, which runs the final block or blocks and so changes both
     * buffer and state. It then appends the five words with writeInt, state[0] first.
     */
    @Override
    public ByteString result()
    {
        pad();

        // A capacity of 20 holds five words of four bytes each.
        ByteString out = new ByteString().withCapacity(20);
        for (int i : state)
        {
            out.writeInt(i);
        }

        return out;
    }

    /**
     * Returns a newly constructed instance, which its constructor has already reset; nothing from
     * this instance's state or buffer goes into it.
     */
    public Sha1Digest copy()
    {
        return new Sha1Digest();
    }

    @Override
    public Object clone()
    {
        // Delegates to copy, so the result is a fresh instance built through the constructor;
        // Object.clone is never called.
        return copy();
    }
}
