package com.daldevel.section_intro.view;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.daldevel.BaseActivity;
import com.daldevel.R;
import com.daldevel.section_intro.adapter.RegistrationAdapter;
import com.daldevel.section_intro.helper.IntroManager;
import com.daldevel.section_intro.helper.OTPReader;
import com.daldevel.util.Utility;

/**
 * Sign-up: create account, student info, (BarMax: exam info,) phone verification, one page after
 * the other. The fragments report back through accountCreatedSuccessfully, studentInfoSaved and
 * examInfoSaved; the verification page opens the main screen itself. The page reached is saved, so
 * an interrupted sign-up continues there. While the verification page is up, the PIN sent by SMS
 * is read with the user's consent (OTPReader) and filled in.
 */
public class RegistrationActivity extends BaseActivity {

    /**
     * Read by RegistrationAdapter when its class loads, so it is set in this class's static
     * initializer.
     */
    public static boolean isLSATMax = Utility.isLsatMax();
    /**
     * Cleared by CreateAccountFragment while a request runs, and after an account was created.
     */
    public static boolean backPressedAllowed = true;

    /**
     * Optional int extra: the RegistrationAdapter page to open, e.g. VERIFICATION for a user who
     * logged in and still needs a phone number.
     */
    public static final String KEY_START_PAGE = "KEY_START_PAGE";

    private ViewPager mViewPager;
    private View mToolbar;
    private AppCompatTextView mToolbarTitle;

    private final BroadcastReceiver mOTPReader = new OTPReader();
    private final BroadcastReceiver mConsentReceiver = new ConsentReceiver();
    private boolean mListeningForSMS = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        mViewPager = findViewById(R.id.registration_pager);
        mToolbar = findViewById(R.id.registration_toolbar);
        mToolbarTitle = findViewById(R.id.registration_title);
        findViewById(R.id.registration_back).setOnClickListener(v -> onBackPressed());

        mViewPager.setAdapter(new RegistrationAdapter(getSupportFragmentManager()));
        // Pages advance only when a fragment reports its step done.
        mViewPager.setOnTouchListener((v, event) -> true);

        if (savedInstanceState == null) {
            backPressedAllowed = true;
            int startPage = getIntent().getIntExtra(KEY_START_PAGE, IntroManager.getRegistrationState(this));
            showPage(startPage);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        updateTitle(mViewPager.getCurrentItem());
        if (mViewPager.getCurrentItem() == RegistrationAdapter.VERIFICATION) {
            listenForSMS();
        }
    }

    @Override
    protected void onDestroy() {
        if (mListeningForSMS) {
            unregisterReceiver(mOTPReader);
            unregisterReceiver(mConsentReceiver);
            mListeningForSMS = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (backPressedAllowed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OTPReader.SMS_CONSENT_REQUEST && resultCode == RESULT_OK) {
            String code = OTPReader.parseOTP(data);
            if (code != null) {
                fillVerificationCode(code);
            }
        }
    }

    public void accountCreatedSuccessfully() {
        showPage(RegistrationAdapter.STUDENT_INFO);
    }

    public void studentInfoSaved() {
        // The LSAT flavour has no exam info page: verification follows the student info.
        showPage(isLSATMax ? RegistrationAdapter.VERIFICATION : RegistrationAdapter.EXAM_INFO);
    }

    public void examInfoSaved() {
        showPage(RegistrationAdapter.VERIFICATION);
    }

    /**
     * Shows or hides the toolbar; the pages hide it while their progress view is up.
     */
    public void showToolbar(boolean show) {
        mToolbar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void showPage(int page) {
        mViewPager.setCurrentItem(page, false);
        IntroManager.setRegistrationState(this, page);
        updateTitle(page);
        if (page == RegistrationAdapter.VERIFICATION) {
            listenForSMS();
        }
    }

    private void updateTitle(int page) {
        int titleRes;
        if (page == RegistrationAdapter.VERIFICATION) {
            titleRes = R.string.registration_title_verification;
        } else if (page == RegistrationAdapter.STUDENT_INFO) {
            titleRes = R.string.registration_title_student_info;
        } else if (page == RegistrationAdapter.EXAM_INFO) {
            titleRes = R.string.registration_title_exam_info;
        } else {
            titleRes = R.string.registration_title_create_account;
        }
        mToolbarTitle.setText(titleRes);
    }

    /**
     * Starts the SMS user consent for the PIN message. OTPReader catches the retriever's broadcast
     * and passes it on as KEY_CONSENT_INTENT_FILTER, which opens the consent prompt.
     */
    private void listenForSMS() {
        if (mListeningForSMS) {
            return;
        }
        registerReceiver(mOTPReader, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        registerReceiver(mConsentReceiver, new IntentFilter(OTPReader.KEY_CONSENT_INTENT_FILTER),
                Context.RECEIVER_NOT_EXPORTED);
        mListeningForSMS = true;
        OTPReader.listenToIncomingSMS(getApplicationContext());
    }

    /**
     * Types the code into the four PIN boxes of the verification page, which then enables its
     * verify button.
     */
    private void fillVerificationCode(String code) {
        int[] inputIds = {R.id.c1, R.id.c2, R.id.c3, R.id.c4};
        for (int i = 0; i < inputIds.length && i < code.length(); i++) {
            TextView input = findViewById(inputIds[i]);
            if (input != null) {
                input.setText(String.valueOf(code.charAt(i)));
            }
        }
    }

    private class ConsentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent consentIntent = intent.getParcelableExtra(SmsRetriever.EXTRA_CONSENT_INTENT);
            if (consentIntent == null) {
                return;
            }
            try {
                startActivityForResult(consentIntent, OTPReader.SMS_CONSENT_REQUEST);
            } catch (ActivityNotFoundException ignored) {
                // No consent screen on this device: the PIN is typed in by hand.
            }
        }
    }
}
