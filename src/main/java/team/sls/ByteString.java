/*
 * Growable byte buffer whose content is the first length bytes of a backing array. The array
 * starts at 16 bytes and grows to at least double its size. Mutators return this so calls can be
 * chained, while sub, copy, concat(other) and the factories return new buffers. Hex input goes
 * through appendHex, which throws ApduCommand with 0x6F00 on bad digits. Index and range checks
 * are made against length, not the array size.
 */
package team.sls;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Изменяемый буфер байтов. Многие операции доступны под несколькими именами: у таких
 * двойников одно тело.
 */
public class ByteString {

    /**
     * Shared generator, used only by appendRandom.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Bytes past length are not content; the readers below stop at length, except bytes() and
     * array(), which expose the whole array.
     */
    private byte[] data = new byte[16];
    private int length = 0;

    public ByteString() {
    }

    /**
     * @param hex шестнадцатеричные цифры, пробелы допускаются
     */
    public ByteString(String hex) {
        // Whitespace is stripped before the digits are paired, so "A0 00" and "A000" both give the
        // two bytes A0 00.
        appendHex(hex);
    }

    //region Фабрики

    public static ByteString create() {
        return new ByteString();
    }

    public static ByteString empty() {
        return new ByteString();
    }

    public static ByteString fromHex(String hex) {
        return new ByteString(hex);
    }

    public static ByteString of(byte[] bytes) {
        return new ByteString().append(bytes);
    }

    public static ByteString fromBytes(byte[] bytes) {
        return of(bytes);
    }

    public static ByteString wrap(byte[] bytes) {
        return of(bytes);
    }

    /**
     * appendByte keeps only the low 8 bits of each int, so of(0x1FF) yields the single byte FF.
     */
    public static ByteString of(int... bytes) {
        ByteString result = new ByteString();
        for (int b : bytes) {
            result.appendByte(b);
        }
        return result;
    }

    /**
     * Число в big-endian из заданного количества байтов; при size 0 - из стольких, сколько нужно
     * (не меньше одного).
     */
    public static ByteString fromLong(long value, int size) {
        // Counts bytes until the remaining high part is zero. Value 0x1234 stops at size 2 and
        // value 0 keeps size 1. A negative value always reaches 8, because its top byte is
        // nonzero.
        if (size == 0) {
            size = 1;
            while (size < 8 && (value >>> (8 * size)) != 0) {
                size++;
            }
        }
        ByteString result = new ByteString();
        for (int i = size - 1; i >= 0; i--) {
            // Positions from the ninth byte up are written as 00, since Java takes long shift
            // counts mod 64. So fromLong(1, 10) is nine 00 bytes followed by 01. A size that is
            // too small drops the high bytes: fromLong(0x1234, 1) is 34.
            result.appendByte(i < 8 ? (int) (value >>> (8 * i)) : 0);
        }
        return result;
    }

    public static ByteString filled(int size, int value) {
        // withCapacity makes the array cover size before the fill; a negative size makes
        // Arrays.fill throw.
        ByteString result = new ByteString().withCapacity(size);
        Arrays.fill(result.data, 0, size, (byte) value);
        result.length = size;
        return result;
    }

    public static ByteString zeros(int size) {
        return filled(size, 0);
    }

    public static ByteString ofLength(int size) {
        return filled(size, 0);
    }

    public static ByteString concat(ByteString... parts) {
        ByteString result = new ByteString();
        for (ByteString part : parts) {
            result.append(part);
        }
        return result;
    }

    /**
     * @return новая последовательность: эта, за ней other
     */
    public ByteString concat(ByteString other) {
        // Copies first, so this buffer is left unchanged.
        return copy().append(other);
    }

    //endregion

    //region Размер

    public int length() {
        return length;
    }

    public int size() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public ByteString withCapacity(int capacity) {
        // Grows to the larger of the request and twice the current array, so a run of one-byte
        // appends reallocates only occasionally; copyOf keeps the existing bytes.
        if (capacity > data.length) {
            data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
        }
        return this;
    }

    public ByteString ensureCapacity(int capacity) {
        return withCapacity(capacity);
    }

    public ByteString reserve(int capacity) {
        return withCapacity(capacity);
    }

    /**
     * Новый размер; добавленные байты нулевые.
     */
    public ByteString setSize(int size) {
        // Shrinking only lowers length. Growing zeroes the new span, because it may still hold
        // bytes from earlier, longer content.
        withCapacity(size);
        if (size > length) {
            Arrays.fill(data, length, size, (byte) 0);
        }
        length = size;
        return this;
    }

    public ByteString padTo(int size) {
        return setSize(size);
    }

