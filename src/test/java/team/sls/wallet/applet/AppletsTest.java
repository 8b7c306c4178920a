/*
 * Checks the card applets against an in-memory personalised card. card() installs three
 * applications with one shared set of EMV parameters. run() passes an applet JSON params written
 * with single quotes. ac() recomputes the expected application cryptogram with the personalisation
 * key, so tokens can be checked bit for bit. Tests reuse one card across calls, so counters
 * advance from call to call and the expected ATCs are counted alongside.
 */
package team.sls.wallet.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.crypto.MacMode;
import team.sls.crypto.Padding;
import team.sls.crypto.TripleDes;
import team.sls.digest.base.Sha1Digest;
import team.sls.perso.script.CardEngineTest;
import team.sls.perso.script.PersoScripts;
import team.sls.securechannel.SecureChannelHandler;
import team.sls.tlv.JsonBuilder;

public class AppletsTest {

    /**
     * The application AID that card() installs first and that the issuer-data and read-tags tests
     * address directly.
     */
    static final String DEMO = "A000000487030008";
    static final ByteString IPB = ByteString.fromHex("00007FFFFF0000000000");

    /** The applets' three EMV applications, personalised alike. */
    static SecureChannelHandler card(ByteString issuerData, ByteString ipb) {
        // A null issuerData or ipb is handed on to emvParams; the tests use null to personalise
        // cards without those values.
        ByteString params = PersoScripts.emvParams(issuerData, ipb);
        return CardEngineTest.personalised(ByteString.concat(PersoScripts.install("A0000004870300", DEMO, params),
                PersoScripts.install("A0000004879999", "A0000004879999D64370", params),
                PersoScripts.install("A0000004870343", "A000000487034370", params)));
    }

    /** The card's AC: CDOL1 (amount, other amount, country 0643, TVR, currency, today, type 00, UN) and the ATC. */
    static ByteString ac(String amount, String currency, String un, String atc) {
        // With a 12-digit amount, 4-digit currency, 8-digit UN and 4-digit ATC, the string is 62
        // hex digits, that is 31 bytes, before padding.
        String data = amount + "000000000000" + "0643" + "0000000000" + currency
                + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + "00" + un + atc;
        // The MAC uses the personalisation key, block padding, FAST mode and an all-zero IV; the
        // token assertions take slices of its result.
        return new TripleDes(ByteString.fromHex(PersoScripts.KEY)).mac(ByteString.fromHex(data), Padding.BLOCK, MacMode.FAST, ByteString.zeros(8));
    }

    static JsonBuilder run(CardApplet applet, SecureChannelHandler card, String params) {
        // Only the applet's first AID is used. Single quotes become double quotes, so the JSON
        // literals in the tests need no escaping.
        return new JsonBuilder(applet.execute(applet.getAids().get(0), params.replace('\'', '"'), card, null));
    }

