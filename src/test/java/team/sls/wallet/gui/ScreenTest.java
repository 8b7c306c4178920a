/*
 * Base class for Robolectric tests that drive the app's screens as a user would. It starts
 * activities, runs what is posted to the main looper, types and clicks, and reads text, errors,
 * drawables and dialogs. Its helpers reach the WalletManager singleton and its CardStore, so state
 * set in one call stays visible to the next. A static IssuerServer is started on first use and
 * stopped after each test class. issued() runs the whole issuing chain against that server, and
 * openForm() stands in for the login with a preset session key.
 */
package team.sls.wallet.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import team.sls.client.CardClient;
import team.sls.log.NullLogger;
import team.sls.stubs.IssuerServer;
import team.sls.wallet.R;
import team.sls.wallet.storage.CardStore;
import team.sls.wallet.storage.WalletManager;

/**
 * Screens of the app in Robolectric, driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    /**
     * The PIN that issued() sets up and that openForm() uses as the session key.
     */
    protected static final String PIN = "1234";
    /** The image of the login "image" at the issuer stand-in, made by the test that issues it. */
    protected static final String CARD_IMAGE = "target/card-image.png";
    /**
     * Shared by all tests of a class: it is made on the first issuer() call and cleared after the
     * class, so the next class starts its own.
     */
    private static IssuerServer issuer;

    protected final Application app = RuntimeEnvironment.getApplication();

    /** The issuer stand-in at wallet-demo.example (this machine, by the hosts file of the tests). */
    protected static IssuerServer issuer() throws Exception {
        if (issuer == null) {
            // Listens on port 443 with four accounts, and only "image" is given an image file,
            // CARD_IMAGE.
            issuer = new IssuerServer(443, "demo:secret", "alice:secret", "bob:secret", "image:secret:" + CARD_IMAGE);
        }
        return issuer;
    }

    @AfterClass
    public static void stopIssuer() {
        if (issuer != null) {
            issuer.stop();
            // Reset to null so that a later issuer() call makes a new server, not one that has
            // been stopped.
            issuer = null;
        }
    }

    /**
     * A card of this app for the login, issued as NewCardFragment issues it, behind the trust
     * anchor: the stand-in's CA is put where the wallet reads it.
     */
    protected String issued(String login) throws Exception {
        // Sets the store up with PIN only when it is closed, so a store already open is used as it
        // stands.
        if (!store().isOpen()) {
            store().checkCard(PIN, null);
        }
        wallet().setSessionKey(PIN);
        // The CA entry must be in the keystore before CardClient is built with that keystore, so
        // the TLS connection to the server checks out.
        wallet().keyStore.setCertificateEntry("sls", issuer().ca);
        String packageName = app.getPackageName();
        wallet().createCard(packageName, login);
        // The server steps run in a set order: sign in, get a ticket, connect the card, activate
        // it with the ticket, then check the status.
        CardClient client = new CardClient(IssuerServer.URL, new NullLogger(), wallet().keyStore);
        client.authenticate(login, "secret");
        String ticket = client.getTicket().toString();
        wallet().connectCard(packageName, login);
        wallet().activateCard(packageName, ticket);
        wallet().checkStatus();
        return packageName + "@" + login;
    }

    /** The + button; without a session the login is asked first and answered with the PIN. */
    protected void openForm(ActivityWallet list) {
        // The + button starts the login action. The test does not run that screen: it sets the
        // session key and returns RESULT_OK to the list itself, and idle lets the list act on the
        // result.
        click(list, R.id.fabNewCard);
        Intent login = nextStarted();
        assertEquals("team.sls.wallet.loginActivity", login.getAction());
        wallet().setSessionKey(PIN);
        shadowOf(list).receiveResult(login, Activity.RESULT_OK, new Intent());
        idle();
    }

    protected static void fillForm(Activity activity, String login, String password) {
        type(activity, R.id.editTextLogin, login);
        type(activity, R.id.editTextPassword, password);
        click(activity, R.id.buttonIssueCard);
    }

    protected static WalletManager wallet() {
        return WalletManager.getInstance();
    }

    protected static CardStore store() {
        return wallet().store;
    }

    protected String string(int id) {
        return app.getString(id);
    }

    protected static void idle() {
        // Runs all tasks posted to the main looper. start() and click() call it, so posted UI work
        // is done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views can be found
        // at once.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected Intent nextStarted() {
        // Takes the intent off the queue of started activities, giving null when none is left, so
        // each intent is seen once.
        return shadowOf(app).getNextStartedActivity();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks the views in the given order and idles after each one.
     */
    protected static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            idle();
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }

    protected static int image(Activity activity, int id) {
        // Gives the resource id the drawable was made from, to compare with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The alert dialog shown last. */
    protected static AlertDialog latestDialog() {
        AlertDialog latest = null;
        // Dialogs come in the order they were shown, so the last AlertDialog wins, and null means
        // none was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                latest = (AlertDialog) dialog;
            }
        }
        return latest;
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for the work of a worker thread, running what it posts to the screen. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s, idling each time so results posted from the
        // worker run. The final assert fails the test on a timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
