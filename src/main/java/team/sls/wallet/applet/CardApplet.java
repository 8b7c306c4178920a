package team.sls.wallet.applet;

import java.util.ArrayList;

import team.sls.securechannel.SecureChannelHandler;
import team.sls.wallet.storage.CardInfo;

/**
 * Card actions interface. Implement this interface to make custom operations
 * with card.
 */
public interface CardApplet {
    String getAppName();
    String execute(String action, String actionData, SecureChannelHandler connection, CardInfo card);
    ArrayList<String> getAids();
}
