/*
 * Computes SHA-256 over data streamed through the inherited update, which hands each full 64-byte
 * block to processBlock and keeps a partial tail in buffer. processBlock folds one block into the
 * eight words of hashState. result pads the tail, processes the last one or two blocks, writes
 * hashState out as 32 bytes and resets. Calls go reset, any number of update calls, then result.
 */
package team.sls.digest.base;

import team.sls.ByteString;

/**
 * Реализация алгоритма SHA-256.
 */
public class SHA256Digest extends BlockDigest {

    /** Константы SHA-256. */
    private static final int[] ROUND_CONSTANTS = {
            0x428A2F98, 0x71374491, 0xB5C0FBCF, 0xE9B5DBA5, 0x3956C25B, 0x59F111F1, 0x923F82A4, 0xAB1C5ED5,
            0xD807AA98, 0x12835B01, 0x243185BE, 0x550C7DC3, 0x72BE5D74, 0x80DEB1FE, 0x9BDC06A7, 0xC19BF174,
            0xE49B69C1, 0xEFBE4786, 0x0FC19DC6, 0x240CA1CC, 0x2DE92C6F, 0x4A7484AA, 0x5CB0A9DC, 0x76F988DA,
            0x983E5152, 0xA831C66D, 0xB00327C8, 0xBF597FC7, 0xC6E00BF3, 0xD5A79147, 0x06CA6351, 0x14292967,
            0x27B70A85, 0x2E1B2138, 0x4D2C6DFC, 0x53380D13, 0x650A7354, 0x766A0ABB, 0x81C2C92E, 0x92722C85,
            0xA2BFE8A1, 0xA81A664B, 0xC24B8B70, 0xC76C51A3, 0xD192E819, 0xD6990624, 0xF40E3585, 0x106AA070,
            0x19A4C116, 0x1E376C08, 0x2748774C, 0x34B0BCB5, 0x391C0CB3, 0x4ED8AA4A, 0x5B9CCA4F, 0x682E6FF3,
            0x748F82EE, 0x78A5636F, 0x84C87814, 0x8CC70208, 0x90BEFFFA, 0xA4506CEB, 0xBEF9A3F7, 0xC67178F2,
    };

    /**
     * Расчётный массив.
     */
    private final int[] schedule = new int[64];

    /**
     * Внутреннее состояние алгоритма.
     */
    protected int[] hashState = new int[8];

    /**
     * Конструктор.
     */
    public SHA256Digest() {
        super(64);
        // hashState is created by its field initializer only after super(64) returns, and it holds
        // zeros until reset loads the starting values here.
        reset();
    }

    // --------
    // реализация алгоритма
    // --------

    /**
     * Заполнение буфера для расчёта хэша: байт 0x80, нули и длина сообщения в битах.
     */
    private void pad() {

        // The bit length takes the last 8 bytes of a 64-byte block, so after the 0x80 marker the
        // buffer may hold at most 56 bytes.
        final int END_OF_BLOCK = 56;

        buffer.appendByte(128);

        // Example: a 56-byte tail plus 0x80 gives 57 bytes, so this block is zero-filled and
        // processed, and the length goes into a second block of padding only. A 55-byte tail gives
        // exactly 56 bytes, and one block suffices.
        if (buffer.length() > END_OF_BLOCK) {
            buffer.padTo(64);
            processBlock(buffer, 0);
            buffer.clear();
        }

        buffer.padTo(64);
        // Shifting byteCount left by 3 turns bytes into bits; after padTo(64) the position is 56.
        buffer.putLong(buffer.length() - 8, byteCount << 3);
        processBlock(buffer, 0);
    }

    /**
     * Сброс внутреннего состояния алгоритма.
     */
    @Override
    public void reset() {

        super.reset();

        hashState[0] = 0x6A09E667;
        hashState[1] = 0xBB67AE85;
        hashState[2] = 0x3C6EF372;
        hashState[3] = 0xA54FF53A;
        hashState[4] = 0x510E527F;
        hashState[5] = 0x9B05688C;
        hashState[6] = 0x1F83D9AB;
        hashState[7] = 0x5BE0CD19;
    }

    /**
     * Обработка одного блока данных.
     * <p>
     * Слова блока читаются в порядке big-endian.
     * </p>
     * @param block  блок для обработки
     * @param offset смещение в блоке
     */
    @Override
    protected void processBlock(ByteString block, int offset) {

        int t, h;
        int a = hashState[0];
        int b = hashState[1];
        int c = hashState[2];
        int d = hashState[3];
        int e = hashState[4];
        int f = hashState[5];
        int g = hashState[6];
        h = hashState[7];

        byte[] m = block.bytes();

        // Rounds 0–15 read message words straight from the block, four bytes each from offset, so
        // 64 bytes must be available there.
        for (t = 0; t < 16; t++) {
            // The top byte needs no mask because shifting it by 24 drops its sign extension.
            schedule[t] = ((m[offset] << 24) | ((m[offset+1] & 0xFF) << 16) | ((m[offset+2] & 0xFF) << 8) | (m[offset+3] & 0xff));
            offset += 4;

            int T1 = h + (Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25))
                    + ((e & f) ^ (~e & g)) + ROUND_CONSTANTS[t] + schedule[t];
            int T2 = (Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));

            // Each round shifts the registers down by one; only a and e get new values.
            h = g;
            g = f;
            f = e;
            e = d + T1;
            d = c;
            c = b;
            b = a;
            a = T1 + T2;
        }

        // t continues from 16; each new word is built from words t-2, t-7, t-15 and t-16, which
        // are already in schedule.
        for (; t < 64; t++) {
            int s0 = (Integer.rotateRight(schedule[t - 15], 7)) ^ (Integer.rotateRight(schedule[t - 15], 18)) ^ (schedule[t - 15] >>> 3);
            int s1 = (Integer.rotateRight(schedule[t - 2], 17)) ^ (Integer.rotateRight(schedule[t - 2], 19)) ^ (schedule[t - 2] >>> 10);
            schedule[t] = schedule[t - 16] + s0 + schedule[t - 7] + s1;

            int T1 = h + (Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25))
                    + ((e & f) ^ (~e & g)) + ROUND_CONSTANTS[t] + schedule[t];
            int T2 = (Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));

            h = g;
            g = f;
            f = e;
            e = d + T1;
            d = c;
            c = b;
            b = a;
            a = T1 + T2;
        }

        // Adding the block's result to the previous state chains the blocks. The int wrap-around
        // gives the addition modulo 2^32.
        hashState[0] += a;
        hashState[1] += b;
        hashState[2] += c;
        hashState[3] += d;
        hashState[4] += e;
        hashState[5] += f;
        hashState[6] += g;
        hashState[7] += h;
    }

    /**
     * Завершение расчёта хэш-значения.
     *
     * @return полученный хэш
     */
    @Override
    public ByteString result() {

        // заполняем буфер и обрабатываем последний блок

        pad();

        // выходной массив

        ByteString result = new ByteString().withCapacity(32);

        // записываем состояние алгоритма в выходной массив

        for (int w : hashState) result.appendInt(w);

        // Resetting here lets the same instance start a new hash without an explicit reset call.
        reset();

        return result;
    }

    /**
     * Получить копию алгоритма.
     *
     * @return хэш-алгоритм
     */
    public SHA256Digest copy() {

        // Returns a new instance in reset state; the buffered bytes and hashState of this object
        // are not carried over.
        return new SHA256Digest();
    }

    /**
     * Получить копию.
     *
     * @return алгоритм в исходном состоянии
     */
    @Override
    public Object clone() {

        return copy();
    }
}
