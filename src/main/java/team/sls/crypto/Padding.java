package team.sls.crypto;

import team.sls.ApduCommand;
import team.sls.ByteString;

/**
 * Дополнение данных до целого числа блоков.
 */
public enum Padding {
    /**
     * ISO/IEC 9797-1, метод 2: байт 0x80, затем нули до конца блока. Добавляется всегда, так что
     * данные кратные блоку получают целый блок дополнения.
     */
    BLOCK,
    /**
     * Без дополнения: длина данных должна быть кратна блоку.
     */
    NONE;

    /**
     * @return дополненная копия данных
     */
    ByteString apply(ByteString data, int blockSize) {
        ByteString result = data.copy();
        if (this == BLOCK) {
            result.appendByte(0x80);
            result.setSize((result.length() + blockSize - 1) / blockSize * blockSize);
        }
        ApduCommand.check(result.length() % blockSize == 0, "Data length is not a multiple of the block size");
        return result;
    }

    /**
     * Снимает дополнение с расшифрованных данных (они изменяются на месте).
     */
    ByteString remove(ByteString data, int blockSize) {
        if (this == NONE) {
            return data;
        }
        int end = data.length() - 1;
        while (end >= 0 && data.byteAt(end) == 0) {
            end--;
        }
        // The marker must lie in the last block, right after the data.
        ApduCommand.check(end >= 0 && data.byteAt(end) == 0x80 && data.length() - end <= blockSize, "Wrong padding");
        return data.truncate(end);
    }
}
