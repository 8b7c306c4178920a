/*
 * Exercises the PIN screen (ActivityLoginWallet) in Robolectric through the helpers of ScreenTest,
 * in four flows: setting the first PIN, the digit pad with its dot indicators, the countdown of
 * wrong PINs that ends in wiping the cards, and a PIN change started from the card list. All tests
 * act on the one WalletManager instance and its CardStore, so each test first puts the store in
 * the state it needs. The pad flow needs no confirm button, because the fourth digit submits. The
 * form flows submit with buttonSetPin and some of them wait for the screen to finish.
 */
package team.sls.wallet.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import team.sls.perso.script.CardEngineTest;
import team.sls.perso.script.PersoScripts;
import team.sls.securechannel.SecureChannelHandler;
import team.sls.wallet.R;

public class PinTest extends ScreenTest {

    /**
     * Indexed by the digit's value, so DIGITS[d] must be the button for d and the order 0 to 9
     * must hold.
     */
    private static final int[] DIGITS = {R.id.buttonPin0, R.id.buttonPin1, R.id.buttonPin2, R.id.buttonPin3,
            R.id.buttonPin4, R.id.buttonPin5, R.id.buttonPin6, R.id.buttonPin7, R.id.buttonPin8, R.id.buttonPin9};

    private static void enter(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' maps '7' to 7, and a character other than a digit gives an index outside
            // 0..9 and throws.
            click(activity, DIGITS[digit - '0']);
        }
    }

    /**
     * Sets the store up under the PIN, as issued() does when the store is closed, then opens the
     * session and makes a card "demo" under this package.
     */
    private String cardWithPin(String pin) {
        store().checkCard(pin, null);
        wallet().setSessionKey(pin);
        wallet().createCard(app.getPackageName(), "demo");
        // Card ids take the form package@login, the same form issued() returns.
        return app.getPackageName() + "@demo";
    }

    @Test
    public void firstStartSetsThePin() throws Exception {
        // With no PIN set yet, the list screen finishes itself and starts the login, marking that
        // it came from the wallet.
        ActivityWallet first = start(ActivityWallet.class, null);
        Intent login = nextStarted();
        assertTrue(first.isFinishing());
        assertTrue(login.getBooleanExtra("isFromWallet", false));

        ActivityLoginWallet pin = start(ActivityLoginWallet.class, login);
        assertEquals(string(R.string.headerSetPin), pin.getSupportActionBar().getTitle());
        assertEquals(View.GONE, pin.findViewById(R.id.editTextOldPin).getVisibility());
        // "123" is one digit short, so the size check fires before the match check and flags the
        // new-PIN field.
        type(pin, R.id.editTextNewPin, "123");
        type(pin, R.id.editTextRepeatPin, "123");
        click(pin, R.id.buttonSetPin);
        assertEquals(string(R.string.newPinWrongSize), error(pin, R.id.editTextNewPin));
        type(pin, R.id.editTextNewPin, "1234");
        type(pin, R.id.editTextRepeatPin, "4321");
        // A mismatch flags the repeat field and empties it, while the store stays closed.
        click(pin, R.id.buttonSetPin);
        assertEquals(string(R.string.newPinNotMatching), error(pin, R.id.editTextRepeatPin));
        assertEquals("", text(pin, R.id.editTextRepeatPin));
        assertFalse(store().isOpen());

        // the fields keep four digits, the PIN that the pad enters
        type(pin, R.id.editTextNewPin, "12345");
        type(pin, R.id.editTextRepeatPin, "12345");
        click(pin, R.id.buttonSetPin);
        // Finishing follows work that the single idle of click() does not cover, so the test polls
        // through waitFor.
        waitFor(pin::isFinishing);
        assertTrue(store().hasRecord("1234"));
        ActivityWallet list = start(ActivityWallet.class, nextStarted());
        // After the record is written, the list starts with the intent it was handed and launches
        // no further login.
        assertNull(nextStarted());
        assertEquals(string(R.string.headerCardsList), list.getSupportActionBar().getTitle());
    }

    @Test
    public void pinPadFillsDotsAndTheRightPinOpensTheSession() {
        store().checkCard("1234", null);
        ActivityLoginWallet pin = start(ActivityLoginWallet.class, new Intent());
        // A fresh store allows 10 attempts.
        assertEquals(String.format(string(R.string.pinAttemptsLeft), 10), text(pin, R.id.textViewAttempts));
        enter(pin, "12");
        assertEquals(R.drawable.filled_circle, image(pin, R.id.imageViewCircle2));
        assertEquals(R.drawable.empty_circle, image(pin, R.id.imageViewCircle3));
        // Backspace removes only the last dot (circle 2), so circle 1 stays filled, while Clear
        // then empties them all.
        click(pin, R.id.buttonBackspace);
        assertEquals(R.drawable.empty_circle, image(pin, R.id.imageViewCircle2));
        assertEquals(R.drawable.filled_circle, image(pin, R.id.imageViewCircle1));
        click(pin, R.id.buttonClear);
        assertEquals(R.drawable.empty_circle, image(pin, R.id.imageViewCircle1));
        assertFalse(wallet().hasSession());

        // The fourth digit submits by itself; the right PIN opens the session and ends the screen
        // with RESULT_OK.
        enter(pin, "1234");
        assertTrue(wallet().hasSession());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(pin.isFinishing());
    }

    @Test
    public void wrongPinCountsDownAndAtNoneLeftWipesTheCards() {
        String card = cardWithPin("1234");
        ActivityLoginWallet pin = start(ActivityLoginWallet.class, new Intent());
        // Each wrong "1111" lowers the counter from 10 to 9 down to 1, shows a toast and empties
        // the dots for the next try.
        for (int left = 9; left > 0; left--) {
            enter(pin, "1111");
            assertEquals(String.format(string(R.string.pinAttemptsLeft), left), text(pin, R.id.textViewAttempts));
            assertEquals(string(R.string.wrongPin), ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.empty_circle, image(pin, R.id.imageViewCircle4));
        }
        // After nine misses, with one attempt left, the card is still there.
        assertTrue(store().cardExists(card));
        enter(pin, "1111");
        assertEquals(string(R.string.wrongPinAllCardsDeleted), ShadowToast.getTextOfLatestToast());
        assertFalse(store().isOpen());
        assertFalse(store().cardExists(card));
        // The tenth miss closes the store and deletes the card, and the screen stays open and now
        // holds the new-PIN form.
        assertNotNull(pin.findViewById(R.id.editTextNewPin));
        assertFalse(pin.isFinishing());
    }

    @Test
    public void pinChangeFromTheListKeepsTheCards() throws Exception {
        String card = cardWithPin("1234");
        // The card is personalised and synced under 1234, so the test can later check that its
        // active AIDs outlive the change.
        SecureChannelHandler personalised = CardEngineTest.personalised(
                PersoScripts.card("A0000004870300", "A000000487030008", null));
        store().syncCard(personalised, card, "1234");

        ActivityWallet list = start(ActivityWallet.class, null);
        shadowOf(list).clickMenuItem(R.id.menuChangePin);
        Intent change = nextStarted();
        // The menu item starts the login with the changePin extra, which shows the old-PIN field
        // under the change header.
        assertTrue(change.getBooleanExtra("changePin", false));
        ActivityLoginWallet pin = start(ActivityLoginWallet.class, change);
        assertEquals(string(R.string.headerChangePin), pin.getSupportActionBar().getTitle());
        type(pin, R.id.editTextOldPin, "9999");
        type(pin, R.id.editTextNewPin, "5678");
        type(pin, R.id.editTextRepeatPin, "5678");
        click(pin, R.id.buttonSetPin);
        assertEquals(string(R.string.wrongOldPin), error(pin, R.id.editTextOldPin));

        // Only the old PIN is retyped, because the new and repeat fields still hold 5678 from the
        // first try.
        type(pin, R.id.editTextOldPin, "1234");
        click(pin, R.id.buttonSetPin);
        waitFor(pin::isFinishing);
        assertTrue(store().hasRecord("5678"));
        // The store now opens the card only with 5678 and still gives the same applications.
        assertEquals(personalised.getActiveAids(), store().openCard(card, "5678").getActiveAids());

        // the old PIN is asked for even when none is given; a change that fails keeps the cards
        assertFalse(store().checkCard("4321", ""));
        assertThrows(Throwable.class, () -> store().checkCard(null, "5678"));
        assertTrue(store().hasRecord("5678"));
        assertEquals(personalised.getActiveAids(), store().openCard(card, "5678").getActiveAids());
    }
}
