package team.sls.wallet.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.a.h;
import android.support.v4.a.r;
import android.widget.Toast;

import team.sls.wallet.R;
import team.sls.wallet.WalletApp;
import team.sls.wallet.storage.WalletManager;

/**
 * Login screen. It checks the wallet session, then shows either the PIN change fragment or the PIN
 * verify fragment.
 */
public class ActivityLoginWallet extends android.support.v7.app.c {

	public WalletManager walletManager;
	private android.support.v7.app.a actionBar;
	boolean fromWallet;

	private void showToast(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
	}

	public void setHeader(String header, boolean showBackButton) {
		actionBar.a(header);
		actionBar.b(showBackButton);
		actionBar.a(showBackButton);
	}

	public void showMessage(int messageId) {
		runOnUiThread(() -> showToast(messageId));
	}

	void showFragment(h fragment) {
		r transaction = f().a();
		transaction.a(R.id.layoutFragment, fragment, null);
		transaction.b();
	}

	@Override
	public boolean h() {
		onBackPressed();
		return true;
	}

	/**
	 * Back always ends this screen with RESULT_CANCELED and an empty Intent, so a caller waiting
	 * for a result never reads it as success.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		walletManager = WalletManager.getInstance();
		fromWallet = getIntent().getBooleanExtra("isFromWallet", false);
		setContentView(R.layout.activity_login_wallet);
		actionBar = g();
		try {
			walletManager.checkSession();
		} catch (Throwable e) {
			WalletApp.showErrorOnUiThread(this, e.toString());
			return;
		}
		// A closed store always leads to PIN change, even without the "changePin" extra. Only an
		// open store with no such extra goes to PIN verify.
		showFragment(!walletManager.store.isOpen() || getIntent().getBooleanExtra(
				"changePin", false) ? new PinChangeFragment() : new PinVerifyFragment());
	}
}
