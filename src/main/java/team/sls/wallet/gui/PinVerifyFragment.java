/*
 * Reads a four-digit PIN from an on-screen keypad and checks it against walletManager.store. Each
 * digit is appended to pinBuffer and fills the matching dot, and the fourth digit triggers
 * verifyPin. A match sets the session key from the PIN and either opens ActivityWallet or returns
 * RESULT_OK to the calling activity. A miss clears the entry and refreshes the count from
 * getCardCount, and when that count reaches zero the screen switches to PinChangeFragment. The
 * screen also shows the icon and label of the calling package.
 */
package team.sls.wallet.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import team.sls.wallet.R;
import team.sls.wallet.storage.WalletManager;

public class PinVerifyFragment extends Fragment {

    /**
     * Digits typed so far; its length picks which dot to fill or clear, and reaching four starts
     * verification.
     */
    private StringBuilder pinBuffer;
    private WalletManager walletManager;
    private ActivityLoginWallet activity;
    private ImageView pinDot1;
    private ImageView pinDot2;
    private ImageView pinDot3;
    private ImageView pinDot4;
    private TextView attemptsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pin_verify, container, false);

        activity = (ActivityLoginWallet) getActivity();
        activity.setHeader(getString(R.string.headerEnterPin), true);
        walletManager = WalletManager.getInstance();

        pinDot1 = rootView.findViewById(R.id.imageViewCircle1);
        pinDot2 = rootView.findViewById(R.id.imageViewCircle2);
        pinDot3 = rootView.findViewById(R.id.imageViewCircle3);
        pinDot4 = rootView.findViewById(R.id.imageViewCircle4);
        rootView.findViewById(R.id.buttonPin0).setOnClickListener(this::onDigitClicked);
        rootView.findViewById(R.id.buttonPin1).setOnClickListener(this::onDigitClicked);
        rootView.findViewById(R.id.buttonPin2).setOnClickListener(this::onDigitClicked);
        rootView.findViewById(R.id.buttonPin3).setOnClickListener(this::onDigitClicked);
        rootView.findViewById(R.id.buttonPin4).setOnClickListener(this::onDigitClicked);
        rootView.findViewById(R.id.buttonPin5).setOnClickListener(this::onDigitClicked);
        rootView.findViewById(R.id.buttonPin6).setOnClickListener(this::onDigitClicked);
        rootView.findViewById(R.id.buttonPin7).setOnClickListener(this::onDigitClicked);
        rootView.findViewById(R.id.buttonPin8).setOnClickListener(this::onDigitClicked);
        rootView.findViewById(R.id.buttonPin9).setOnClickListener(this::onDigitClicked);

        ImageView callerIcon = rootView.findViewById(R.id.imageViewCallerIcon);
        TextView callerName = rootView.findViewById(R.id.textViewCallerName);
        // Shows which app asked for the PIN; if the calling package cannot be found, the caller
        // views keep their layout defaults.
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(activity.getCallingPackage(), 0);
            callerIcon.setImageDrawable(info.loadIcon(pm));
            callerName.setText(info.loadLabel(activity.getPackageManager()));
        } catch (PackageManager.NameNotFoundException e) {
        }

        attemptsText = rootView.findViewById(R.id.textViewAttempts);
        // The value from getCardCount fills the pinAttemptsLeft format, the same one verifyPin
        // refreshes after a miss.
        attemptsText.setText(String.format(getString(R.string.pinAttemptsLeft),
                walletManager.store.getCardCount()));
        rootView.findViewById(R.id.buttonBackspace).setOnClickListener(this::onBackspaceClicked);
        rootView.findViewById(R.id.buttonClear).setOnClickListener(this::onClearClicked);
        // Starts empty so the first digit fills dot 1.
        pinBuffer = new StringBuilder();
        return rootView;
    }

    private void onClearClicked(View view) {
        clearPin();
    }

    private void onBackspaceClicked(View view) {
        deleteLastDigit();
    }

    void clearPin() {
        // A fresh builder drops every digit at once, and all four dots go back to empty.
        pinBuffer = new StringBuilder();
        pinDot1.setImageDrawable(getResources().getDrawable(R.drawable.empty_circle));
        pinDot2.setImageDrawable(getResources().getDrawable(R.drawable.empty_circle));
        pinDot3.setImageDrawable(getResources().getDrawable(R.drawable.empty_circle));
        pinDot4.setImageDrawable(getResources().getDrawable(R.drawable.empty_circle));
    }

    void deleteLastDigit() {
        ImageView currentImage = null;
        // The current length names the dot of the last digit: at length 2, dot 2 is cleared and
        // the buffer shrinks to one digit. At length 0 nothing happens.
        switch (pinBuffer.length()) {
            case 0:
                return;
            case 1:
                currentImage = pinDot1;
                break;
            case 2:
                currentImage = pinDot2;
                break;
            case 3:
                currentImage = pinDot3;
                break;
            // From length four up, no dot is reset, but the last character is still removed below.
            default:
                break;
        }
        if(currentImage != null) {
            currentImage.setImageResource(R.drawable.empty_circle);
        }
        pinBuffer.deleteCharAt(pinBuffer.length() - 1);
    }

    public void onDigitClicked(View view) {
        switch (view.getId()) {
            case R.id.buttonPin0:
                // append(int) adds the decimal digit as text, so button 0 adds the character 0.
                pinBuffer.append(0);
                break;
            case R.id.buttonPin1:
                pinBuffer.append(1);
                break;
            case R.id.buttonPin2:
                pinBuffer.append(2);
                break;
            case R.id.buttonPin3:
                pinBuffer.append(3);
                break;
            case R.id.buttonPin4:
                pinBuffer.append(4);
                break;
            case R.id.buttonPin5:
                pinBuffer.append(5);
                break;
            case R.id.buttonPin6:
                pinBuffer.append(6);
                break;
            case R.id.buttonPin7:
                pinBuffer.append(7);
                break;
            case R.id.buttonPin8:
                pinBuffer.append(8);
                break;
            case R.id.buttonPin9:
                pinBuffer.append(9);
                break;
        }
        ImageView currentImage = null;
        // The length after appending picks the dot: taps 7 then 3 give 73, length 2, so dot 2
        // fills.
        switch (pinBuffer.length()) {
            case 1:
                currentImage = pinDot1;
                break;
            case 2:
                currentImage = pinDot2;
                break;
            case 3:
                currentImage = pinDot3;
                break;
            case 4:
                // Dot 4 fills before verifyPin, which either leaves the screen or clears all dots
                // again.
                pinDot4.setImageResource(R.drawable.filled_circle);
                verifyPin();
                return;
            // Past four digits a tap still appends, but it changes no dot and starts no check.
            default:
                return;
        }
        currentImage.setImageResource(R.drawable.filled_circle);
    }

    void verifyPin() {
        // hasRecord decides whether the PIN is correct; on success the same PIN string is handed
        // to setSessionKey.
        if(walletManager.store.hasRecord(pinBuffer.toString())) {
            walletManager.setSessionKey(pinBuffer.toString());
            if(activity.fromWallet) {
                startActivity(new Intent(activity, ActivityWallet.class));
            }else {
                // When the wallet did not start this login, the caller receives RESULT_OK with an
                // empty intent.
                activity.setResult(Activity.RESULT_OK, new Intent());
            }
            activity.finish();
        }else {
            clearPin();
            // Read after hasRecord, so any change it made to the count is what gets shown.
            int attemptsLeft = walletManager.store.getCardCount();
            // With zero left there is no retry here: the user is sent to PinChangeFragment, which
            // picks its own mode in onResume.
            if(attemptsLeft > 0) {
                activity.showMessage(R.string.wrongPin);
                attemptsText.setText(String.format(getString(R.string.pinAttemptsLeft), attemptsLeft));
            }else {
                activity.showMessage(R.string.wrongPinAllCardsDeleted);
                activity.showFragment(new PinChangeFragment());
            }
        }
    }
}
