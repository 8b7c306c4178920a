package team.sls.wallet.storage;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import team.sls.ByteString;
import team.sls.apdu.Apdu;
import team.sls.apdu.ApduResponse;

public class WalletHostService extends HostApduService
{
    private WalletManager controller;

    /**
     * Service create system callback.
     */
    @Override
    public final void onCreate()
    {
        controller = WalletManager.getInstance();
        controller.closeConnection();
        super.onCreate();
    }

    /**
     * Service deactivation system callback.
     * @param reason Reason.
     */
    @Override
    public final void onDeactivated(int reason) {
        controller.closeConnection();
    }

    /**
     * Process incoming commands.
     * @param commandApduBytes Apdu bytes.
     * @param bundle Extra data.
     * @return Response apdu bytes.
     */
    @Override
    public final byte[] processCommandApdu(byte[] commandApduBytes, Bundle bundle) {
        try {
            final Apdu command = new Apdu(ByteString.fromBytes(commandApduBytes));
            return controller.exchangeWithCard(getPackageName(), command).toByteString().toByteArray();
        }
        catch (Throwable ex) {
            // Status word 0x6900 with the last status as data.
            return new ApduResponse(ByteString.empty().appendShort(controller.getLastStatus()), 26880)
                    .toByteString().toByteArray();
        }
    }
}
