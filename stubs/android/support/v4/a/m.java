// Stand-in for the support library's fragment manager android.support.v4.a.m (FragmentManager):
// hands on to android.app.FragmentManager.
package android.support.v4.a;

import android.app.FragmentManager;

public class m {

	private final FragmentManager manager;

	public m(FragmentManager manager) {
		this.manager = manager;
	}

	/** beginTransaction */
	public r a() {
		return new r(manager.beginTransaction());
	}

	/** popBackStack */
	public void b() {
		manager.popBackStack();
	}
}
