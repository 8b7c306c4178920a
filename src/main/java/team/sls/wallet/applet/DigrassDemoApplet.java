/*
 * Selects the card application whose hex AID is passed as the action, reads its application data,
 * and returns the collected issuer data as hex. The actionData and card arguments are not used.
 */
package team.sls.wallet.applet;

import java.util.ArrayList;

import team.sls.ByteString;
import team.sls.apdu.CardSession;
import team.sls.app.catalog.EmvTransaction;
import team.sls.securechannel.SecureChannelHandler;
import team.sls.wallet.storage.CardInfo;

public class DigrassDemoApplet implements CardApplet {
    private ArrayList<String> aids = new ArrayList<>();

    public DigrassDemoApplet() {
        aids.add("A000000487030008");
    }

    @Override
    public String getAppName() {
        return "digrass_demo";
    }

    @Override
    public String execute(String action, String actionData, SecureChannelHandler connection, CardInfo card) {
        CardExchange transaction = new CardExchange(connection);
        // The application is selected first so that readApplicationData reads from that
        // application.
        transaction.selectApplicationHex(action);
        transaction.readApplicationData();
        return transaction.getResult().toHex();
    }

    @Override
    public ArrayList<String> getAids() {
        return aids;
    }

    private class CardExchange extends EmvTransaction {
        CardExchange(CardSession connection) {
            super(connection, ByteString.fromHex("15"), ByteString.fromHex("0643"));
        }
        /**
         * Returns the inherited issuerData field, so its value is whatever readApplicationData
         * left there.
         */
        ByteString getResult() {
            return issuerData;
        }
    }
}
