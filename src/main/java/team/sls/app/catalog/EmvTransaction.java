/*
 * Runs an EMV card transaction over a CardSession and gathers card and terminal data objects by
 * tag in the shared dataObjects map. The expected order is selectApplication, which keeps the PDOL
 * and optional issuer data from the FCI, then readApplicationData, which seeds terminal defaults,
 * sends GET PROCESSING OPTIONS and reads the records the AFL lists. After that, startTransaction
 * sends the first GENERATE AC and authorizeOnline the second. Each GENERATE AC reply is merged
 * into dataObjects, and when cdaRequested is set and the CID is non-zero, performCda checks the
 * certificate chain and signed data against caKeys.
 */
package team.sls.app.catalog;

import java.util.HashMap;
import java.util.Map;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.MapUtils;
import team.sls.apdu.ApduCommands;
import team.sls.apdu.CardChannel;
import team.sls.apdu.CardSession;
import team.sls.app.catalog.emv.CaCertificate;
import team.sls.app.catalog.emv.EmvCertificate;
import team.sls.app.catalog.emv.IssuerCertificate;
import team.sls.digest.SignatureVerifier;
import team.sls.digest.base.Sha1Digest;
import team.sls.tlv.Tlv;
import team.sls.tlv.TlvList;

/**
 * Full EMV Transaction process
 */
public abstract class EmvTransaction {

    /**
     * Holds the PDOL-filled data sent in GET PROCESSING OPTIONS, kept because performCda hashes it
     * first.
     */
    protected ByteString processingOptions;

    /**
     * Later puts for the same tag overwrite earlier values, so each GENERATE AC reply replaces
     * tags from the previous one.
     */
    public Map<Integer, ByteString> dataObjects = new HashMap<>();
    /**
     * Each entry is a tag followed by a length byte, for example 9F02 06 asks for 6 bytes of 9F02,
     * and readApplicationData stores this string as tag 8C.
     */
    protected String cdol1Default = "9F02 069F03 069F1A 0295 055F2A 029A 039C 019F37 049F35 019F45 029F4C 089F34 03";
    /**
     * Stored as tag 8D, it asks for 91 (10 bytes) and 8A (2 bytes), the values that
     * authorizeOnline puts before filling it.
     */
    protected String cdol2Default = "91 0A8A 0295 059F37 04" + "9F4C 08";

    /**
     * Holds the bytes that readRecords returns, which start the data signed in the ICC
     * certificate.
     */
    protected ByteString iccData = ByteString.create();
    /**
     * Holds 8 bytes from FCI tag DF27 or, failing that, PAN bytes plus the PAN sequence number. It
     * is cleared on each SELECT.
     */
    protected ByteString issuerData = ByteString.create();

    protected CardChannel terminalKeys = null;
    protected EmvCardCommands cardSession = null;
    protected CardSession channel;

    protected ByteString terminalType;
    protected ByteString terminalCountry;

    /**
     * Adds the CDA bit to each GENERATE AC and triggers performCda, and readApplicationData resets
     * it to false.
     */
    protected boolean cdaRequested;

    /**
     * Keyed by the CA public key index that the card gives in tag 8F.
     */
    protected Map<Integer, SignatureVerifier> caKeys;

    protected ByteString pdol, cdol1Data, cdol2Data;

    /**
     * Rejects a terminal type that is not 1 byte or a country code that is not 2 bytes, and stores
     * their copy() results.
     */
    protected EmvTransaction(CardSession session, ByteString type, ByteString country){
        ApduCommand.check(type.length() == 1, "Wrong Terminal Type size");
        ApduCommand.check(country.length() == 2, "Wrong Terminal Country Code size");

        channel = session;
        terminalType = type.copy();
        terminalCountry = country.copy();
        cdaRequested = false;
        caKeys = new HashMap<Integer, SignatureVerifier>();

        pdol = new ByteString();
        cdol1Data = new ByteString();
        cdol2Data = new ByteString();
    }

