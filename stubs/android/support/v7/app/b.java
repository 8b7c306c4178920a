// Stand-in for the support library's dialog android.support.v7.app.b (AlertDialog) and its builder
// b.a: hands on to android.app.AlertDialog and AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class b {

	private final AlertDialog dialog;

	b(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void show() {
		dialog.show();
	}

	public static class a {

		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** setTitle */
		public a a(String title) {
			builder.setTitle(title);
			return this;
		}

		/** setMessage */
		public a b(String message) {
			builder.setMessage(message);
			return this;
		}

		/** setCancelable */
		public a a(boolean cancelable) {
			builder.setCancelable(cancelable);
			return this;
		}

		/** setPositiveButton */
		public a a(String text, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(text, listener);
			return this;
		}

		/** setNegativeButton */
		public a b(String text, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(text, listener);
			return this;
		}

		/** create */
		public b b() {
			return new b(builder.create());
		}
	}
}
