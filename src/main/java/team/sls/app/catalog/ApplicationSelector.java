package team.sls.app.catalog;

import team.sls.ByteString;
import team.sls.securechannel.SecureChannelHandler;

/**
 * Selects an application and reads its data objects (FCI PDOL, AIP, AFL and the records)
 */
public class ApplicationSelector extends EmvTransaction {

    public ApplicationSelector(SecureChannelHandler connection) {
        super(connection, ByteString.fromHex("15"), ByteString.fromHex("0643"));
    }

    /**
     * @param aid HEX AID of the application
     */
    public void readCatalog(String aid) {
        selectApplicationHex(aid);
        readApplicationData();
    }

    /**
     * @return value of the data object read, empty if there is none
     */
    public ByteString readCatalogRecords(int tag) {
        ByteString value = dataObjects.get(tag);
        return value == null ? ByteString.empty() : value;
    }
}
