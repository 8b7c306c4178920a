// Stand-in for the support library's activity base class android.support.v7.app.c
// (AppCompatActivity): hands on to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.a.m;
import android.view.MenuItem;

public class c extends Activity {

	/** getSupportFragmentManager */
	public m f() {
		return new m(getFragmentManager());
	}

	/** getSupportActionBar */
	public a g() {
		return new a(getActionBar());
	}

	/** onSupportNavigateUp: the action bar's Up button */
	public boolean h() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			return h();
		}
		return super.onOptionsItemSelected(item);
	}
}
