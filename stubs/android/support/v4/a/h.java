// Stand-in for the support library's fragment base class android.support.v4.a.h (Fragment): hands
// on to android.app.Fragment. The framework's callbacks run the one-letter methods the app overrides.
package android.support.v4.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.transition.ap;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class h extends Fragment {

	/** onCreateView */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	/** onCreateOptionsMenu */
	public void a(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		a(menu, inflater);
	}

	/** onOptionsItemSelected */
	public boolean a(MenuItem item) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return a(item);
	}

	/** onResume */
	public void n() {
		super.onResume();
	}

	@Override
	public void onResume() {
		n();
	}

	/** onPause */
	public void o() {
		super.onPause();
	}

	@Override
	public void onPause() {
		o();
	}

	/** onActivityResult */
	public void a(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		a(requestCode, resultCode, data);
	}

	/** getActivity */
	public final Activity e() {
		return getActivity();
	}

	/** getString */
	public final String a(int resId) {
		return getString(resId);
	}

	/** getArguments */
	public final Bundle c() {
		return getArguments();
	}

	/** getResources */
	public final Resources f() {
		return getResources();
	}

	/** setHasOptionsMenu */
	public void b(boolean hasMenu) {
		setHasOptionsMenu(hasMenu);
	}

	/** setArguments */
	public void b(Bundle args) {
		setArguments(args);
	}

	/** startActivity */
	public void a(Intent intent) {
		startActivity(intent);
	}

	/** startActivityForResult */
	public void a(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	/** setSharedElementEnterTransition */
	public void b(ap transition) {
		setSharedElementEnterTransition(transition.transition);
	}

	/** setSharedElementReturnTransition */
	public void c(ap transition) {
		setSharedElementReturnTransition(transition.transition);
	}

	/** setExitTransition, with an {@link ap} or null */
	public void a(Object transition) {
		setExitTransition(transition == null ? null : ((ap) transition).transition);
	}
}
