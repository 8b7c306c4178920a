package team.sls.app.catalog;

import java.util.List;
import java.util.Map;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.RangeChecks;
import team.sls.apdu.Apdu;
import team.sls.apdu.CardSession;
import team.sls.tlv.Tlv;
import team.sls.tlv.TlvList;

/**
 * EMV data objects of the terminal: DOL filling and reading of the AFL records (EMV Book 3, 5.4 and 10.3)
 */
public class EmvDataObjects {

    /**
     * Terminal data objects of format n: they are padded with leading zeros and truncated on the left
     */
    private static final List<Integer> NUMERIC = List.of(0x9F02, 0x9F03, 0x9F1A, 0x5F2A, 0x9A, 0x9C, 0x9F35);

    /**
     * Builds the DOL related data: for each tag-length pair the value of the data object, of that length.
     * An absent object gives zeros; a format n value is aligned on the right, any other value on the left
     * (padded with zeros or truncated).
     * @param dol tags and lengths
     * @return the data objects' values in DOL order
     */
    public static ByteString fillDol(ByteString dol, Map<Integer, ByteString> dataObjects) {
        ByteString result = new ByteString();
        RangeChecks ptr = new RangeChecks(0);
        RangeChecks tag = new RangeChecks(0);
        RangeChecks length = new RangeChecks(0);
        while (ptr.value < dol.length()) {
            ApduCommand.check(Tlv.parseTag(dol, ptr, tag) && Tlv.parseLength(dol, ptr, length), "Wrong DOL");
            ByteString value = dataObjects.get(tag.value);
            if (value == null) {
                result.append(ByteString.zeros(length.value));
            } else if (NUMERIC.contains(tag.value)) {
                result.append(ByteString.zeros(length.value).append(value).tail(length.value));
            } else {
                result.append(value.copy().setSize(length.value));
            }
        }
        return result;
    }

    /**
     * Reads every record the AFL names and stores the data objects of its template 70.
     * @param afl 4 bytes an entry: SFI, first record, last record, number of records for offline data authentication
     * @return the static data to be authenticated: the first records of each entry, as many as its 4th byte says;
     * a record of SFI 1-10 without its tag 70 and length, of any other SFI whole
     */
    public static ByteString readRecords(ByteString afl, Map<Integer, ByteString> dataObjects, CardSession channel) {
        ApduCommand.check(afl.length() % 4 == 0, "Wrong AFL length");
        ByteString signedData = new ByteString();
        for (int i = 0; i < afl.length(); i += 4) {
            int sfi = afl.byteAt(i) >> 3;
            int first = afl.byteAt(i + 1);
            for (int record = first; record <= afl.byteAt(i + 2); record++) {
                channel.send(new Apdu(0x00, 0xB2, record, sfi << 3 | 4, ByteString.empty(), 256, "{EMV} READ RECORD"));
                Tlv template = new Tlv(channel.lastData);
                ApduCommand.check(template.tag == 0x70, "Wrong record template");
                for (Tlv element : new TlvList(template.value).elements) {
                    dataObjects.put(element.tag, element.value);
                }
                if (record < first + afl.byteAt(i + 3)) {
                    signedData.append(sfi <= 10 ? template.value : channel.lastData);
                }
            }
        }
        return signedData;
    }
}
