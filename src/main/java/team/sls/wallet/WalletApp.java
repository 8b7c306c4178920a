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
	    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}
	
	private static void cancelDialog(DialogInterface dialogInterface, int k) {
		dialogInterface.cancel();
	}
	
	private static void showErrorDialog(Activity activity, String message) {
		new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.error))
			.setMessage(message)
			.setCancelable(false)
			.setNegativeButton(activity.getString(android.R.string.ok), (d,i) -> {cancelDialog(d,i);})
			.create()
			.show();
	}
	
	public static void showErrorOnUiThread(Activity activity, String message) {
		activity.runOnUiThread(() -> {showErrorDialog(activity, message);});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Init WalletManager
		WalletManager wm = new WalletManager(this);
		wm.setCallListener(new CallNotifier(this, wm));
		wm.setCallListener(new ToastNotifier(this, wm));
		wm.setRecordFactory(new DefaultCardInfoFactory(this));
		
		// registering applets
		wm.registerApplet(new ReadUserTagsApplet());
		wm.registerApplet(new McHipCapApplet());
		wm.registerApplet(new NspcMdpApplet());
		wm.registerApplet(new DigrassDemoApplet());
	}

}
