/*
 * Selects the application named by the hex AID in the action and reads its data into a
 * CryptogramGenerator. It then generates a cryptogram in the mode given by the JSON actionData and
 * returns the token, together with three data objects read from the card, as a JSON string.
 */
package team.sls.wallet.applet;

import java.util.ArrayList;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.app.catalog.online.CryptogramGenerator;
import team.sls.securechannel.SecureChannelHandler;
import team.sls.tlv.JsonBuilder;
import team.sls.wallet.storage.CardInfo;

public class McHipCapApplet implements CardApplet {
    private ArrayList<String> aids = new ArrayList<>();

    public McHipCapApplet() {
        aids.add("A0000004879999D64370");
    }

    @Override
    public String getAppName() {
        return "mchip_cap";
    }

    @Override
    public String execute(String action, String actionData, SecureChannelHandler connection, CardInfo card) {
        CryptogramGenerator transaction = new CryptogramGenerator(connection);
        transaction.selectApplicationHex(action);
        transaction.readApplicationData();

        // The byte params default to empty when absent, so the per-mode checks below can test them
        // with isEmpty.
        JsonBuilder actionParams = new JsonBuilder(actionData);
        String mode = actionParams.getString("mode");
        ByteString challenge = actionParams.getBytes("challenge", ByteString.empty());
        ByteString amount = actionParams.getBytes("amount", ByteString.empty());
        ByteString currency = actionParams.getBytes("currency", ByteString.empty());
        String dataToSign = actionParams.optString("dataToSign");

        long token;

        // Mode "1" needs challenge, amount and currency, "2tds" needs dataToSign, "3" needs only
        // challenge, and "2" needs no params.
        switch (mode) {
            case "1":
                ApduCommand.check((!challenge.isEmpty() && !amount.isEmpty() && !currency.isEmpty()), "Wrong params");
                token = transaction.generateWithDefaults(challenge, amount, currency);
                break;
            case "2":
                token = transaction.generateDefault();
                break;
            case "2tds":
                ApduCommand.check(!dataToSign.isEmpty(), "Wrong params");
                token = transaction.generateFromData(dataToSign);
                break;
            case "3":
                ApduCommand.check(!challenge.isEmpty(), "Wrong params");
                token = transaction.generateFromValues(challenge);
                break;
            // The assignment of 0 lets token count as definitely assigned on every path, because
            // the compiler cannot tell whether ApduCommand.fail returns.
            default:
                ApduCommand.fail("Mode not supported");
                token = 0;
                break;
        }

        // These values come from the transaction's dataObjects map after generation, so they
        // reflect whatever the selected application returned.
        ByteString atc = transaction.dataObjects.get(0x9F36);
        ByteString pan = transaction.dataObjects.get(0x5A);
        ByteString panSn = transaction.dataObjects.get(0x5F34);

        // The output has four keys: pan, panSN, atc and token.
        JsonBuilder output = new JsonBuilder();
        output.put("pan", pan);
        output.put("panSN", panSn);
        output.put("atc", atc);
        output.put("token", token);
        return output.toString();
    }

    @Override
    public ArrayList<String> getAids() {
        return aids;
    }
}
