/*
 * Lets the user set a first PIN or replace the existing one, depending on whether
 * walletManager.store is open. changePin validates the three fields on the UI thread and, when a
 * PIN already exists, checks the old one with hasRecord. It then hands both PINs to checkCard on a
 * worker thread behind a non-cancelable progress dialog. On success finishPinChange either opens
 * ActivityWallet or moves on to PinVerifyFragment. onResume also calls finishPinChange when the
 * store has become open while this screen was in set mode.
 */
package team.sls.wallet.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import team.sls.wallet.R;
import team.sls.wallet.WalletApp;
import team.sls.wallet.storage.WalletManager;

/**
 * Screen that sets the first PIN or replaces the current one. onResume() picks the mode from
 * whether the store already holds a PIN.
 */
public class PinChangeFragment extends Fragment {

    /**
     * Host activity cast to ActivityLoginWallet; its fromWallet flag picks where finishPinChange
     * goes.
     */
    private ActivityLoginWallet activity;
    private WalletManager walletManager;
    /**
     * Created on each accepted submit in changePin and dismissed in savePin's finally block, so it
     * closes whether checkCard succeeds or fails.
     */
    private ProgressDialog progressDialog;
    /**
     * Its visibility records the mode: onResume sets it to GONE in set mode, and changePin checks
     * the old PIN length only while it is VISIBLE.
     */
    private EditText oldPinField;
    private EditText newPinField;
    private EditText repeatPinField;
    private TextView oldPinHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pin_change, container, false);
        activity = (ActivityLoginWallet) getActivity();
        walletManager = WalletManager.getInstance();

        oldPinHeader = rootView.findViewById(R.id.textViewOldPinHeader);
        oldPinField = rootView.findViewById(R.id.editTextOldPin);
        newPinField = rootView.findViewById(R.id.editTextNewPin);
        repeatPinField = rootView.findViewById(R.id.editTextRepeatPin);
        rootView.findViewById(R.id.buttonSetPin).setOnClickListener(this::onSubmitClicked);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean showBackButton = true;
        String header;
        if(!walletManager.store.isOpen()) {
            header = getString(R.string.headerSetPin);
            // Setting a first PIN offers no way back.
            showBackButton = false;
            oldPinHeader.setVisibility(View.GONE);
            oldPinField.setVisibility(View.GONE);
        }else {
            header = getString(R.string.headerChangePin);
            // the old PIN header is hidden only while no PIN was set yet
            if(oldPinHeader.getVisibility() == View.GONE) {
                // Reaching here means this instance was in set mode before and the store is now
                // open, so the screen moves on instead of asking for an old PIN that was never
                // shown.
                finishPinChange();
            }
        }
        activity.setHeader(header, showBackButton);
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Called for each field so the soft keyboard is hidden whichever one had it open.
        imm.hideSoftInputFromWindow(oldPinField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(newPinField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(repeatPinField.getWindowToken(), 0);
    }

    private void changePin() {
        String oldPin = oldPinField.getText().toString();
        String newPin = newPinField.getText().toString();
        String repeatPin = repeatPinField.getText().toString();

        // Checks run in this order, and each stops at the first failure with an error on the field
        // concerned. In set mode the hidden old field is skipped, so an old PIN shorter than four
        // characters is accepted there.
        if(oldPinField.getVisibility() == View.VISIBLE && oldPin.length() < 4) {
            oldPinField.requestFocus();
            oldPinField.setError(getString(R.string.wrongOldPin));
            return;
        }
        if(newPin.length() < 4) {
            newPinField.requestFocus();
            newPinField.setError(getString(R.string.newPinWrongSize));
            return;
        }
        // Example: new 1234 and repeat 1243 differ, so only the repeat field is cleared and must
        // be typed again.
        if(!newPin.equals(repeatPin)) {
            repeatPinField.setText("");
            repeatPinField.requestFocus();
            repeatPinField.setError(getString(R.string.newPinNotMatching));
            return;
        }
        // In set mode the old field is hidden, so this only rejects a new PIN that matches
        // whatever text that field still holds.
        if(oldPin.equals(newPin)) {
            newPinField.setText("");
            repeatPinField.setText("");
            newPinField.requestFocus();
            newPinField.setError(getString(R.string.newPinEqualsOld));
            return;
        }
        // This runs after the local checks, so hasRecord is reached only with input that is
        // otherwise acceptable. It is skipped when no PIN exists yet.
        if(walletManager.store.isOpen() && !walletManager.store.hasRecord(oldPin)) {
            oldPinField.setText("");
            oldPinField.requestFocus();
            oldPinField.setError(getString(R.string.wrongOldPin));
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.pinChanging);
        progressDialog.setMessage(getString(R.string.pleaseWait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // checkCard runs off the UI thread; newPin and oldPin are captured as effectively final
        // locals.
        new Thread(() -> savePin(newPin, oldPin)).start();
    }

    /**
     * Runs on a worker thread. finishPinChange is reached only after checkCard returns normally.
     * Any failure shows the error and leaves this screen open for another try.
     */
    private void savePin(String newPin, String oldPin) {
        try {
            walletManager.store.checkCard(newPin, oldPin);
            activity.showMessage(R.string.pinChanged);
            activity.runOnUiThread(this::finishPinChange);
        } catch (Throwable th) {
            WalletApp.showErrorOnUiThread(activity, th.toString());
        } finally {
            progressDialog.dismiss();
        }
    }

    private void finishPinChange() {
        // With fromWallet set, the wallet opens and the login activity closes; otherwise the user
        // is asked for the new PIN on the verify screen.
        if(activity.fromWallet) {
            startActivity(new Intent(activity, ActivityWallet.class));
            activity.finish();
        }else {
            activity.showFragment(new PinVerifyFragment());
        }
    }

    private void onSubmitClicked(View view) {
        changePin();
    }
}
