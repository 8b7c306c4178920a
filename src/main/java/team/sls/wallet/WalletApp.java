/*
 * Sets up the application. Vector drawables from resources are enabled when the class loads.
 * onCreate builds the WalletManager, hands it call and toast listeners and the default card record
 * factory, then registers four applets. A helper shows a non-cancelable error dialog on an
 * activity's UI thread.
 */
package team.sls.wallet;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.app.AlertDialog;

import team.sls.wallet.applet.DigrassDemoApplet;
import team.sls.wallet.applet.McHipCapApplet;
import team.sls.wallet.applet.NspcMdpApplet;
import team.sls.wallet.applet.ReadUserTagsApplet;
import team.sls.wallet.storage.WalletManager;

public class WalletApp extends Application {

	static {
	    // The static block runs once, when the class loads, before any instance or activity
	    // exists.
	    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}
	
	private static void cancelDialog(DialogInterface dialogInterface, int which) {
		dialogInterface.cancel();
	}
	
	private static void showErrorDialog(Activity activity, String message) {
		new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.error))
			.setMessage(message)
			.setCancelable(false)
			.setNegativeButton(activity.getString(android.R.string.ok), WalletApp::cancelDialog)
			.create()
			.show();
	}
	
	public static void showErrorOnUiThread(Activity activity, String message) {
		// Dialogs must be shown on the UI thread, and runOnUiThread lets worker threads call this.
		activity.runOnUiThread(() -> {showErrorDialog(activity, message);});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Init WalletManager
		WalletManager walletManager = new WalletManager(this);
		walletManager.setCallListener(new CallNotifier(this, walletManager));
		walletManager.setCallListener(new ToastNotifier(this, walletManager));
		walletManager.setRecordFactory(new DefaultCardInfoFactory(this));
		
		// registering applets
		walletManager.registerApplet(new ReadUserTagsApplet());
		walletManager.registerApplet(new McHipCapApplet());
		walletManager.registerApplet(new NspcMdpApplet());
		walletManager.registerApplet(new DigrassDemoApplet());
	}

}
