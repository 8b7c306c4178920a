// Stand-in for the support library's fragment transaction android.support.v4.a.r
// (FragmentTransaction): hands on to android.app.FragmentTransaction.
package android.support.v4.a;

import android.app.FragmentTransaction;
import android.view.View;

public class r {

	private final FragmentTransaction transaction;

	r(FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** replace */
	public r a(int containerViewId, h fragment, String tag) {
		transaction.replace(containerViewId, fragment, tag);
		return this;
	}

	/** replace */
	public r a(int containerViewId, h fragment) {
		return a(containerViewId, fragment, null);
	}

	/** addToBackStack */
	public r a(String name) {
		transaction.addToBackStack(name);
		return this;
	}

	/** setTransition */
	public r a(int transit) {
		transaction.setTransition(transit);
		return this;
	}

	/** addSharedElement */
	public r a(View sharedElement, String name) {
		transaction.addSharedElement(sharedElement, name);
		return this;
	}

	/** remove */
	public r a(h fragment) {
		transaction.remove(fragment);
		return this;
	}

	/** commit */
	public int b() {
		return transaction.commit();
	}
}
