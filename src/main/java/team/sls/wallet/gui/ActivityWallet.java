/*
 * Hosts the wallet's card screens in one fragment slot and holds the state they share: the
 * selected card id and the aid, actionName and data taken from a launching intent. On creation it
 * checks that actionName names a known applet and that this applet lists the aid, finishing with
 * RESULT_CANCELED and a reason otherwise, then shows the card list. While resumed it makes
 * WalletHCE the preferred NFC card emulation service, and on pause it drops that preference and
 * clears the session key. If the store is not open on resume it starts ActivityLoginWallet and
 * finishes.
 */
package team.sls.wallet.gui;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import team.sls.wallet.R;
import team.sls.wallet.WalletHCE;
import team.sls.wallet.storage.WalletManager;

public class ActivityWallet extends AppCompatActivity {

	/**
	 * Set by CardsListFragment when a card is opened; onResume leaves the detail screen when this
	 * card no longer exists in the store.
	 */
	String selectedCardId;

	private ActionBar actionBar;

	private WalletManager walletManager;
	private InputMethodManager inputMethodManager;

	private CardEmulation cardEmulation;
	private NfcAdapter nfcAdapter;

	/**
	 * Filled only when the launching intent carries both aid and actionName, and data may still be
	 * null then; a null actionName is what the card list reads as ordinary wallet use when
	 * choosing its header, menu and new-card button.
	 */
	String aid, actionName, data;

	private void showToast(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
	}

	public void setHeader(String header, boolean showBackButton) {
		actionBar.setTitle(header);
		actionBar.setDisplayHomeAsUpEnabled(showBackButton);
		actionBar.setHomeButtonEnabled(showBackButton);
		// Resets the bar color that setHeaderWithColor may have changed, so each screen calling
		// setHeader gets the primary color again.
		actionBar.setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
	}

	public void setHeaderWithColor(String header, boolean showBackButton, int color) {
		actionBar.setTitle(header);
		actionBar.setDisplayHomeAsUpEnabled(showBackButton);
		actionBar.setHomeButtonEnabled(showBackButton);
		actionBar.setBackgroundDrawable(new ColorDrawable(color));
	}

	public void showMessage(int messageId) {
		runOnUiThread(() -> showToast(messageId));
	}

	void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The card list is the root screen and is never put on the back stack, so popping the
		// stack always ends at the list.
		if (!(fragment instanceof CardsListFragment)) {
			transaction.addToBackStack(fragment.getClass().getName());
		}
		// fragment open transition
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.replace(R.id.layoutFragment, fragment, null);
		transaction.commit();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	public void hideKeyBoard(View view) {
		view.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void showKeyboard(View view) {
		view.requestFocus();
		inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public boolean isNfcEnabled() {
		// False when the device has no NFC adapter, since getDefaultAdapter then returned null.
		return nfcAdapter != null && nfcAdapter.isEnabled();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child activity ends this one only while the store is still closed.
		if (resultCode == RESULT_CANCELED && !walletManager.store.isOpen()) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Each back press, including one that only pops a fragment, clears the session key, so the
		// next screen needing a session has to ask for it again.
		walletManager.setSessionKey(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_wallet);
		actionBar = getSupportActionBar();
		walletManager = WalletManager.getInstance();
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		try {
			// If getInstance throws, cardEmulation stays null and the null checks in onPause and
			// onResume skip the preferred-service calls.
			cardEmulation = CardEmulation.getInstance(nfcAdapter);
		} catch (Throwable e) {
		}
		Intent intent = getIntent();
		// Without both extras the activity runs as a plain wallet and the three fields stay null.
		if (intent != null && intent.hasExtra("aid") && intent.hasExtra("actionName")) {
			aid = intent.getStringExtra("aid");
			actionName = intent.getStringExtra("actionName");
			data = intent.getStringExtra("data");
			// Example: an actionName missing from applets finishes with RESULT_CANCELED and the
			// result extra "Unsupported action name", before the card list is ever shown.
			if (!walletManager.applets.containsKey(actionName)) {
				Intent result = new Intent();
				result.putExtra("result", "Unsupported action name");
				setResult(RESULT_CANCELED, result);
				finish();
				return;
			}
			if (!walletManager.applets.get(actionName).getAids().contains(aid)) {
				Intent result = new Intent();
				result.putExtra("result", "Unsupported action AID");
				setResult(RESULT_CANCELED, result);
				finish();
				return;
			}
		}
		showFragment(new CardsListFragment());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// setPreferredService and unsetPreferredService exist only from API 21, hence the version
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cardEmulation != null) {
			cardEmulation.unsetPreferredService(this);
		}
		// Leaving the screen clears the session key, so a resumed wallet needs a fresh session.
		walletManager.setSessionKey(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cardEmulation != null) {
			ComponentName componentName = new ComponentName(this, WalletHCE.class);
			cardEmulation.setPreferredService(this, componentName);
		}
		// The opened card may have been deleted while away; backing out pops the screen that
		// showed it.
		if (selectedCardId != null && !walletManager.store.cardExists(selectedCardId)) {
			onBackPressed();
		}
		// Runs after the card check, so a closed store always ends here by opening the login
		// screen flagged isFromWallet and finishing.
		if (!walletManager.store.isOpen()) {
			Intent intent = new Intent(this, ActivityLoginWallet.class);
			intent.putExtra("isFromWallet", true);
			startActivity(intent);
			finish();
		}
	}
}
