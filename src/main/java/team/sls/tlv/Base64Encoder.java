package team.sls.tlv;

import java.util.Base64;

import team.sls.ByteString;

/**
 * Кодирование в Base64 (стандартный алфавит, без переносов строк) и обратно.
 */
public class Base64Encoder {

    public String encode(ByteString data) {

        return encode(data.toByteArray());
    }

    public String encode(byte[] data) {

        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Декодирование; переводы строк и пробелы пропускаются.
     *
     * @param text текст в Base64
     * @return декодированные байты
     */
    public ByteString decode(String text) {

        return ByteString.of(Base64.getMimeDecoder().decode(text));
    }

    public ByteString setData(String text) {

        return decode(text);
    }
}
