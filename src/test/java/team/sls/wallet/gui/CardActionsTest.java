/*
 * Drives ActivityWallet's card actions under Robolectric, with the issuing, waiting and text
 * helpers of ScreenTest. openCard and login stand in for the user's tap and for the login activity
 * the screen starts for a result. The emulation test checks the wallet's cardInfo and the action
 * text across start, stop, background and back. The menu test checks the intent or toast each menu
 * item gives. The selection test starts the list with aid, actionName and data extras and reads
 * the result the activity finishes with.
 */
package team.sls.wallet.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import team.sls.tlv.JsonBuilder;
import team.sls.wallet.R;

public class CardActionsTest extends ScreenTest {

    /** Taps the first card of the list. */
    private static void openCard(ActivityWallet list) {
        ViewGroup cards = list.findViewById(R.id.recyclerCards);
        // Clicks the card view inside the row, not the row itself.
        cards.getChildAt(0).findViewById(R.id.cardViewCard).performClick();
        idle();
    }

    /** The login the screen asks for, answered with the PIN. */
    private void login(Activity activity, int requestCode) {
        // The login is answered with RESULT_OK after the session key is set, so the key is already
        // in place when the screen handles the result.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("team.sls.wallet.loginActivity", login.intent.getAction());
        // the fragment's own code is the low 16 bits, the activity adds the fragment's index above
        assertEquals(requestCode, login.requestCode & 0xffff);
        wallet().setSessionKey(PIN);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    @Test
    public void emulationStartsAfterLoginAndStopsOnTapAndOnLeaving() throws Exception {
        String card = issued("alice");
        // Without a session key, starting emulation has to go through the login.
        wallet().setSessionKey(null);
        ActivityController<ActivityWallet> screen = Robolectric.buildActivity(ActivityWallet.class).setup();
        ActivityWallet list = screen.get();
        idle();
        openCard(list);
        assertEquals(string(R.string.actionStartEmulation), text(list, R.id.textViewAction));
        click(list, R.id.imageViewNFC);
        // Request code 2 is the emulation login; selection mode below expects 3.
        login(list, 2);
        // waitFor polls until the action text flips, instead of expecting the change right after
        // idle.
        waitFor(() -> text(list, R.id.textViewAction).equals(string(R.string.actionStopEmulation)));
        // cardInfo holds the connected card, and its key must be the one issued() returned.
        assertEquals(card, wallet().cardInfo.key);

        click(list, R.id.textViewAction);
        waitFor(() -> text(list, R.id.textViewAction).equals(string(R.string.actionStartEmulation)));
        // Stopping emulation clears cardInfo.
        assertNull(wallet().cardInfo);

        click(list, R.id.textViewAction);
        // Starting again asks for the login again, although the PIN was given before.
        login(list, 2);
        waitFor(() -> text(list, R.id.textViewAction).equals(string(R.string.actionStopEmulation)));
        // the wallet in the background and back: one tap and the PIN start emulation again
        screen.pause().stop().restart().resume();
        idle();
        // After the background round trip, emulation has stopped and the action offers to start it
        // again.
        assertNull(wallet().cardInfo);
        assertEquals(string(R.string.actionStartEmulation), text(list, R.id.textViewAction));
        click(list, R.id.textViewAction);
        login(list, 2);
        waitFor(() -> text(list, R.id.textViewAction).equals(string(R.string.actionStopEmulation)));
        assertEquals(card, wallet().cardInfo.key);
        // Back from the details stops emulation as well as returning to the list title.
        list.onBackPressed();
        idle();
        assertNull(wallet().cardInfo);
        assertEquals(string(R.string.headerCardsList), list.getSupportActionBar().getTitle());
    }

    @Test
    public void listMenuOpensAboutTapAndPayAndPinChange() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        store().checkCard(PIN, null);
        ActivityWallet list = start(ActivityWallet.class, null);
        // Change PIN opens the login activity with both the changePin and isFromWallet extras set.
        shadowOf(list).clickMenuItem(R.id.menuChangePin);
        Intent pinChange = nextStarted();
        assertEquals(ActivityLoginWallet.class.getName(), pinChange.getComponent().getClassName());
        assertTrue(pinChange.getBooleanExtra("changePin", false) && pinChange.getBooleanExtra("isFromWallet", false));

        // With NFC on, tap and pay opens the payment settings; with NFC off, it opens the NFC
        // settings.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(list).clickMenuItem(R.id.menuTapAndPaySettings);
        assertEquals(Settings.ACTION_NFC_PAYMENT_SETTINGS, nextStarted().getAction());
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        shadowOf(list).clickMenuItem(R.id.menuTapAndPaySettings);
        assertEquals(Settings.ACTION_NFC_SETTINGS, nextStarted().getAction());
        // checkActivities(true) makes starting an unresolved intent fail, and the screen answers
        // that failure with the restart toast.
        shadowOf(app).checkActivities(true);
        shadowOf(list).clickMenuItem(R.id.menuTapAndPaySettings);
        assertEquals(string(R.string.restartSettingsApp), ShadowToast.getTextOfLatestToast());

        shadowOf(list).clickMenuItem(R.id.menuAbout);
        idle();
        // The about screen shows the version label followed by 1.7.0.
        assertEquals(string(R.string.aboutVersion) + ": 1.7.0", text(list, R.id.textViewAppVersion));
        assertEquals(string(R.string.headerAppAbout), list.getSupportActionBar().getTitle());
    }

