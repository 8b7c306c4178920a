package team.sls;

/**
 * Изменяемое целое (позиция разбора, прочитанное значение) и проверки диапазонов.
 */
public class RangeChecks {

    public int value;

    public RangeChecks(int value) {
        this.value = value;
    }

    public static boolean isByte(int value) {
        return value >= 0 && value <= 0xFF;
    }

    public static boolean isShort(int value) {
        return value >= 0 && value <= 0xFFFF;
    }
}
