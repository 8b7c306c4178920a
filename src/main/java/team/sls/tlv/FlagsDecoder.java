package team.sls.tlv;

import team.sls.ByteString;

/**
 * Чтение данных, записанных {@link ByteBuilder}, по порядку.
 */
public class FlagsDecoder {

    private final ByteString data;
    private int position;

    /**
     * @param data   данные
     * @param offset с какого байта начинать чтение
     */
    public FlagsDecoder(ByteString data, int offset) {

        this.data = data;
        this.position = offset;
    }

    private ByteString take(int size) {

        // sub refuses a range past the end (or a negative size).
        ByteString result = data.sub(position, size);
        position += size;
        return result;
    }

    public int readInt() {

        return take(4).toInt();
    }

    public long readLong() {

        return take(8).toNumber();
    }

    public boolean readBoolean() {

        return take(1).byteAt(0) != 0;
    }

    public ByteString readBytes() {

        return take(readInt());
    }

    public ByteString remainder() {

        return readBytes();
    }

    public String readString() {

        return readBytes().asString();
    }
}
