package team.sls.digest.base;

import team.sls.ByteString;

/**
 * Базовый дайджест с буферизованной потоковой обработкой по блокам.
 */
public abstract class BlockDigest implements Cloneable {

    /** Размер блока в байтах. */
    final int blockSize;

    /** Буфер накопления неполного блока. */
    ByteString buffer;

    /** Счётчик обработанных байтов. */
    long byteCount = 0;

    /**
     * Конструктор.
     *
     * @param blockSize размер блока в байтах
     */
    protected BlockDigest(int blockSize) {
        this.blockSize = blockSize;
        // Between calls the buffer holds fewer than blockSize bytes. A full block is processed at
        // once and the buffer is cleared.
        this.buffer = new ByteString().withCapacity(blockSize);
    }

    /**
     * Стандартный расчёт хэша для входной последовательности.
     *
     * @param data массив данных для хэширования
     * @return полученный хэш
     */
    public final ByteString digest(ByteString data) {

        return digest(data, 0, data.length());
    }

    /**
     * Стандартный расчёт хэша для фрагмента массива.
     *
     * @param buffer буфер с данными
     * @param offset смещение в буфере
     * @param length количество байтов для обработки
     * @return полученный хэш
     */
    public final ByteString digest(ByteString buffer, int offset, int length) {

        // Reset first, so bytes from earlier update() calls do not enter this hash.
        reset();

        update(buffer, offset, length);

        return result();
    }

    /**
     * Сброс внутреннего состояния алгоритма.
     */
    public void reset() {

        byteCount = 0;
        buffer.clear();
    }

    /**
     * Обработка одного блока данных.
     *
     * @param block  блок для обработки
     * @param offset смещение в блоке
     */
    protected abstract void processBlock(ByteString block, int offset);

    /**
     * Завершение расчёта хэш-значения.
     *
     * @return полученный хэш
     */
    public abstract ByteString result();

    /**
     * Обновление контекста алгоритма данными из фрагмента массива.
     * Обрабатывает входную последовательность поблочно.
     *
     * @param input  буфер с данными
     * @param offset смещение в буфере
     * @param length количество байтов для обработки
     */
    public void update(ByteString input, int offset, int length) {

        // Empty input leaves byteCount and the buffer untouched.
        if (length == 0) return;

        // Counted before splitting, so byteCount is every byte fed since reset, whether buffered
        // or not.
        byteCount += length;

        // если есть остаток - дополняем буфер

        if (!buffer.isEmpty()) {

            // Tops the buffer up to one block. With blockSize 64, 60 buffered bytes and 10 new
            // ones, 4 are copied and 6 remain.
            int nCopy = Math.min(blockSize - buffer.length(), length);

            buffer.appendBytes(input.bytes(), offset, nCopy);

            offset += nCopy;
            length -= nCopy;

            if (buffer.length() == blockSize) {
                processBlock(buffer, 0);
                buffer.clear();
            }
        }

        // обрабатываем целые блоки

        while (length >= blockSize) {
            // Whole blocks are hashed straight from input without copying.
            processBlock(input, offset);
            offset += blockSize;
            length -= blockSize;
        }

        // остаток копируем в буфер

        if (length != 0) {
            // The buffer is empty here, either never filled or just processed and cleared, so
            // replacing its contents loses nothing.
            buffer.assignRange(input, offset, length);
        }
    }
}
