/*
 * Exercises the card list and the card details of ActivityWallet. Rows are read through the
 * RecyclerView's view holders after scrolling to them. Drags are replayed through the
 * ItemTouchHelper callback, reached by reflection. Cards come from issued(), from the new-card
 * form, or from a package that is installed and then removed. Tests start fresh activities with
 * start() to check that an order or a deletion was stored, not only shown. The details are reached
 * by clicking a row and left with onBackPressed.
 */
package team.sls.wallet.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import team.sls.wallet.R;
import team.sls.wallet.storage.CardDetails;

public class CardsTest extends ScreenTest {

    /** The row of the card at the position, scrolled to; null past the last card. */
    private static View row(ActivityWallet list, int position) {
        // Scrolling first gets the row bound, since findViewHolderForAdapterPosition only finds
        // holders that are laid out. Past the last card nothing is bound, and the null ends the
        // loop in names().
        RecyclerView cards = list.findViewById(R.id.recyclerCards);
        cards.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = cards.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Overloads the activity-based text helper for a row's own view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String names(ActivityWallet list) {
        // Joins the user names of rows from position 0 until row() returns null, separated by
        // single spaces. Each row is fetched twice, once for the check and once for its text.
        String names = "";
        for (int i = 0; row(list, i) != null; i++) {
            names += " " + text(row(list, i), R.id.textViewUserName);
        }
        return names.trim();
    }

    /**
     * A user's drag of the card at from to position to, reported one position at a time, as the
     * drag helper does.
     */
    private static void drag(ActivityWallet list, int from, int to) {
        RecyclerView cards = list.findViewById(R.id.recyclerCards);
        // The drag helper is the list's first item decoration. Its private mCallback is read by
        // reflection, so the drag is driven without touch events.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(cards.getItemDecorationAt(0), "mCallback");
        while (from != to) {
            // Moves one step toward the target position. For example, 2 to 1 is a single UP step,
            // and 0 to 2 is the steps 0 to 1 and then 1 to 2.
            int next = from < to ? from + 1 : from - 1;
            // both rows on the screen, as under a finger
            row(list, from);
            row(list, next);
            RecyclerView.ViewHolder dragged = cards.findViewHolderForAdapterPosition(from);
            RecyclerView.ViewHolder target = cards.findViewHolderForAdapterPosition(next);
            // The direction must be among the row's drag directions before the move is reported.
            int direction = from < to ? ItemTouchHelper.DOWN : ItemTouchHelper.UP;
            // the directions of a drag are the third byte of the flags
            assertTrue((callback.getMovementFlags(cards, dragged) >> 16 & direction) != 0);
            // onMove must accept the swap. onMoved then reports it with the target row's left and
            // top. Idling lets the list settle before the next step.
            assertTrue(callback.onMove(cards, dragged, target));
            callback.onMoved(cards, dragged, from, target, next, target.itemView.getLeft(), target.itemView.getTop());
            idle();
            from = next;
        }
    }

    /** A card of the app "Demo bank", then uninstalled. */
    private void cardOfAGoneApp() {
        // A package that carries only a label gets a card. The package is then removed, so the
        // card outlives its app.
        PackageInfo other = new PackageInfo();
        other.packageName = "team.sls.demo";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.nonLocalizedLabel = "Demo bank";
        shadowOf(app.getPackageManager()).installPackage(other);
        wallet().createCard(other.packageName, "bank");
        shadowOf(app.getPackageManager()).removePackage(other.packageName);
    }

