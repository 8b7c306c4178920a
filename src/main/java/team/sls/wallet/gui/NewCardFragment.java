/*
 * Issues a new card for this app's package from a login and password form. submitForm checks the
 * fields, shows a non-cancelable progress dialog and runs issueCard on a new thread, which creates
 * the card in the wallet, authenticates with a CardClient to obtain a ticket, then connects the
 * card and activates it with that ticket. On success it shows a message and goes back to the list
 * on the UI thread. When resumed without a wallet session it starts the login activity for a
 * result and leaves this screen if that does not return RESULT_OK.
 */
package team.sls.wallet.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import team.sls.client.CardClient;
import team.sls.log.NullLogger;
import team.sls.wallet.R;
import team.sls.wallet.Ticket;
import team.sls.wallet.WalletApp;
import team.sls.wallet.storage.WalletManager;

public class NewCardFragment extends Fragment {

	private ActivityWallet activity;
	private WalletManager walletManager;
	private EditText loginField;
	private EditText passwordField;
	private ProgressDialog progressDialog;

	/**
	 * Request code matched in onActivityResult to recognise the login activity's reply.
	 */
	private int requestCode = 1;

	private void onIssueClick(View view) {
		submitForm();
	}

	/**
	 * Runs on a worker thread. The status of each wallet step is checked after it. Any
	 * failure deletes the card again, so the hasCard check in submitForm lets the same login be
	 * retried. The dialog is dismissed on every path.
	 */
	private void issueCard(String packageName, String login, String password) {
		try {
			walletManager.createCard(packageName, login);
			walletManager.checkStatus();
			CardClient client = new CardClient("https://wallet-demo.example/Emulation", new NullLogger(),
					walletManager.keyStore);
			client.authenticate(login, password);
			Ticket ticket = client.getTicket();
			// If authentication or getTicket throws, the card is never connected and the catch
			// below deletes it.
			walletManager.connectCard(packageName, login);
			walletManager.checkStatus();
			walletManager.activateCard(packageName, ticket.toString());
			walletManager.checkStatus();
			activity.showMessage(R.string.cardIssued);
			// View and navigation work goes through runOnUiThread because this method runs on the
			// worker thread.
			activity.runOnUiThread(() -> goBack());
		} catch (Throwable e) {
			// Uses the same package and login as createCard, undoing a card issued only in part.
			walletManager.deleteCard(packageName, login);
			WalletApp.showErrorOnUiThread(activity,
					getString(R.string.issuingCardError) + ": " + e.toString());
		} finally {
			progressDialog.dismiss();
		}
	}

	private void goBack() {
		activity.onBackPressed();
	}

	public void submitForm() {
		String packageName = activity.getPackageName();
		// Login and password are trimmed, so whitespace-only input counts as empty.
		String login = loginField.getText().toString().trim();
		if (login.isEmpty()) {
			loginField.requestFocus();
			loginField.setError(getString(R.string.errorEmptyLogin));
			return;
		}
		// A duplicate login is rejected before the password is looked at; example: a second card
		// for login "user1" shows errorCardExists even with an empty password.
		if (walletManager.hasCard(packageName, login)) {
			loginField.requestFocus();
			loginField.setError(getString(R.string.errorCardExists));
			return;
		}
		String password = passwordField.getText().toString().trim();
		if (password.isEmpty()) {
			passwordField.requestFocus();
			passwordField.setError(getString(R.string.errorEmptyPassword));
			return;
		}
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(R.string.cardIssuing);
		progressDialog.setMessage(getString(R.string.pleaseWait));
		// Not cancelable, so the form cannot be submitted again while a worker is issuing.
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The fields were read here on the UI thread and are handed to the worker as strings.
		new Thread(() -> issueCard(packageName, login, password)).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_new_card, container, false);
		activity = (ActivityWallet) getActivity();
		activity.setHeader(getString(R.string.headerNewCard), true);
		walletManager = WalletManager.getInstance();
		Button issueCardButton = view.findViewById(R.id.buttonIssueCard);
		issueCardButton.setOnClickListener(v -> onIssueClick(v));
		loginField = view.findViewById(R.id.editTextLogin);
		passwordField = view.findViewById(R.id.editTextPassword);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK for the login request leaves this screen, since issuing
		// needs a session.
		if (requestCode == this.requestCode && resultCode != Activity.RESULT_OK) {
			activity.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!walletManager.hasSession()) {
			// Started by action string rather than by class; the check runs on every resume, for
			// example after ActivityWallet cleared the key in its onPause.
			startActivityForResult(new Intent("team.sls.wallet.loginActivity"), requestCode);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard that the login field may have opened before the screen goes away.
		activity.hideKeyBoard(loginField);
	}
}
