// Stand-in for the support library's action bar android.support.v7.app.a (ActionBar): hands on to
// android.app.ActionBar.
package android.support.v7.app;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

public class a {

	private final ActionBar actionBar;

	a(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** setTitle */
	public void a(String title) {
		actionBar.setTitle(title);
	}

	/** setDisplayHomeAsUpEnabled */
	public void b(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** setHomeButtonEnabled */
	public void a(boolean enabled) {
		actionBar.setHomeButtonEnabled(enabled);
	}

	/** setBackgroundDrawable */
	public void a(Drawable background) {
		actionBar.setBackgroundDrawable(background);
	}
}
