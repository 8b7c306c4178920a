/*
 * Pairs the response data with a two-byte status word. Only 9000 counts as success, and
 * toByteString rebuilds the raw reply as it came from the card.
 */
package team.sls.apdu;

import team.sls.ByteString;

/**
 * Ответ APDU: данные и слово состояния.
 */
public class ApduResponse {

    public ByteString data;
    public int status;

    public ApduResponse(int sw) {
        this(ByteString.empty(), sw);
    }

    public ApduResponse(ByteString data, int sw) {
        this.data = data;
        this.status = sw;
    }

    public boolean isSuccess() {
        return status == 0x9000;
    }

    public boolean isOk() {
        return isSuccess();
    }

    public int sw1() {
        // Shifts SW2 away, so 0x6A82 gives 0x6A.
        return status >> 8;
    }

    /**
     * @return данные, за ними SW1 SW2
     */
    public ByteString toByteString() {
        // Copies the data first so the field is not modified; the status is always appended as
        // exactly two bytes.
        return data.copy().append(ByteString.fromLong(status, 2));
    }
}
