package team.sls.wallet.applet;

import java.util.ArrayList;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.app.catalog.online.CryptogramGenerator;
import team.sls.securechannel.SecureChannelHandler;
import team.sls.tlv.JsonBuilder;
import team.sls.wallet.storage.CardInfo;

/**
 * Card action that generates a cryptogram in different modes.
 */
public class NspcMdpApplet implements CardApplet {
    private ArrayList<String> aids = new ArrayList<>();

    public NspcMdpApplet() {
        aids.add("A000000487034370");
    }

    @Override
    public String getAppName() {
        return "nspc_mdp";
    }

    /*
     * The action string is the HEX AID of the application. The action data
     * contains the mode and the params it needs. Returns the result as a JSON
     * string.
     */
    @Override
    public String execute(String action, String actionData, SecureChannelHandler connection, CardInfo card) {
        // Create custom transaction on base of the CryptogramGenerator
        CryptogramGenerator transaction = new CryptogramGenerator(connection);

        // Select the application with the HEX AID from action string and read
        // its data into the transaction
        transaction.selectApplicationHex(action);
        transaction.readApplicationData();

        // Determine mode of the cryptogram and get other triggers and params in
        // payload
        JsonBuilder actionParams = new JsonBuilder(actionData);
        String mode = actionParams.getString("mode");
        ByteString challenge = actionParams.getBytes("challenge", ByteString.empty());
        ByteString amount = actionParams.getBytes("amount", ByteString.empty());
        ByteString currency = actionParams.getBytes("currency", ByteString.empty());
        String dataToSign = actionParams.optString("dataToSign");

        // Cryptogram value, 0 for an unsupported mode
        long token;

        // Determine mode and generate cryptogram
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
        default:
            ApduCommand.fail("Mode not supported");
            token = 0;
            break;
        }

        // Get cryptogram and addition data objects
        ByteString atc = transaction.dataObjects.get(0x9F36);
        ByteString pan = transaction.dataObjects.get(0x5A);
        ByteString panSn = transaction.dataObjects.get(0x5F34);

        // Prepare and return the output to code in application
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