    /**
     * Sends GENERATE AC and stores the data objects of the reply
     * @param acType
     * @return CID
     */
    protected int sendAc(int acType, ByteString cdolData){
        channel.send(EmvCommands.createGenerateAc(acType, cdolData, cdaRequested));
        // The reply must be a non-empty tag 77 template, and any other tag fails the check.
        Tlv reply = new Tlv(channel.lastData);

        ApduCommand.check(reply.tag == 0x77 && reply.value.length() != 0, "Wrong card answer");

        TlvList replyList = new TlvList(reply.value);
        ByteString cidData = replyList.findChild(0x9F27).value;
        ApduCommand.check(cidData.length() == 1, "Wrong CID format");

        int cid = cidData.byteAt(0);
        // Only 0x80, 0x40 or 0x00 pass, so any other bit set in the CID throws.
        ApduCommand.check(cid == 0x80 || cid == 0x40 || cid == 0x00, "Wrong CID format");

        // Every reply element is stored by its tag, which makes 9F27, 9F36, 9F10 and 9F4B from
        // this reply available to performCda.
        for (Tlv element : replyList.elements) {
            dataObjects.put(element.tag, element.value);
        }

        // This runs after the loop because CDA reads the reply's tags from dataObjects, and it is
        // skipped when the CID is 0x00.
        if(cdaRequested && cid != 0) {
            performCda();
        }

        return cid;
    }

    protected int authorizeOnline(int acType, ByteString issuerAuthData, ByteString responseCode) {
        // Only the response code size is checked, so issuerAuthData may have any length.
        ApduCommand.check(responseCode.length() == 2, "Wrong params for online transaction");

        // 91 = Issuer Authentication Data, 8A = Authorisation Response Code
        dataObjects.put(0x91, issuerAuthData);
        dataObjects.put(0x8A, responseCode);

        // Fills the DOL stored under 8D from dataObjects, and keeps the result in cdol2Data
        // because the CDA hash includes it.
        cdol2Data = EmvDataObjects.fillDol(MapUtils.findOrNew(0x8D, dataObjects), dataObjects);

        return sendAc(acType, cdol2Data);
    }

    /**
     * Starts the transaction with the first GENERATE AC
     * @param acType
     * @param amount - 6 bytes
     * @param date - 3 bytes
     * @param txType - 1 byte
     * @param currency - 2 bytes
     * @param amountOther - 6 bytes
     * @return CID
     */
    public int startTransaction(int acType, ByteString amount, ByteString date, ByteString txType, ByteString currency, ByteString amountOther){
        cardSession = null;

        // Each size matches the length that the default CDOL1 requests for its tag, for example 6
        // bytes for 9F02.
        ApduCommand.check(amount.length() == 6 && amountOther.length() == 6 && date.length() == 3 &&
                        currency.length() == 2 && txType.length() == 1,
                "Wrong Transaction params");

        dataObjects.put(0x9F02, amount);
        dataObjects.put(0x9F03, amountOther);
        dataObjects.put(0x5F2A, currency);
        dataObjects.put(0x9A, date);
        dataObjects.put(0x9C, txType);

        // This has to follow the puts above so that the CDOL1 picks up this transaction's values.
        cdol1Data = EmvDataObjects.fillDol(MapUtils.findOrNew(0x8C, dataObjects), dataObjects);
        return sendAc(acType, cdol1Data);
    }

    public ByteString selectApplicationHex(String hex){
        return selectApplication(ByteString.fromHex(hex));
    }
    /**
     * Selects the application and resets the collected card data
     * @param aid
     * @return Card SELECT response
     */
    public ByteString selectApplication(ByteString aid) {
        // Resets the collected data so nothing from a previously selected application is mixed in.
        dataObjects.clear();
        issuerData.clear();
        cardSession = null;

        channel.transmitWithFlags(ApduCommands.selectAid(aid), 3);

        // Accepts an isOk response or SW1 0x62 or 0x63, and any other status throws with the
        // status as 2-byte hex.
        ApduCommand.check(channel.lastResponse.isOk() || channel.lastResponse.sw1() == 0x62 || channel.lastResponse.sw1() == 0x63,
                "Ошибка при выборе приложения, статус: " + ByteString.fromLong(channel.lastResponse.status, 2).toHex());

        TlvList list = new TlvList(channel.lastData);

        // The PDOL is kept in a field because readApplicationData clears dataObjects before it
        // fills the PDOL.
        pdol = list.findPath("6F / A5 / 9F38").value;

        ByteString fciIssuerData = list.findPath("6F / A5 / BF0C / DF27").value;

        // When DF27 is present, issuerData becomes sub(10, 8) of it, and otherwise
        // readApplicationData may later derive it from the PAN.
        if (!fciIssuerData.isEmpty()) {
            issuerData = fciIssuerData.sub(10, 8);
        }
        return channel.lastData;
    }


