/*
 * Hosts the PIN screens: on creation it checks the wallet session and then places either the PIN
 * change screen or the PIN verify screen in a single fragment slot. Fragments call setHeader and
 * showMessage on it, and showMessage may be called from any thread since it posts the toast to the
 * UI thread. Leaving by back or by the up arrow finishes with RESULT_CANCELED.
 */
package team.sls.wallet.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import team.sls.wallet.R;
import team.sls.wallet.WalletApp;
import team.sls.wallet.storage.WalletManager;

public class ActivityLoginWallet extends AppCompatActivity {

	public WalletManager walletManager;
	private ActionBar actionBar;
	/**
	 * Read from the isFromWallet extra, defaulting to false when the extra is missing.
	 */
	boolean fromWallet;

	private void showToast(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
	}

	public void setHeader(String header, boolean showBackButton) {
		actionBar.setTitle(header);
		actionBar.setDisplayHomeAsUpEnabled(showBackButton);
		actionBar.setHomeButtonEnabled(showBackButton);
	}

	public void showMessage(int messageId) {
		runOnUiThread(() -> showToast(messageId));
	}

	void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Replaces whatever occupies the slot without adding a back stack entry.
		transaction.replace(R.id.layoutFragment, fragment, null);
		transaction.commit();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		// An empty result intent is still set, so a caller using startActivityForResult gets
		// RESULT_CANCELED with a non-null intent.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		walletManager = WalletManager.getInstance();
		fromWallet = getIntent().getBooleanExtra("isFromWallet", false);
		setContentView(R.layout.activity_login_wallet);
		actionBar = getSupportActionBar();
		try {
			walletManager.checkSession();
		} catch (Throwable e) {
			WalletApp.showErrorOnUiThread(this, e.toString());
			return;
		}
		// A store that is not open, or a true changePin extra, selects PIN change; only an open
		// store without changePin selects PIN verify. Example: closed store with changePin false
		// still gives PinChangeFragment.
		showFragment(!walletManager.store.isOpen() || getIntent().getBooleanExtra(
				"changePin", false) ? new PinChangeFragment() : new PinVerifyFragment());
	}
}
