/*
 * Declares plain, colored and color-highlighted text logging operations.
 */
package team.sls.log;

/**
 * Определеяет функции для логгирования
 */
public interface Logger {
    void logColored(int color, String string);

    void log(String string);

    void logHighlighted(int color, String string);
}
