package team.sls.apdu;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.log.Logger;

/**
 * Соединение с картой: обмен командами, последний ответ и журнал обмена (reader).
 */
public abstract class CardSession {

    /**
     * Данные последнего ответа.
     */
    public ByteString lastData = ByteString.empty();
    public ApduResponse lastResponse;
    public String logTag = "";
    private Logger reader;

    public abstract ApduResponse transmit(Apdu command);

    public void close() {
    }

    public Logger getReader() {
        return reader;
    }

    public void setReader(Logger reader) {
        this.reader = reader;
    }

    public void send(Apdu command) {
        transmitSecureWithFlags(null, command, 1);
    }

    public void transmitWithFlags(Apdu command, int flags) {
        transmitSecureWithFlags(null, command, flags);
    }

    public void transmitSecure(SecureMessaging sm, Apdu command) {
        transmitSecureWithFlags(sm, command, 1);
    }

    /**
     * Отправляет команду, обёрнутую sm (если он есть), и запоминает ответ.
     *
     * @param flags режим ошибок: с битом 0x02 статус, отличный от 9000, оставляется вызывающему,
     *              иначе обмен завершается ошибкой
     */
    public void transmitSecureWithFlags(SecureMessaging sm, Apdu command, int flags) {
        Apdu wrapped = sm == null ? command : sm.wrap(command);
        log(">> " + wrapped);
        lastResponse = transmit(wrapped);
        lastData = lastResponse.data;
        log("<< " + lastResponse.toByteString().toHex());
        ApduCommand.check((flags & 2) != 0 || lastResponse.isSuccess(), (command.name == null ? "APDU" : command.name)
                + ": status " + ByteString.fromLong(lastResponse.status, 2).toHex());
    }

    private void log(String message) {
        if (reader != null) {
            reader.log(logTag + " " + message);
        }
    }
}
