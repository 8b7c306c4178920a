/*
 * Selects the catalog of the application named by the AID passed as the action string. It treats
 * the action data as a list of two-byte tags, reads the catalog records for each tag, and returns
 * all the tag/value pairs encoded as TLV and hex.
 */
package team.sls.wallet.applet;

import java.util.ArrayList;

import team.sls.ByteString;
import team.sls.app.catalog.ApplicationSelector;
import team.sls.securechannel.SecureChannelHandler;
import team.sls.tlv.Tlv;
import team.sls.wallet.storage.CardInfo;

public class ReadUserTagsApplet implements CardApplet {
    private ArrayList<String> aids = new ArrayList<>();

    public ReadUserTagsApplet() {
        aids.add("A000000487030008");
    }

    @Override
    public String getAppName() {
        return "readUserTags";
    }

    @Override
    public String execute(String aid, String tags, SecureChannelHandler connection, CardInfo card) {
        ApplicationSelector transaction = new ApplicationSelector(connection);
        transaction.readCatalog(aid);
        ByteString output = new ByteString();
        ByteString tagBytes = new ByteString(tags);
        // Tags are taken two bytes at a time, so a four-byte input yields two tags, read at
        // offsets 0 and 2. Each result is appended as a TLV in input order.
        for (int i = 0; i < tagBytes.length(); i += 2) {
            int tag = tagBytes.sub(i, 2).toInt();
            ByteString tagValue = transaction.readCatalogRecords(tag);
            output.append(Tlv.build(tag, tagValue));
        }
        return output.toHex();
    }

    @Override
    public ArrayList<String> getAids() {
        return aids;
    }
}
