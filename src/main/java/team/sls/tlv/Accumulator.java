package team.sls.tlv;

import team.sls.ByteString;

/**
 * Аккумулятор данных для расчёта различных проверочных сумм.
 */
public interface Accumulator {

    /**
     * Включить данный код в проверку.
     *
     * @param input исходные данные
     * @param begin индекс стартового значения
     * @return этот же объект
     */
    Accumulator feed(ByteString input, int begin);

    /**
     * То же самое, что feed(input, 0).
     *
     * @param input исходные данные
     * @return этот же объект
     */
    default Accumulator feedAll(ByteString input) {

        // Feeds the whole input from index 0 and returns whatever feed returns.
        return feed(input, 0);
    }

    /**
     * Получить текущее состояние.
     *
     * @return данные после обновления
     */
    ByteString finish();
}