    private Intent selection(String aid, String actionName, String data) {
        // Extras that put the list into selection mode: the applet AID, its action name and the
        // JSON params.
        return new Intent().putExtra("aid", aid).putExtra("actionName", actionName).putExtra("data", data);
    }

    @Test
    public void selectionModeRunsTheAppletOfTheChosenCard() throws Exception {
        issued("alice");
        // A second card of the app, under another login. The selection list below shows 1 row
        // although the store holds 2 cards.
        wallet().createCard(app.getPackageName(), "bob");
        wallet().setSessionKey(null);
        // An unknown action name finishes the activity with RESULT_CANCELED and the reason in the
        // result extra. A known action under an AID it does not serve is refused the same way.
        ActivityWallet unknown = start(ActivityWallet.class, selection("A0000004879999D64370", "pay", null));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
        assertEquals("Unsupported action name", shadowOf(unknown).getResultIntent().getStringExtra("result"));
        ActivityWallet wrongAid = start(ActivityWallet.class, selection("A000000487030008", "mchip_cap", null));
        assertEquals("Unsupported action AID", shadowOf(wrongAid).getResultIntent().getStringExtra("result"));
        assertTrue(wrongAid.isFinishing());

        ActivityWallet pay = start(ActivityWallet.class, selection("A0000004879999D64370", "mchip_cap", "{\"mode\":\"2\"}"));
        // The title is the action name followed by the headerCardsListFor string.
        assertEquals("mchip_cap" + string(R.string.headerCardsListFor), pay.getSupportActionBar().getTitle());
        assertEquals(1, ((ViewGroup) pay.findViewById(R.id.recyclerCards)).getChildCount());
        openCard(pay);
        // In selection mode the action text is the card-action string, not start emulation.
        assertEquals(string(R.string.actionCardAction), text(pay, R.id.textViewAction));
        click(pay, R.id.textViewAction);
        // Request code 3 is the login for the selection action.
        login(pay, 3);
        waitFor(pay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        JsonBuilder result = new JsonBuilder(shadowOf(pay).getResultIntent().getStringExtra("result"));
        assertTrue(result.getString("pan").startsWith("5413"));
        // The call is the application's first transaction, hence ATC 0001.
        assertEquals("0001", result.getString("atc"));

        // Mode 9 is refused by the applet. The session key is set directly and the accept icon is
        // tapped, so no login is expected. The activity finishes cancelled and shows a dialog
        // whose message starts with the activation error text and includes the applet's message.
        ActivityWallet failing = start(ActivityWallet.class, selection("A0000004879999D64370", "mchip_cap", "{\"mode\":\"9\"}"));
        openCard(failing);
        wallet().setSessionKey(PIN);
        click(failing, R.id.imageViewAcceptAction);
        waitFor(() -> failing.isFinishing() && latestDialog() != null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failing).getResultCode());
        String message = message(latestDialog());
        assertTrue(message, message.startsWith(string(R.string.cardActivationError)) && message.contains("Mode not supported"));
    }
}
