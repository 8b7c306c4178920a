package team.sls.tlv;

import team.sls.ByteString;

/**
 * Шаг скрипта персонализации: код действия (4 байта, например 0xFFCC0001) и его данные.
 * Скрипт - последовательность действий: код, длина в BER-TLV, данные (Tlv.toList).
 */
public class ScriptAction {
    public int code;
    public ByteString data;
    /**
     * Имя для журнала: код действия и номер шага.
     */
    public String name;
}