    public ByteString truncate(int size) {
        return setSize(size);
    }

    /**
     * Затирает содержимое нулями и делает буфер пустым.
     */
    public ByteString clear() {
        Arrays.fill(data, 0, length, (byte) 0);
        length = 0;
        return this;
    }

    public ByteString wipe() {
        return clear();
    }

    //endregion

    //region Чтение

    public int byteAt(int index) {
        // The bound is length, not the array size; the result is unsigned, from 0 to 255.
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("Index " + index + ", length " + length);
        }
        return data[index] & 0xFF;
    }

    public int getByte(int index) {
        return byteAt(index);
    }

    public int unsignedAt(int index) {
        return byteAt(index);
    }

    public boolean isBitSet(int index, int bit) {
        // Bit 0 is the least significant, so byte 0x80 has only bit 7 set.
        return ((byteAt(index) >> bit) & 1) != 0;
    }

    /**
     * @return беззнаковое число в big-endian
     */
    public long toNumber() {
        // Shifts one byte in per element, so 01 02 gives 0x0102. With more than 8 bytes, the
        // leading ones are shifted out and only the last eight count.
        long result = 0;
        for (int i = 0; i < length; i++) {
            result = (result << 8) | (data[i] & 0xFF);
        }
        return result;
    }

    public int toInt() {
        // Keeps the low 32 bits of toNumber, so 01 00 00 00 00 gives 0.
        return (int) toNumber();
    }

    public ByteString sub(int offset, int size) {
        // offset + size must fit within length; the result is an independent copy with its own
        // array.
        if (offset < 0 || size < 0 || offset + size > length) {
            throw new IndexOutOfBoundsException("Range " + offset + "+" + size + ", length " + length);
        }
        ByteString result = new ByteString().withCapacity(size);
        System.arraycopy(data, offset, result.data, 0, size);
        result.length = size;
        return result;
    }

    public ByteString slice(int offset, int size) {
        return sub(offset, size);
    }

    public ByteString head(int size) {
        return sub(0, size);
    }

    public ByteString tail(int size) {
        // Starts at length - size, so asking for more bytes than the buffer holds gives a negative
        // offset, and sub throws.
        return sub(length - size, size);
    }

    public ByteString copy() {
        return sub(0, length);
    }

    /**
     * @return внутренний массив; он может быть длиннее length()
     */
    public byte[] bytes() {
        // This is the live array: writes through it change this buffer, and any bytes past
        // length() are not content.
        return data;
    }

    public byte[] array() {
        return data;
    }

    /**
     * @return копия содержимого
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(data, length);
    }

    public byte[] getBytes() {
        return toByteArray();
    }

    public String toHex() {
        char[] chars = new char[length * 2];
        for (int i = 0; i < length; i++) {
            // >> sign-extends a negative byte, and the & 0xF mask removes that, so 0xA5 still maps
            // to 'A' then '5'.
            chars[2 * i] = HEX[(data[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return new String(chars);
    }

    public String toHexString() {
        return toHex();
    }

    public String asString(int offset) {
        // Decodes the bytes from offset up to length as UTF-8.
        return new String(data, offset, length - offset, StandardCharsets.UTF_8);
    }

    public String asString() {
        return asString(0);
    }

    /**
     * Шестнадцатеричный дамп.
     *
     * @param group  байтов между пробелами
     * @param block  байтов между двойными пробелами
     * @param line   байтов в строке
     * @param indent отступ каждой строки
     * @return дамп без завершающего перевода строки
     */
    public String dump(int group, int block, int line, int indent) {
        StringBuilder b = new StringBuilder();
        char[] spaces = new char[indent];
        Arrays.fill(spaces, ' ');
        for (int i = 0; i < length; i++) {
            if (i % line == 0) {
                b.append(i == 0 ? "" : "\n").append(spaces);
            } else if (i % block == 0) {
                b.append("  ");
            } else if (i % group == 0) {
                b.append(' ');
            }
            b.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]);
        }
        return b.toString();
    }

    //endregion

    //region Сравнение

    public boolean equalTo(ByteString other) {
        // Compares only the used ranges, so buffers of different capacity can still be equal; null
        // gives false.
        return other != null && Arrays.equals(data, 0, length, other.data, 0, other.length);
    }

    public boolean isEqual(ByteString other) {
        return equalTo(other);
    }

    public boolean sameAs(ByteString other) {
        return equalTo(other);
    }

    public boolean contentEquals(ByteString other) {
        return equalTo(other);
    }

    public boolean equalsHex(String hex) {
        return equalTo(fromHex(hex));
    }

    public boolean match(String hex) {
        return equalsHex(hex);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ByteString && equalTo((ByteString) obj);
    }

    @Override
    public int hashCode() {
        int result = 1;
        for (int i = 0; i < length; i++) {
            // Uses the same recurrence as Arrays.hashCode over the used, signed bytes, so equal
            // contents give equal hashes, in line with equals.
            result = 31 * result + data[i];
        }
        return result;
    }

    @Override
    public String toString() {
        return toHex();
    }

    //endregion

    //region Запись

    public ByteString appendByte(int value) {
        // Grows the array before writing; the value is cut to its low byte.
        withCapacity(length + 1);
        data[length++] = (byte) value;
        return this;
    }

    public ByteString writeByte(int value) {
        return appendByte(value);
    }

    public ByteString appendBytes(byte[] bytes, int offset, int size) {
        withCapacity(length + size);
        // arraycopy throws if offset and size do not fit inside the source array.
        System.arraycopy(bytes, offset, data, length, size);
        length += size;
        return this;
    }

    public ByteString append(byte[] bytes) {
        return appendBytes(bytes, 0, bytes.length);
    }

    public ByteString append(ByteString other) {
        return appendBytes(other.data, 0, other.length);
    }

    public ByteString appendBytes(ByteString other) {
        return append(other);
    }

    public ByteString appendInt(int value) {
        // Always writes four big-endian bytes. -1 becomes FF FF FF FF because fromLong receives
        // the sign-extended long.
        return append(fromLong(value, 4));
    }

    public ByteString writeInt(int value) {
        return appendInt(value);
    }

    public ByteString appendLong(long value) {
        return append(fromLong(value, 8));
    }

    public ByteString appendString(String text) {
        return append(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Текст в UTF-8, не больше 256 байтов - сколько несут данные короткого ответа APDU.
     */
    public ByteString appendShort(String text) {
        // String.valueOf turns null into the text "null". The 256-byte cut can split a multi-byte
        // UTF-8 character.
        byte[] bytes = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
        return appendBytes(bytes, 0, Math.min(bytes.length, 256));
    }

    private ByteString appendHex(String hex) {
        String digits = hex.replaceAll("\\s", "");
        ApduCommand.require(digits.length() % 2 == 0, "Odd number of hex digits: " + hex);
        for (int i = 0; i < digits.length(); i += 2) {
            // Character.digit returns -1 for a character that is not hex, and the require below
            // turns that into an ApduCommand.
            int high = Character.digit(digits.charAt(i), 16);
            int low = Character.digit(digits.charAt(i + 1), 16);
            ApduCommand.require(high >= 0 && low >= 0, "Not a hex string: " + hex);
            appendByte(high << 4 | low);
        }
        return this;
    }

    public ByteString appendRandom(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return append(bytes);
    }

    public ByteString randomBytes(int size) {
        return appendRandom(size);
    }

    public ByteString assignRange(ByteString source, int offset, int size) {
        // The range is copied out before length is reset, so x.assignRange(x, 2, 3) still reads
        // x's original bytes 2 to 4.
        ByteString range = source.sub(offset, size);
        length = 0;
        return append(range);
    }

    public ByteString assign(ByteString source) {
        return assignRange(source, 0, source.length);
    }

    public ByteString set(ByteString source) {
        return assign(source);
    }

    public ByteString setByte(int index, int value) {
        // Called only for its bounds check, so setByte can never grow the buffer.
        byteAt(index);
        data[index] = (byte) value;
        return this;
    }

    public ByteString setBit(int index, int bit, boolean value) {
        int mask = 1 << bit;
        // Example: byte 0x0F with bit 7 set to true becomes 0x8F; set to false instead, bit 0
        // turns 0x0F into 0x0E.
        return setByte(index, value ? byteAt(index) | mask : byteAt(index) & ~mask);
    }

    public ByteString overwrite(int offset, ByteString source, int sourceOffset, int size) {
        // The source range is copied first, so overlapping with this same buffer is handled.
        // Writing past the end grows the buffer with zero fill: 4 bytes at offset 6 of an 8-byte
        // buffer make it 10 bytes long.
        ByteString range = source.sub(sourceOffset, size);
        if (offset + size > length) {
            setSize(offset + size);
        }
        System.arraycopy(range.data, 0, data, offset, size);
        return this;
    }

    public ByteString putLong(int offset, long value) {
        // Writes the eight big-endian bytes of value starting at offset, growing the buffer if
        // needed.
        return overwrite(offset, fromLong(value, 8), 0, 8);
    }

    public ByteString writeAt(int offset, long value) {
        return putLong(offset, value);
    }

    //endregion
}
