package team.sls.securechannel;

import team.sls.ByteString;
import team.sls.apdu.Apdu;
import team.sls.apdu.ApduResponse;
import team.sls.tlv.Accumulator;

/**
 * <p>
 *     Handler for one kind of secure channel, registered by its AID
 * </p>
 */
public interface CommandHandler extends Accumulator {
    ApduResponse handle(Apdu command);
    void setKeys(ByteString aid, ByteString keys);
    void reset();
    ByteString getAid();
    CommandHandler copy();
}
