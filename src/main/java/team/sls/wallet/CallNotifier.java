/*
 * Writes an info line to the Android log, tagged with the package name, for each onCall, adding
 * the current card key after ": " when card info is set.
 */
package team.sls.wallet;

import android.content.Context;
import android.util.Log;

import team.sls.wallet.storage.CallListener;
import team.sls.wallet.storage.WalletManager;

/**
 * This class notes APDU processing in the system log.
 */

class CallNotifier implements CallListener {

	private Context context;
	private WalletManager cardManager;

	CallNotifier(Context context, WalletManager cardManager) {
		this.context = context;
		this.cardManager = cardManager;
	}

	// implements CallListener

	@Override
	public void onCall() {
		// If cardInfo is null, only the resource text is logged.
		Log.i(context.getPackageName(), context.getString(R.string.nfcApduExchange)
				+ (cardManager.cardInfo != null ? ": " + cardManager.cardInfo.key : ""));
	}
}