    @Test
    public void capAppletsGiveTokensOfTheCardsCryptogram() {
        SecureChannelHandler card = card(null, IPB);
        // For mode 2tds the expected UN is the first 4 bytes of the SHA-1 of the dataToSign text,
        // as hex.
        String tds = new Sha1Digest().digest(ByteString.empty().appendString("pay 10")).sub(0, 4).toHex();
        // params, then amount, currency and UN as the card gets them
        String[][] modes = {{"{'mode':'1','challenge':'1234','amount':'1000','currency':'0643'}", "000000001000", "0643", "00001234"},
                {"{'mode':'2'}", "000000000000", "0000", "00000000"},
                {"{'mode':'2tds','dataToSign':'pay 10'}", "000000000000", "0000", tds},
                {"{'mode':'3','challenge':'12345678'}", "000000000000", "0000", "12345678"}};
        for (CardApplet applet : new CardApplet[]{new McHipCapApplet(), new NspcMdpApplet()}) {
            // The counter restarts for each applet, because each applet's first call on the shared
            // card is expected to report ATC 0001.
            int atc = 0;
            for (String[] mode : modes) {
                JsonBuilder out = run(applet, card, mode[0]);
                // The expected ATC is 4 uppercase hex digits; for example, the third call expects
                // 0003.
                String atcHex = String.format("%04X", ++atc);
                // The expected value is the PAN, sequence number 01 and the ATC joined. For ATC 3
                // the expected token is 3 << 16 = 196608 plus the value of the AC's first 2 bytes.
                assertEquals(PersoScripts.PAN + "01" + atcHex, out.getString("pan") + out.getString("panSN") + out.getString("atc"));
                // the IPB selects the ATC's 7 low bits and the AC's first 2 bytes
                assertEquals(mode[0], (atc & 0x7F) << 16 | ac(mode[1], mode[2], mode[3], atcHex).sub(0, 2).toNumber(), out.getLong("token"));
            }
        }

        // without an IPB: the ATC and the AC's last 4 bytes; the token moves with the ATC
        card = card(null, null);
        // The first call uses ATC 0001, and only its token is kept. The second call must equal
        // 0002 followed by the AC's last 4 bytes, read as one number. The third call must differ
        // from the first.
        long first = run(new NspcMdpApplet(), card, "{'mode':'2'}").getLong("token");
        assertEquals(ByteString.fromHex("0002").append(ac("000000000000", "0000", "00000000", "0002").tail(4)).toNumber(),
                run(new NspcMdpApplet(), card, "{'mode':'2'}").getLong("token"));
        assertNotEquals(first, run(new NspcMdpApplet(), card, "{'mode':'2'}").getLong("token"));
    }

    @Test
    public void capAppletsRefuseMissingParamsAndUnknownModes() {
        SecureChannelHandler card = card(null, IPB);
        // Each string lacks something its mode needs: mode 1 has no currency, 2tds has no
        // dataToSign and 3 has no challenge. Both applets must refuse with the same message.
        for (String params : new String[]{"{'mode':'1','challenge':'12','amount':'10'}", "{'mode':'2tds'}", "{'mode':'3'}"}) {
            assertEquals("Wrong params", assertThrows(ApduCommand.class, () -> run(new McHipCapApplet(), card, params)).getMessage());
            assertEquals("Wrong params", assertThrows(ApduCommand.class, () -> run(new NspcMdpApplet(), card, params)).getMessage());
        }
        // Only NspcMdpApplet is checked for an unknown mode.
        assertEquals("Mode not supported", assertThrows(ApduCommand.class, () -> run(new NspcMdpApplet(), card, "{'mode':'4'}")).getMessage());
    }

    @Test
    public void digrassDemoReturnsTheIssuerData() {
        // Issuer data of 18 bytes; the expected answer is its last 8 bytes.
        ByteString df27 = ByteString.fromHex("00112233445566778899AABBCCDDEEFF0011");
        assertEquals("AABBCCDDEEFF0011", new DigrassDemoApplet().execute(DEMO, "", card(df27, null), null));
        // PAN without its first byte and the PAN sequence number
        assertEquals("1333008960001001", new DigrassDemoApplet().execute(DEMO, "", card(null, null), null));
        // records without the PAN sequence number give no issuer data
        ByteString noPsn = ByteString.fromHex(PersoScripts.emvParams(null, null).toHex().replace("5F340101", "DF010101"));
        assertEquals("", new DigrassDemoApplet().execute(DEMO, "", CardEngineTest.personalised(
                PersoScripts.install("A0000004870300", DEMO, noPsn)), null));
    }

    @Test
    public void readUserTagsReturnsTheRequestedTags() {
        // Each requested tag comes back as tag, length and value, in request order. 9F56 holds the
        // 10 IPB bytes and 9F7F has length 00.
        assertEquals("5F3401019F560A00007FFFFF00000000009F7F00",
                new ReadUserTagsApplet().execute(DEMO, "5F349F569F7F", card(null, IPB), null));
    }
}
