/*
 * Inflates the about screen, sets the host's action bar title with a back button, and fills a text
 * view with a localized label followed by a fixed version string.
 */
package team.sls.wallet.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import team.sls.wallet.R;

public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		// The cast requires the host to be ActivityWallet; any other host throws
		// ClassCastException here.
		ActivityWallet activity = (ActivityWallet) getActivity();
		activity.setHeader(getString(R.string.headerAppAbout), true);
		TextView appVersionView = view.findViewById(R.id.textViewAppVersion);
		appVersionView.setText(
				String.format("%s: %s", getString(R.string.aboutVersion), "1.7.0"));
		return view;
	}
}
