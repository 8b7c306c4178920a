/*
 * Shows one stored card, looked up by the alias given to newInstance, with one of two actions. If
 * the host's actionName matches a registered applet, the screen runs that applet on the card with
 * the activity's aid and data, returns the output as its result and closes. Otherwise the NFC
 * control toggles a card connection on and off. Both actions need a wallet session; without one
 * they open the login activity with request code 3 or 2, and onActivityResult resumes them on
 * RESULT_OK. Card I/O runs on new threads, UI changes go through runOnUiThread, and the menu
 * deletes the card after confirmation.
 */
package team.sls.wallet.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import team.sls.tlv.Base64Encoder;
import team.sls.wallet.R;
import team.sls.wallet.WalletApp;
import team.sls.wallet.applet.CardApplet;
import team.sls.wallet.storage.CardDetails;
import team.sls.wallet.storage.CardInfo;
import team.sls.wallet.storage.WalletManager;

public class ShowCardFragment extends Fragment {

    private ActivityWallet activity;
    private WalletManager walletManager;
    private ImageView nfcIcon;
    private TextView actionText;
    /**
     * Summary record from getCard: label, names, package, extra text and the Base64 image in data.
     */
    private CardInfo cardRecord;
    /**
     * Full record from getRecord: alias, dates, colors, toolbar text and additional info.
     */
    private CardDetails cardDetails;
    private CardApplet emulatorSession;
    private ImageView acceptIcon;
    /**
     * Whether a connection is up for emulation; volatile because toggleEmulation writes it on a
     * worker thread while onPause clears it on the UI thread.
     */
    private volatile boolean emulating;

    public static ShowCardFragment newInstance(String cardTitle) {
        Bundle bundle = new Bundle();
        // onCreateView reads the alias back under this same key.
        bundle.putString("cardAlias", cardTitle);
        ShowCardFragment fragment = new ShowCardFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_show_card, container, false);
        activity = (ActivityWallet) getActivity();
        walletManager = WalletManager.getInstance();

        String cardAlias = getArguments().getString("cardAlias");
        cardRecord = walletManager.store.getCard(cardAlias);
        cardDetails = walletManager.store.getRecord(cardAlias);

        // emulatorSession is set only when actionName names a registered applet. Whether it is
        // null decides the mode in onResume() and whether activateCardWorker does anything.
        if(walletManager.applets.containsKey(activity.actionName)) {
            emulatorSession = walletManager.applets.get(activity.actionName);
        }


        CardView cardView = rootView.findViewById(R.id.cardViewCard);
        TextView appName = rootView.findViewById(R.id.textViewAppName);
        TextView userName = rootView.findViewById(R.id.textViewUserName);
        TextView issueDate = rootView.findViewById(R.id.textViewIssueDate);
        TextView expDate = rootView.findViewById(R.id.textViewExpDate);
        TextView additionalInfo = rootView.findViewById(R.id.textViewAdditionalInfo);
        ImageView appIcon = rootView.findViewById(R.id.imageViewAppIcon);
        ImageView cardImage = rootView.findViewById(R.id.imageViewCardImage);
        cardImage.setOnClickListener(this::onBackClicked);
        nfcIcon = rootView.findViewById(R.id.imageViewNFC);
        acceptIcon = rootView.findViewById(R.id.imageViewAcceptAction);
        actionText = rootView.findViewById(R.id.textViewAction);
        TextView asn = rootView.findViewById(R.id.textViewAsn);

        String cardData;
        // The extra text replaces the layout's default only when present and non-empty.
        if((cardData = cardRecord.extra) != null && !cardData.isEmpty()) {
            asn.setText(cardData);
        }
        String title = cardRecord.label;

