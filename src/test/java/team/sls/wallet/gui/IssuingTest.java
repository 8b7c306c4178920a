/*
 * Covers issuing end to end against IssuerServer: the new-card form with its validation and trust
 * failures, the WalletService binder used by another package, the HCE service answering terminal
 * commands, and the refusals of tickets and scripts. Whether issuing succeeds depends on the alias
 * under which the issuer's CA certificate is put in the wallet's key store.
 */
package team.sls.wallet.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.client.CardClient;
import team.sls.log.NullLogger;
import team.sls.stubs.IssuerServer;
import team.sls.wallet.CardConfig;
import team.sls.wallet.R;
import team.sls.wallet.Ticket;
import team.sls.wallet.WalletHCE;
import team.sls.wallet.WalletService;
import team.sls.wallet.storage.CardInfo;

public class IssuingTest extends ScreenTest {

    /**
     * The select command the terminal sends first, and again after the disconnect.
     */
    private static final String PPSE = "00A404000E325041592E5359532E444446303100";

    @Test
    public void newCardFormIssuesACardBehindTheTrustAnchor() throws Exception {
        issuer();
        store().checkCard(PIN, null);
        ActivityWallet list = start(ActivityWallet.class, null);
        openForm(list);
        assertEquals(string(R.string.headerNewCard), list.getSupportActionBar().getTitle());
        // A blank login or password fails validation with an error on that field; a single space
        // counts as blank.
        fillForm(list, " ", "secret");
        assertEquals(string(R.string.errorEmptyLogin), error(list, R.id.editTextLogin));
        fillForm(list, "demo", " ");
        assertEquals(string(R.string.errorEmptyPassword), error(list, R.id.editTextPassword));

        // the app's own trust anchor refuses the stand-in
        fillForm(list, "demo", "secret");
        // The failure is a dialog whose message starts with the issuing error text and a colon.
        waitFor(() -> latestDialog() != null && message(latestDialog()).startsWith(
                string(R.string.issuingCardError) + ": "));
        assertFalse(store().cardExists(app.getPackageName() + "@demo"));

        // TLS trusts the stand-in under an alias of its own; "sls" refuses its ticket at activation
        android.app.Dialog refused = latestDialog();
        wallet().keyStore.setCertificateEntry("issuer", issuer().ca);
        fillForm(list, "demo", "secret");
        // Waiting for a dialog other than the previous one keeps the first refusal from satisfying
        // the wait.
        waitFor(() -> latestDialog() != refused && message(latestDialog()).startsWith(string(R.string.issuingCardError) + ": "));
        assertFalse(store().cardExists(app.getPackageName() + "@demo"));
        // No toast has appeared, since neither refusal reached the issued toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        wallet().setSessionKey(PIN); // deleting the connected card ended the session (disconnect)

        wallet().keyStore.setCertificateEntry("sls", issuer().ca);
        fillForm(list, "demo", "secret");
        // Both the toast and the return to the list title are awaited before the store is read.
        waitFor(() -> string(R.string.cardIssued).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> string(R.string.headerCardsList).equals(list.getSupportActionBar().getTitle().toString()));
        CardInfo card = store().listCards(null).get(0);
        assertEquals("demo", card.cardName);
        // The extra shows 5413, two groups of four asterisks and the last four digits.
        assertTrue(card.extra, card.extra.matches("5413 \\*{4} \\*{4} \\d{4}"));
        assertEquals("Demo card demo", store().getRecord(card.key).toolbar);
        // Opening the card with the PIN and selecting the application by AID must give status
        // 0x9000.
        assertEquals(0x9000, store().openCard(card.key, PIN).transmit(new team.sls.apdu.Apdu(
                ByteString.fromHex("00A4040008A00000048703000800"))).status);

        openForm(list);
        fillForm(list, "demo", "secret");
        // A second card for the same login is refused with an error on the login field, shown
        // without any wait.
        assertEquals(string(R.string.errorCardExists), error(list, R.id.editTextLogin));
    }

    /**
     * Calls the binder the way an AIDL proxy does: interface token, an optional string, and
     * FIRST_CALL_TRANSACTION plus the method index. The reply is rewound and readException
     * rethrows any exception from the service.
     */
    private static Parcel call(IBinder binder, int transaction, String argument) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("team.sls.wallet.IWalletService");
        if (argument != null) {
            data.writeString(argument);
        }
        binder.transact(IBinder.FIRST_CALL_TRANSACTION + transaction, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    @Test
    public void walletServiceServesAnotherApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "team.sls.demo";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(other);
        // The uid is tied to the package and made the calling uid, so the service attributes the
        // calls to that package, as the cardInfo check shows.
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, other.packageName);
        ShadowBinder.setCallingUid(10123);
        store().checkCard(PIN, null);
        wallet().setSessionKey(PIN);
        IBinder binder = Robolectric.buildService(WalletService.class).create().get().onBind(new Intent());