    /** A card issued through the new-card form by the issuer stand-in, with a 3x2 PNG as its image. */
    private void imageCard() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 3-pixel width is what imageWidth() later expects in the row and in the details.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(Path.of(CARD_IMAGE), png.toByteArray());
        // With the issuer's CA stored under the alias sls, issuing through the form succeeds, as
        // IssuingTest shows for that alias.
        wallet().keyStore.setCertificateEntry("sls", issuer().ca);
        ActivityWallet list = start(ActivityWallet.class, null);
        openForm(list);
        fillForm(list, "image", "secret");
        // Issuing finishes asynchronously; the list title returns once it is done.
        waitFor(() -> string(R.string.headerCardsList).equals(list.getSupportActionBar().getTitle().toString()));
    }

    private static void click(View view) {
        // Idling after the click lets the details or list appear before any assertion.
        view.performClick();
        idle();
    }

    private static int imageWidth(View view) {
        // Casts to BitmapDrawable, so it only fits rows and screens that show an image card.
        return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.imageViewCardImage)).getDrawable())
                .getBitmap().getWidth();
    }

    @Test
    public void listShowsTheHintThenTheIssuedCard() throws Exception {
        // With an empty store, the list shows the hint and the add button and hides the card list.
        store().checkCard(PIN, null);
        ActivityWallet list = start(ActivityWallet.class, null);
        assertEquals(string(R.string.headerCardsList), list.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, list.findViewById(R.id.fabNewCard).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.textViewHint).getVisibility());
        assertEquals(string(R.string.createCardHint), text(list, R.id.textViewHint));
        assertEquals(View.GONE, list.findViewById(R.id.recyclerCards).getVisibility());

        String key = issued("alice");
        // A new activity reads the list from the store again.
        list = start(ActivityWallet.class, null);
        assertEquals(View.GONE, list.findViewById(R.id.textViewHint).getVisibility());
        assertEquals("SLS Wallet", text(row(list, 0), R.id.textViewAppName));
        assertEquals("alice", text(row(list, 0), R.id.textViewUserName));
        // The row's number text is the card's stored extra field.
        assertEquals(store().getCard(key).extra, text(row(list, 0), R.id.textViewAsn));
    }

    @Test
    public void draggingACardMovesItAndItsStoredOrder() throws Exception {
        // Cards are listed in issuing order, so the names read in the same order as they are
        // issued here.
        issued("demo");
        issued("alice");
        issued("bob");
        ActivityWallet list = start(ActivityWallet.class, null);
        assertEquals("demo alice bob", names(list));
        // the first card is not dragged: its stored order follows the screen too
        drag(list, 2, 1);
        assertEquals("demo bob alice", names(list));

        // A fresh activity shows the stored order. The first card is then dragged to the end in
        // two steps.
        list = start(ActivityWallet.class, null);
        assertEquals("demo bob alice", names(list));
        drag(list, 0, 2);
        assertEquals("bob alice demo", names(list));
        assertEquals("bob alice demo", names(start(ActivityWallet.class, null)));
    }

    @Test
    public void aTapOnACardShowsItsDetails() throws Exception {
        String key = issued("alice");
        ActivityWallet list = start(ActivityWallet.class, null);
        click(row(list, 0));
        CardDetails record = store().getRecord(key);
        // Dates are shown as dd.MM.yy in the default locale.
        SimpleDateFormat date = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        assertEquals("Demo card alice", list.getSupportActionBar().getTitle());
        assertEquals("SLS Wallet", text(list, R.id.textViewAppName));
        assertEquals("alice", text(list, R.id.textViewUserName));
        assertEquals(store().getCard(key).extra, text(list, R.id.textViewAsn));
        assertEquals(date.format(new Date(record.issueDate)), text(list, R.id.textViewIssueDate));
        assertEquals(date.format(new Date(record.expiryDate)), text(list, R.id.textViewExpDate));
        assertEquals("Demo account of alice", text(list, R.id.textViewAdditionalInfo));
        View screen = (View) list.findViewById(R.id.textViewIssueDate).getParent();
        // The details use fixed colours: 0xFFE0F2F1 behind the fields, and 0xFF00695C applied to
        // the NFC icon with SRC_IN.
        assertEquals(0xFFE0F2F1, ((ColorDrawable) screen.getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(0xFF00695C, PorterDuff.Mode.SRC_IN),
                ((ImageView) list.findViewById(R.id.imageViewNFC)).getColorFilter());
    }

    @Test
    public void imageCardsAndCardsOfGoneAppsInTheListAndTheirDetails() throws Exception {
        store().checkCard(PIN, null);
        imageCard();
        wallet().setSessionKey(PIN);
        cardOfAGoneApp();
        ActivityWallet list = start(ActivityWallet.class, null);
        // An image card's row has no app-name view at all and shows the 3-pixel-wide image.
        assertNull(row(list, 0).findViewById(R.id.textViewAppName));
        assertEquals(3, imageWidth(row(list, 0)));
        // A card whose app is gone shows the stored label followed by the deleted mark, and no app
        // icon.
        String marked = "Demo bank " + string(R.string.cardAppDeleted);
        assertEquals(marked, text(row(list, 1), R.id.textViewAppName));
        assertEquals("bank", text(row(list, 1), R.id.textViewUserName));
        assertNull(((ImageView) row(list, 1).findViewById(R.id.imageViewAppIcon)).getDrawable());
        // a row of an issued card, taken again for the gone app's card, loses the number
        issued("alice");
        list = start(ActivityWallet.class, null);
        RecyclerView.Adapter adapter = ((RecyclerView) list.findViewById(R.id.recyclerCards)).getAdapter();
        // A holder of view type 1 is created with a null parent and bound by hand. It is bound
        // first to position 2, the card issued last, and then to position 1.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder((ViewGroup) null, 1);
        adapter.onBindViewHolder(holder, 2);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("", text(holder.itemView, R.id.textViewAsn));

        click(row(list, 0));
        // The details of the image card show the same image and hide the app icon.
        assertEquals(3, imageWidth(list.getWindow().getDecorView()));
        assertEquals(View.GONE, list.findViewById(R.id.imageViewAppIcon).getVisibility());
        list.onBackPressed();
        idle();
        click(row(list, 1));
        assertEquals(marked, text(list, R.id.textViewAppName));
        assertEquals("bank", text(list, R.id.textViewUserName));
        assertEquals(View.GONE, list.findViewById(R.id.imageViewAppIcon).getVisibility());
    }

    private static AlertDialog askToDelete(ActivityWallet details) {
        // The delete item sits in the details menu; the dialog checked is the latest one recorded.
        shadowOf(details).clickMenuItem(R.id.menuDeleteCard);
        idle();
        return latestDialog();
    }

    @Test
    public void deleteFromTheDetailsMenuAsksFirst() throws Exception {
        String key = issued("alice");
        issued("bob");
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<ActivityWallet> screen = Robolectric.buildActivity(ActivityWallet.class).setup();
        ActivityWallet list = screen.get();
        idle();
        click(row(list, 0));
        AlertDialog dialog = askToDelete(list);
        assertEquals(string(R.string.deletingCardQuestion), message(dialog));
        assertEquals(string(R.string.deletingCard), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The negative button keeps the card and stays on its details.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(store().cardExists(key));
        assertEquals("Demo card alice", list.getSupportActionBar().getTitle());

        dialog = askToDelete(list);
        // The positive button deletes the card, shows a toast and returns to the list, where only
        // the second card is left.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(store().cardExists(key));
        assertEquals(string(R.string.cardDeleted), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.headerCardsList), list.getSupportActionBar().getTitle());
        assertEquals("bob", names(list));

        // bob deleted elsewhere while its details are away: back to the list on return
        click(row(list, 0));
        screen.pause();
        wallet().deleteCard(app.getPackageName(), "bob");
        screen.resume();
        // After resume the details give way to the list, and the hint shows because no card is
        // left.
        idle();
        assertEquals(string(R.string.headerCardsList), list.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, list.findViewById(R.id.textViewHint).getVisibility());
    }
}