    /**
     * Recover Issuer public key
     * @return Issuer PublicKey
     */
    protected SignatureVerifier recoverIssuerKey(SignatureVerifier caKey) {

        // Takes the issuer certificate (90), remainder (92) and exponent (9F32) from the read data
        // and returns the key that CaCertificate recovers using caKey.
        ByteString certificate = MapUtils.findOrNew(0x90, dataObjects);
        ByteString remainder = MapUtils.findOrNew(0x92, dataObjects);
        ByteString exponent = MapUtils.findOrNew(0x9F32, dataObjects);
        return new CaCertificate().recover(certificate, exponent, remainder, caKey).key;
    }

    public void readApplicationData(){
        // Starts from an empty map, so SELECT results survive only through the pdol and issuerData
        // fields.
        dataObjects.clear();
        cdaRequested = false;
        cdol1Data.clear();
        cdol2Data.clear();

        // These are default DOLs, and if readRecords later stores the card's own 8C or 8D they
        // replace them.
        dataObjects.put(0x8C, ByteString.fromHex(cdol1Default));
        dataObjects.put(0x8D, ByteString.fromHex(cdol2Default));

        dataObjects.put(0x9F35, terminalType);
        dataObjects.put(0x9F1A, terminalCountry);
        // TVR (95) and 9F34 start as zeros, and 9F37 gets 4 fresh random bytes that CDA later
        // passes to recover.
        dataObjects.put(0x95, ByteString.zeros(5));
        dataObjects.put(0x9F37, ByteString.create().appendRandom(4));
        dataObjects.put(0x9F34, ByteString.zeros(3));
        dataObjects.put(0x9F38, pdol);
        // Seeds 9F49 with a DOL that asks only for the 4-byte 9F37.
        dataObjects.put(0x9F49, ByteString.fromHex("9F37 04"));

        // Filling has to follow the seeding above so that any terminal tag the PDOL names already
        // has a value.
        processingOptions = EmvDataObjects.fillDol(pdol, dataObjects);

        channel.send(EmvCommands.createGetProcessingOptions(processingOptions));

        TlvList responseList = new TlvList(channel.lastData);

        // Only a tag 77 GPO reply is parsed, in which the AIP (82) must be 2 bytes and the AFL
        // (94) drives the record reading.
        TlvList recordList = new TlvList(responseList.findChild(0x77).value);

        Tlv AIP = recordList.findChild(0x82);
        ApduCommand.check(AIP.value.length() == 2, "Wrong AIP length");
        dataObjects.put(AIP.tag, AIP.value);

        Tlv AFL = recordList.findChild(0x94);
        dataObjects.put(AFL.tag, AFL.value);

        iccData = EmvDataObjects.readRecords(AFL.value, dataObjects, channel);

        // When FCI had no DF27, this takes PAN sub(1, 7) plus the 1-byte 5F34, so an 8-byte PAN
        // gives its last 7 bytes and the sequence number, 8 bytes in all. Nothing is set if the
        // PAN is shorter or 5F34 is not 1 byte.
        if (issuerData.isEmpty()) {
            ByteString pan = MapUtils.findOrNew(0x5A, dataObjects);
            ByteString panSn = MapUtils.findOrNew(0x5F34, dataObjects);
            if (pan.length() >= 8 && panSn.length() == 1) {
                issuerData = pan.sub(1, 7).append(panSn);
            }
        }
    }

    protected SignatureVerifier findCaPublicKey() {
        ByteString indexData = MapUtils.findOrNew(0x8F, dataObjects);
        // Tag 8F must be exactly 1 byte, and its value is the caKeys key, so 8F = 05 looks up
        // caKeys.get(5).
        ApduCommand.check(indexData.length() == 1, "No tag 8F in card");
        int caIndex = indexData.byteAt(0);

        SignatureVerifier caPublicKey = caKeys.get(caIndex);
        ApduCommand.check(caPublicKey != null, "No CA Public key for such 'CA PK Index' in card");
        return caPublicKey;
    }