        setHasOptionsMenu(true);
        cardData = cardRecord.data;
        if(cardData != null) {
            // The decoded Base64 data is drawn as the card picture, and the app icon is hidden so
            // only the picture shows.
            byte[] cardImageData = new Base64Encoder().decode(cardData).getBytes();
            appIcon.setVisibility(View.GONE);
            cardImage.setImageBitmap(BitmapFactory.decodeByteArray(cardImageData,
                    0, cardImageData.length));
        }
        try {
            PackageManager pm = activity.getPackageManager();
            // The icon is looked up even when a picture was set; if the card's package is no
            // longer installed, the icon is hidden and the title gets the deleted-app note.
            appIcon.setImageDrawable(pm.getApplicationInfo(cardRecord.packageName,
                    0).loadIcon(pm));
        } catch(PackageManager.NameNotFoundException ex ) {
            appIcon.setVisibility(View.GONE);
            title+= " " + activity.getString(R.string.cardAppDeleted);
        }
        // issueDate and expiryDate are taken as epoch milliseconds and shown as
        // day.month.two-digit-year in the default locale.
        issueDate.setText(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()
        ).format(new Date(cardDetails.issueDate)));

        expDate.setText(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()
        ).format(new Date(cardDetails.expiryDate)));

        appName.setText(title);
        userName.setText(cardRecord.cardName);
        additionalInfo.setText(cardDetails.additionalInfo);

        // Transition names need API 21; each combines a field with the alias, so views of
        // different cards get different names.
        if(Build.VERSION.SDK_INT >= 21) {
            cardView.setTransitionName(cardDetails.alias);
            appName.setTransitionName(cardRecord.label + cardDetails.alias);
            userName.setTransitionName(cardRecord.cardName + cardDetails.alias);
            asn.setTransitionName(cardRecord.extra + cardDetails.alias);
        }
        rootView.setBackgroundColor(cardDetails.backgroundColor);
        nfcIcon.setColorFilter(cardDetails.primaryColor, PorterDuff.Mode.SRC_IN);
        acceptIcon.setColorFilter(cardDetails.primaryColor, PorterDuff.Mode.SRC_IN);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result for request 0 leaves the screen. Requests 3 and 2 are the logins started
        // by activateCard and startEmulation, which rerun once the login returned OK.
        if(requestCode == 0) {
            if(resultCode != Activity.RESULT_OK) {
                activity.onBackPressed();
            }
        }
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == 3) {
                activateCard();
            }
            if (requestCode == 2) {
                startEmulation();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_show_card, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the delete item is handled; any other item returns false.
        super.onOptionsItemSelected(menuItem);
        switch(menuItem.getItemId()) {
            case R.id.menuDeleteCard:
                confirmDelete();
                return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the card was removed, for example by deleteCard, the views are left as they are.
        if(!walletManager.store.cardExists(cardDetails.alias)) {
            return;
        }
        // Applet mode: the NFC icon is hidden, and both the accept icon and the action text run
        // activateCard.
        if(emulatorSession != null) {
            activity.setHeaderWithColor(emulatorSession.getAppName(), true, cardDetails.primaryColor);
            nfcIcon.setVisibility(View.INVISIBLE);
            nfcIcon.setAlpha(1f);
            nfcIcon.setOnClickListener(null);
            actionText.setText(R.string.actionCardAction);
            actionText.setOnClickListener(this::onAcceptClicked);
            acceptIcon.setVisibility(View.VISIBLE);
            acceptIcon.setOnClickListener(this::onActivateClicked);
        }else {
            // Emulation mode: the faint NFC icon and the action text both call startEmulation;
            // resetting scale and alpha undoes the running-state look left from before a pause.
            activity.setHeaderWithColor(cardDetails.toolbar, true, cardDetails.primaryColor);
            nfcIcon.setVisibility(View.VISIBLE);
            nfcIcon.setAlpha(0.1f);
            nfcIcon.setScaleX(1f);
            nfcIcon.setScaleY(1f);
            nfcIcon.setOnClickListener(this::onEmulationButtonClicked);
            actionText.setText(R.string.actionStartEmulation);
            actionText.setOnClickListener(this::onStartButtonClicked);
            acceptIcon.setVisibility(View.INVISIBLE);
            acceptIcon.setOnClickListener(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops any connection and resets the flag, so the next toggleEmulation
        // connects again.
        walletManager.disconnect();
        emulating = false;
    }

    private void startEmulation() {
        // without a session the PIN has to be entered first
        if(!walletManager.hasSession()) {
            startActivityForResult(new Intent("team.sls.wallet.loginActivity"), 2);
        }else {
            // The connection is made off the UI thread in toggleEmulation.
            new Thread(this::toggleEmulation).start();
        }
    }

    private void onStartButtonClicked(View view) {
        startEmulation();
    }

    private void onEmulationButtonClicked(View view) {
        startEmulation();
    }

    private void onActivateClicked(View view) {
        activateCard();
    }

    private void onAcceptClicked(View view) {
        activateCard();
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.deletingCard))
                .setMessage(activity.getString(R.string.deletingCardQuestion))
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.deletingOk), this::onDeleteConfirmed)
                .setNegativeButton(activity.getString(R.string.deletingCancel),
                        ShowCardFragment::onDeleteCancelled)
                .create().show();
    }

    /**
     * Cancel just closes the dialog; the card is kept.
     */
    private static void onDeleteCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteCard();
    }

    private void deleteCard() {
        // Removes the card from storage, then pops the back stack and removes this fragment so the
        // previous screen shows again.
        walletManager.deleteCard(cardRecord.packageName, cardRecord.cardName);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.popBackStack();
        fragmentManager.beginTransaction().remove(this).commit();
        activity.showMessage(R.string.cardDeleted);
    }

    private void activateCard() {
        // without a session the PIN has to be entered first
        if(!walletManager.hasSession()) {
            startActivityForResult(new Intent("team.sls.wallet.loginActivity"), 3);
        }else {
            new Thread(this::activateCardWorker).start();
        }
    }

    private void activateCardWorker() {
        // Nothing runs in emulation mode, where no applet was matched.
        if(emulatorSession != null) {
            try {
                // Steps run in this order: connect, check status, run the applet with the
                // activity's aid and data, then check status again. Only when all of them pass is
                // the applet output stored in the result under result.
                walletManager.connectCard(cardRecord.packageName, cardRecord.cardName);
                walletManager.checkStatus();
                String result = walletManager.executeApplet(emulatorSession,
                        activity.aid, activity.data);
                walletManager.checkStatus();
                Intent intent = new Intent();
                intent.putExtra("result", result);
                activity.setResult(Activity.RESULT_OK, intent);
            } catch (Throwable th) {
                WalletApp.showErrorOnUiThread(activity, getString(R.string.cardActivationError)
                        + ": " + th.toString());
            }finally {
                // The activity closes on success and on failure alike; on failure no result is set
                // here.
                activity.finish();
            }
        }
    }

    /**
     * synchronized so two quick taps run one after the other, each seeing the flag the previous
     * one left.
     */
    private synchronized void toggleEmulation() {
        try {
            if (emulating) {
                walletManager.disconnect();
                activity.runOnUiThread(this::onEmulationStopped);
                // In both branches the flag changes only after the UI update is posted; if
                // disconnect, connectCard or checkStatus throws first, the catch leaves emulating
                // false.
                emulating = false;
            } else {
                walletManager.connectCard(cardRecord.packageName, cardRecord.cardName);
                walletManager.checkStatus();
                activity.runOnUiThread(this::onEmulationStarted);
                emulating = true;
            }
        } catch (Throwable t) {
            WalletApp.showErrorOnUiThread(activity, getString(R.string.cardActivationError)
                    + ": " + t.toString());
            emulating = false;
        }
    }

    private void onEmulationStarted() {
        // Running state: the icon grows to 1.2 times its size and turns fully opaque over 200 ms.
        nfcIcon.animate().scaleX(1.2f).scaleY(1.2f).alpha(1f).setDuration(200);
        actionText.setText(R.string.actionStopEmulation);
    }

    private void onEmulationStopped() {
        // Back to idle: normal size and alpha 0.1, matching what onResume sets.
        nfcIcon.animate().scaleX(1f).scaleY(1f).alpha(0.1f).setDuration(200);
        actionText.setText(R.string.actionStartEmulation);
    }

}
