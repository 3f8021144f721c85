package com.daldevel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.daldevel.adapter.TutoringFlowPagerAdapter;
import com.daldevel.model.tutoring_model.TutorSession;
import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.APIResult;
import com.daldevel.testMaxAPI.Parameter;
import com.daldevel.testMaxAPI.ProcessAPIResponse;
import com.daldevel.util.StripeDialog;
import com.daldevel.util.TutoringManager;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.Token;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Books a tutoring session in three steps on one pager (TutoringFlowPagerAdapter): choose the
 * session, buy the hours it needs when those available are too few, confirm it.
 */
public class TutoringSessionLogicActivity extends BaseActivity {

    public static final int PAGE_SESSION_SELECTION = 0;
    public static final int PAGE_CHECKOUT = 1;
    public static final int PAGE_CONFIRM = 2;

    /**
     * The session being booked, set by the selection page. Sent as the tutor_session parameter.
     */
    public static TutorSession pendingSession;
    /**
     * Minutes bought at checkout. Sent as the minutes parameter.
     */
    public static int durationPurchased;

    private ViewPager mViewPager;
    private StripeDialog mStripeDialog;
    /**
     * Set once the server has accepted the payment, so closing the payment popup moves on to the
     * confirm page.
     */
    private boolean mIsPurchaseComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutoring_session_logic);

        pendingSession = null;
        durationPurchased = 0;

        mViewPager = findViewById(R.id.tutoring_flow_pager);
        mViewPager.setAdapter(new TutoringFlowPagerAdapter(getSupportFragmentManager()));
    }

    public void showPage(int page) {
        mViewPager.setCurrentItem(page);
    }

    @Override
    public void onBackPressed() {
        // Checkout and confirm both step back to the session choice.
        if (mViewPager.getCurrentItem() != PAGE_SESSION_SELECTION) {
            showPage(PAGE_SESSION_SELECTION);
        } else {
            super.onBackPressed();
        }
    }

    public void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Takes the card in the payment popup, makes a Stripe token of it and sends the purchase of
     * durationPurchased minutes for the amount to the server. A paid purchase adds the minutes to
     * the hours available.
     */
    public void openStripePopup(Activity activity, int packageID, double amount) {
        mIsPurchaseComplete = false;
        mStripeDialog = new StripeDialog(activity, StripeDialog.GOOGLE_PAY_UNAVAILABLE, amount,
                (result, card) -> {
                    if (result == StripeDialog.TYPE_DISMISS_BUTTON) {
                        mStripeDialog.dismiss();
                        if (mIsPurchaseComplete) {
                            showPage(PAGE_CONFIRM);
                        }
                    } else if (result == StripeDialog.TYPE_PAY_BUTTON) {
                        // The card widget marks the fields it cannot accept and gives no card.
                        if (card == null) {
                            mStripeDialog.setPayClickable(true);
                            return;
                        }
                        mStripeDialog.showProgress();
                        new Stripe(activity, activity.getString(R.string.stripe_publishable_key))
                                .createToken(card, new ApiResultCallback<Token>() {
                                    @Override
                                    public void onSuccess(Token token) {
                                        sendPurchase(activity, token.getId(), amount);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        mStripeDialog.publishProgress(StripeDialog.TOKEN_CREATED_FAIL);
                                        mStripeDialog.setProcessingText(API.ErrorType.stripeError.getErrorDescription());
                                    }
                                });
                    }
                });
        mStripeDialog.show();
    }

    private void sendPurchase(Context context, String stripeToken, double amount) {
        ArrayList<Parameter> params = new ArrayList<>(Arrays.asList(
                new Parameter(Parameter.ID.stripeToken, stripeToken),
                new Parameter(Parameter.ID.amount, amount),
                new Parameter(Parameter.ID.purchasedDuration),
                new Parameter(Parameter.ID.tutoringSession)
        ));
        API.getManager().process(context, new APIRequest(context, API.Action.TutorPurchase, params),
                new ProcessAPIResponse() {
                    @Override
                    public void onSuccess(APIResult result) {
                        try {
                            result.decodeResult(Object.class);
                        } catch (API.TestMaxException e) {
                            onError(e.getErrorType());
                            return;
                        } catch (Exception e) {
                            onError(API.ErrorType.genericError);
                            return;
                        }
                        TutoringManager.addTimeAvailable(context, durationPurchased);
                        TutoringManager.setIsPaidTutoring(context);
                        mIsPurchaseComplete = true;
                        mStripeDialog.publishProgress(StripeDialog.INSERT_SUCCESS);
                    }

                    @Override
                    public void onError(API.ErrorType errorType) {
                        mStripeDialog.publishProgress(StripeDialog.CHARGE_FAIL);
                        mStripeDialog.setProcessingText(errorType.getErrorDescription());
                    }
                });
    }

    /**
     * The flow's pager. Pages change only through showPage, never by swiping, so checkout and
     * confirm are reached only with a chosen session.
     */
    public static class FlowViewPager extends ViewPager {

        public FlowViewPager(Context context) {
            super(context);
        }

        public FlowViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }
    }
}