    protected SignatureVerifier recoverIccKey(SignatureVerifier caKey) {

        ByteString certificate = MapUtils.findOrNew(0x9F46, dataObjects);
        ByteString remainder = MapUtils.findOrNew(0x9F48, dataObjects);
        ByteString exponent = MapUtils.findOrNew(0x9F47, dataObjects);
        // Works on a copy of iccData so that appending the AIP leaves the stored record data
        // unchanged.
        ByteString signedData = iccData.copy();

        ByteString sdaTagList = MapUtils.findOrNew(0x9F4A, dataObjects);
        // A static data tag list (9F4A) may name only the AIP (82), whose value is then appended
        // to the signed data.
        if (!sdaTagList.isEmpty()) {
            ApduCommand.check(sdaTagList.sameAs(ByteString.of(0x82)), "Wrong SDA tag list");
            signedData.append(MapUtils.findOrNew(0x82, dataObjects));
        }

        IssuerCertificate iccCert = IssuerCertificate.create(certificate, remainder, exponent, signedData, caKey);

        // The PAN inside the recovered certificate must equal tag 5A byte for byte.
        ApduCommand.check(MapUtils.findOrNew(0x5A, dataObjects).sameAs(iccCert.pan), "Wrong PAN in decrypted ICC Certificate");

        return iccCert.key;
    }
    /**
     * Perform CDA - Combined Dynamic Data Authentication
     */
    protected void performCda() {
        // The key chain runs in order: the CA key recovers the issuer key, the issuer key recovers
        // the ICC key, and the ICC key opens 9F4B.
        SignatureVerifier caKey = findCaPublicKey();
        SignatureVerifier issuerKey = recoverIssuerKey(caKey);
        SignatureVerifier iccKey = recoverIccKey(issuerKey);

        ByteString recovered = EmvCertificate.recover(MapUtils.findOrNew(0x9F4B, dataObjects),
                MapUtils.findOrNew(0x9F37, dataObjects), iccKey);

        // As read here, the recovered data has 4 fixed header bytes, then 8 bytes stored as 9F4C,
        // the CID at offset 12, an 8-byte cryptogram (9F26) at offset 13 and a 20-byte SHA-1 hash
        // at offset 21.
        ApduCommand.check(recovered.sub(0, 4).equalsHex("05 01 26 08"), "Wrong Generate AC certificate");

        dataObjects.put(0x9F4C, recovered.sub(4, 8));

        // The CID inside the certificate must equal the 9F27 just stored from the GENERATE AC
        // reply.
        ApduCommand.check(recovered.byteAt(12) == MapUtils.findOrNew(0x9F27, dataObjects).byteAt(0),
                "Wrong Cryptogram type in certificate");

        dataObjects.put(0x9F26, recovered.sub(13, 8));

        // The hash input is PDOL data, CDOL1 data, CDOL2 data, then TLV-encoded 9F27, 9F36 and
        // 9F10, and changing this order changes the digest. If no second GENERATE AC was sent
        // since readApplicationData, cdol2Data is empty and adds nothing.
        ByteString hashInput = ByteString.create();
        hashInput.reserve(200);
        hashInput.append(processingOptions);
        hashInput.append(cdol1Data);
        hashInput.append(cdol2Data);

        //Tag9F27 = Cryptogram Information Data
        hashInput.append(Tlv.encode(0x9F27, MapUtils.findOrNew(0x9F27, dataObjects)));
        //Tag9F36 = Application Transaction Counter (ATC)
        hashInput.append(Tlv.encode(0x9F36, MapUtils.findOrNew(0x9F36, dataObjects)));
        //Tag9F10 = Issuer Application Data
        hashInput.append(Tlv.encode(0x9F10, MapUtils.findOrNew(0x9F10, dataObjects)));

        // Bytes 21 to 40 of the recovered data must equal the SHA-1 of that input, and a mismatch
        // throws.
        ApduCommand.check(recovered.sub(21, 20).sameAs(new Sha1Digest().digest(hashInput)), "Wrong 'Transaction Data Hash Code'");
    }
}
