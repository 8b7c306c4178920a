package team.sls.tlv;

import java.nio.charset.StandardCharsets;

import team.sls.ByteString;

/**
 * Сериализация состояния в байты; читает обратно {@link FlagsDecoder}.
 * <p>
 * Формат: int - 4 байта, long - 8 байтов (big-endian), boolean - 1 байт, массив байтов - длина
 * (int) и сами байты, строка - её байты UTF-8 так же.
 * </p>
 */
public class ByteBuilder {

    private final ByteString data = new ByteString();

    public ByteBuilder writeInt(int value) {

        data.appendInt(value);
        return this;
    }

    public ByteBuilder append(long value) {

        data.appendLong(value);
        return this;
    }

    public ByteBuilder appendBoolean(boolean value) {

        data.appendByte(value ? 1 : 0);
        return this;
    }

    public ByteBuilder writeBytes(ByteString value) {

        data.appendInt(value.length()).append(value);
        return this;
    }

    public ByteBuilder append(ByteString value) {

        return writeBytes(value);
    }

    public ByteBuilder append(String value) {

        return writeBytes(ByteString.of(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Записать состояние аккумулятора (результат finish()) как массив байтов.
     */
    public ByteBuilder writeAccumulator(Accumulator accumulator) {

        return writeBytes(accumulator.finish());
    }

    public ByteString build() {

        return data.copy();
    }
}