        // Transaction 0 gives 0 before and 1 after transaction 1 runs for the same name.
        // Transaction 5 then answers OK.
        assertEquals(0, call(binder, 0, "bank").readInt());
        call(binder, 1, "bank");
        assertEquals(1, call(binder, 0, "bank").readInt());
        assertEquals("OK", call(binder, 5, null).readString());
        assertEquals("team.sls.demo", wallet().cardInfo.packageName);

        wallet().keyStore.setCertificateEntry("sls", issuer().ca);
        // A ticket from the issuer is passed as a string through transaction 2; the card then
        // holds 4 values.
        CardClient client = new CardClient(IssuerServer.URL, new NullLogger(), wallet().keyStore);
        client.authenticate("bob", "secret");
        call(binder, 2, client.getTicket().toString());
        assertEquals("OK", call(binder, 5, null).readString());
        assertEquals(4, store().getCard("team.sls.demo@bank").values.size());

        // Transaction 3 clears the connected card and 4 removes the card. A ticket of {} leaves an
        // error that transaction 5 returns with the prefix Error:.
        call(binder, 3, null);
        assertNull(wallet().cardInfo);
        call(binder, 4, "bank");
        assertEquals(0, call(binder, 0, "bank").readInt());
        call(binder, 2, "{}");
        assertTrue(call(binder, 5, null).readString().startsWith("Error: "));
    }

    @Test
    public void walletHceAnswersTheTerminalWithTheConnectedCard() throws Exception {
        String key = issued("alice");
        WalletHCE hce = Robolectric.buildService(WalletHCE.class).create().get();
        // Each command must end in 9000, answered through the card issued above.
        String[] terminal = {PPSE, "00A4040008A00000048703000800", "80A8000006830411223344", "00B2010C00",
                "80AE80001D" + "000000000100" + "000000000000" + "0643" + "0000000000" + "0643" + "241216" + "00" + "11223344"};
        for (String command : terminal) {
            byte[] answer = hce.processCommandApdu(ByteString.fromHex(command).toByteArray(), null);
            assertTrue(command, ByteString.fromBytes(answer).toHex().endsWith("9000"));
        }
        // Idling lets the posted toast appear; its custom view carries the payment text.
        idle();
        assertEquals("Demo card payment", ((android.widget.TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.textViewToast)).getText().toString());
        // After the session, the card's values include the AID A0000004879999D64370.
        assertTrue(store().getCard(key).values.contains("A0000004879999D64370"));

        wallet().disconnect();
        // After the disconnect, the same select gets status 6900 and a body that starts with
        // Error:.
        ByteString refused = ByteString.fromBytes(hce.processCommandApdu(ByteString.fromHex(PPSE).toByteArray(), null));
        assertTrue(refused.toHex().endsWith("6900"));
        assertTrue(refused.toHex(), refused.asString().startsWith("Error: "));
    }

    @Test
    public void ticketAndScriptRefusals() throws Exception {
        // The app's own key is kept before the alias is overwritten, to show that the ticket fails
        // against it.
        java.security.PublicKey own = wallet().keyStore.getCertificate("sls").getPublicKey();
        wallet().keyStore.setCertificateEntry("sls", issuer().ca);
        CardClient client = new CardClient(IssuerServer.URL, new NullLogger(), wallet().keyStore);
        try {
            // Wrong credentials surface as ApduCommand carrying the HTTP 403 text.
            client.authenticate("demo", "wrong");
            fail();
        } catch (ApduCommand e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("HTTP status 403 - Wrong login or password"));
        }
        client.authenticate("demo", "secret");
        Ticket ticket = client.getTicket();
        java.security.PublicKey ca = issuer().ca.getPublicKey();
        // verify takes the CA key and the expected package name. A wrong key, a wrong name or a
        // changed signature each fail with their own message.
        ticket.verify(ca, "team.sls.wallet");
        assertRefused(() -> ticket.verify(own, "team.sls.wallet"), "Exception");
        assertRefused(() -> ticket.verify(ca, "com.other.app"), "Wrong Common Name");
        ByteString sign = ticket.sign;
        // Flips the low bit of byte 5 in a copy, then restores the original signature for
        // fetchScript.
        ticket.sign = sign.copy().setByte(5, sign.byteAt(5) ^ 1);
        assertRefused(() -> ticket.verify(ca, "team.sls.wallet"), "Wrong Ticket signature");
        ticket.sign = sign;

        CardConfig config = new CardConfig(new NullLogger(), wallet().keyStore);
        // The first fetch returns a script and sets toolbarText. A second fetch with the same
        // ticket gets 403 Unknown ticket.
        assertTrue(config.fetchScript(ticket).length() > 100);
        assertEquals("Demo card demo", config.toolbarText);
        assertRefused(() -> config.fetchScript(ticket), "HTTP status 403 - Unknown ticket");
    }

    private static void assertRefused(Runnable action, String message) {
        // Requires an ApduCommand whose message contains the text; any other exception escapes the
        // test.
        try {
            action.run();
            fail();
        } catch (ApduCommand e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
