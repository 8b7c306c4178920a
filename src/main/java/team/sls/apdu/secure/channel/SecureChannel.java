package team.sls.apdu.secure.channel;

import team.sls.ByteString;
import team.sls.card.scp.ScpChannel;
import team.sls.securechannel.SecureChannelHandler;

/**
 * The EMV application of ScpChannel under package AID A0000004870343.
 */
public class SecureChannel extends ScpChannel {

    public SecureChannel(SecureChannelHandler cardConnection) {
        super(cardConnection);
    }

    @Override
    public ByteString getAid() {
        return ByteString.fromHex("A0000004870343");
    }
}
