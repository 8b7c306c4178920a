/*
 * Shows a short toast on each APDU call, styled from the current card record. onCall posts
 * showToast through a Handler. The Toast and its inflated layout are created once and reused, and
 * the toast is shown only when its view is not already on screen, so rapid calls do not stack
 * toasts. Without a card record, it uses the default background, no tint and the default exchange
 * text.
 */
package team.sls.wallet;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import team.sls.wallet.storage.CallListener;
import team.sls.wallet.storage.WalletManager;

/**
 * This class shows toast notifications on APDU processing. 
 */

class ToastNotifier implements CallListener {
	
	private Context context;
	private WalletManager cardManager;
	private Toast toast;
	
    ToastNotifier(Context context, WalletManager cardManager) {
		this.context = context;
		this.cardManager = cardManager;
	}
	
	private void showToast() {
		if (toast == null) {
			toast = new Toast(context);
			// The y offset of 128 pixels raises the toast above the bottom edge.
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 128);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(LayoutInflater.from(context).inflate(R.layout.layout_toast, null));
		}
		View view = toast.getView();
		TextView text = view.findViewById(R.id.textViewToast);
		ImageView image = view.findViewById(R.id.imageViewToast);
		View layout = view.findViewById(R.id.layoutToast);
		// Restyling happens only while the toast is hidden, so a visible toast keeps its current
		// colors and text.
		if (!view.isShown()) {
			if (cardManager.cardRecord != null) {
				layout.setBackgroundColor(cardManager.cardRecord.backgroundColor);
				image.setColorFilter(cardManager.cardRecord.primaryColor, PorterDuff.Mode.SRC_IN);
				text.setText(cardManager.cardRecord.toastText);
			} else {
				layout.setBackgroundColor(context.getResources().getColor(R.color.BACKGROUND_DEFAULT));
				image.setColorFilter(null);
				text.setText(R.string.nfcApduExchange);
			}
	        toast.show();
		}
	}

	// implements CallListener
	
	@Override
	public void onCall() {
		// A no-argument Handler binds to the calling thread's Looper, so onCall must run on a
		// thread that has one.
		new Handler().post(() -> {showToast();});
	}
}
