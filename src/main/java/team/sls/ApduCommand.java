/*
 * Unchecked exception that carries an ISO 7816 status word, with static helpers that throw it when
 * a condition fails. The helpers that take only a message (check, require, error, fail) use
 * 0x6F00. The int-only fail builds its message from the status word. rethrow passes an existing
 * ApduCommand through unchanged and wraps any other throwable, which also gets 0x6F00.
 */
package team.sls;

/**
 * Ошибка обработки команды: несёт слово состояния ISO 7816 (sw) и сообщение.
 * Проверки без своего слова состояния дают 0x6F00.
 */
public class ApduCommand extends RuntimeException {

    public final int sw;

    public ApduCommand(int sw, String message) {
        super(message);
        this.sw = sw;
    }

    public ApduCommand(Throwable cause) {
        super(cause.toString(), cause);
        this.sw = 0x6F00;
    }

    public static void check(boolean condition, String message) {
        if (!condition) {
            fail(message);
        }
    }

    public static void check(boolean condition, int sw) {
        if (!condition) {
            fail(sw);
        }
    }

    public static void require(boolean condition, String message) {
        check(condition, message);
    }

    public static void require(String message) {
        fail(message);
    }

    public static void error(String message) {
        fail(message);
    }

    public static void error(int status, String message) {
        throw new ApduCommand(status, message);
    }

    public static void fail(String message) {
        throw new ApduCommand(0x6F00, message);
    }

    public static void fail(int sw) {
        // %04X writes the word as four upper-case hex digits, so 0x6700 gives the message "Status
        // 6700".
        throw new ApduCommand(sw, String.format("Status %04X", sw));
    }

    public static void strictFail(int sw) {
        fail(sw);
    }

    /**
     * Бросает ошибку дальше: ApduCommand как есть, прочие - обёрнутыми.
     */
    public static void rethrow(Throwable error) {
        // The conditional hands the original exception back so that an earlier status word such as
        // 0x6700 survives; only foreign throwables get the cause's toString as their message.
        throw error instanceof ApduCommand ? (ApduCommand) error : new ApduCommand(error);
    }
}
