/*
 * Robolectric tests of sign-in by mobile number and OTP, from the number screen through the OTP
 * screen to the intro, the congratulations screen or home. The OTP is read from the test server,
 * and the stored token, parent id, mobile and newParent flag are checked in prefs. Where the reply
 * leads depends on whether the parent is new and on the onboarding flag. Invalid numbers and HTTP
 * errors must show toasts and start nothing.
 */
package in.pay1.grahakapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import in.pay1.grahakapp.activity.CongratulationsActivity;
import in.pay1.grahakapp.activity.HomeActivity;
import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.activity.TermsAndConditionActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in by mobile number and OTP, and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {
    private static final String MOBILE = "9876543210";

    /**
     * The trailing space makes event names match exactly rather than by prefix.
     */
    private static boolean logged(String tag, String event) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith("event " + event + " "));
    }

    /**
     * Either a started screen or a toast shows that the verify reply has been handled.
     */
    private static boolean startedOrToast(Activity a) {
        return shadowOf(a).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null;
    }

    /** Types the OTP into e1..e6 of the OTP screen, clicks verify and waits for the reply. */
    private static void enterOtp(SignUpActivity1 screen, String otp) {
        // Each field gets one character, so otp must have at least six.
        int[] ids = {R.id.e1, R.id.e2, R.id.e3, R.id.e4, R.id.e5, R.id.e6};
        for (int i = 0; i < 6; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(otp.substring(i, i + 1));
        }
        // Clearing toasts keeps an earlier toast from ending the wait at once.
        ShadowToast.reset();
        screen.findViewById(R.id.sendOtp).performClick();
        waitFor("the verify reply", () -> startedOrToast(screen));
    }

    private SignUpActivity1 otpScreen(String mobile) throws Exception {
        // Requests the OTP synchronously, so the server holds one for the number before the OTP
        // screen opens.
        RetrofitClient.getRetrofit().create(OtpMsg.class).sendMsg(mobile).execute();
        return open(SignUpActivity1.class, new Intent().putExtra("mobile", mobile));
    }

    @Test
    public void newNumberSignsInThroughIntroAndCongratulationsToHome() {
        setLocation(app, LAT, LON, "Mumbai");
        SignUpActivity signUp = open(SignUpActivity.class, null);
        signUp.findViewById(R.id.txTerms).performClick();
        assertEquals(TermsAndConditionActivity.class.getName(),
                shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());

        ((EditText) signUp.findViewById(R.id.mobile)).setText(MOBILE);
        signUp.findViewById(R.id.btnSendOtp).performClick();
        // The OTP screen starts only after the request reply, which also logs otp_requested to
        // both analytics tags.
        waitFor("the OTP screen", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertTrue(logged("FirebaseAnalytics", "otp_requested"));
        assertTrue(logged("AppEventsLogger", "otp_requested"));
        SignUpActivity1 otp = (SignUpActivity1) follow(signUp);
        assertEquals(MOBILE, otp.getIntent().getStringExtra("mobile"));

        // The first verification of this number creates a new parent, so newParent is true.
        enterOtp(otp, server.otpFor(MOBILE));
        assertFalse(prefs().getString("token", "").isEmpty());
        assertFalse(prefs().getString("parent_id", "").isEmpty());
        assertEquals(MOBILE, prefs().getString("mobile", null));
        assertTrue(prefs().getBoolean("newParent", false));

        IntroActivity intro = (IntroActivity) follow(otp);
        ViewPager pager = intro.findViewById(R.id.viewpager);
        TextView caption = intro.findViewById(R.id.tv);
        assertEquals("Get Offer By SMS", caption.getText().toString());
        pager.setCurrentItem(4, true); // a swipe to the last page: it settles, then goes idle
        // Forty 50 ms steps give the pager 2 s of looper time. computeScroll advances its scroller
        // at each step so the page change completes.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
        assertEquals("Stay Happy With Smart Shopping", caption.getText().toString());

        intro.findViewById(R.id.btnLetsStart).performClick();
        // Lets Start stores the onboarding flag, which decides later routing for new parents.
        assertTrue(app.getSharedPreferences("OnboardingData", Context.MODE_PRIVATE).getBoolean("onboardingFlag", false));
        CongratulationsActivity congrats = (CongratulationsActivity) follow(intro);
        String text = ((TextView) congrats.findViewById(R.id.txtDetailsText)).getText().toString();
        // The text must include "100 credits" and no "<", so markup in the source string is
        // rendered rather than shown raw.
        assertTrue(text, text.contains("100 credits") && !text.contains("<"));
        congrats.findViewById(R.id.btnOkCongratulation).performClick();
        Activity home = follow(congrats);
        assertTrue(home instanceof HomeActivity);
        assertFalse(home.isFinishing());
    }

    @Test
    public void otpReplyRoutesByParentAndOnboarding() throws Exception {
        // A wrong OTP shows the server's description and stays, storing nothing.
        SignUpActivity1 otp = otpScreen(MOBILE);
        String right = server.otpFor(MOBILE);
        // Builds a wrong OTP by raising the last digit by one modulo 10, so "123459" becomes
        // "123450".
        enterOtp(otp, right.substring(0, 5) + (char) ('0' + (right.charAt(5) - '0' + 1) % 10));
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(otp).getNextStartedActivity());
        assertFalse(otp.isFinishing());
        assertNull(prefs().getString("token", null));

        // A new parent who has seen the intro goes to the congratulations.
        app.getSharedPreferences("OnboardingData", Context.MODE_PRIVATE).edit().putBoolean("onboardingFlag", true).commit();
        enterOtp(otp, right);
        assertEquals(CongratulationsActivity.class.getName(),
                shadowOf(otp).getNextStartedActivity().getComponent().getClassName());

        // A returning parent goes home.
        prefs().edit().clear().commit();
        SignUpActivity1 again = otpScreen(MOBILE);
        enterOtp(again, server.otpFor(MOBILE));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getBoolean("newParent", true));
    }

    @Test
    public void invalidNumbersAreRefusedWithoutRequest() {
        SignUpActivity signUp = open(SignUpActivity.class, null);
        // An empty field and a ten-digit number starting with 5 each get their own toast.
        String[][] cases = {{"", "Please enter your Mobile number"}, {"5876543210", "Please Enter Valid Mobile number"}};
        for (String[] c : cases) {
            ((EditText) signUp.findViewById(R.id.mobile)).setText(c[0]);
            signUp.findViewById(R.id.btnSendOtp).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // No progress dialog may remain showing after a refusal.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // The server holds no OTP for the refused number, proving no request was sent.
        assertNull(server.otpFor("5876543210"));
        assertFalse(logged("FirebaseAnalytics", "otp_requested"));
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void httpErrorsOnVerifyAndResendShowTheFailureToasts() throws Exception {
        SignUpActivity1 otp = otpScreen(MOBILE);
        // The OTP is sent before errors are switched on, so only the verify and resend calls fail.
        answerErrors();
        enterOtp(otp, server.otpFor(MOBILE));
        assertEquals("Server Error !!!", ShadowToast.getTextOfLatestToast());
        assertFalse(otp.isFinishing());
        ShadowToast.reset();
        otp.findViewById(R.id.resend).performClick();
        waitFor("the resend reply", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Send otp failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anHttpErrorOnTheOtpRequestShowsTheFailureAndStays() throws Exception {
        SignUpActivity signUp = open(SignUpActivity.class, null);
        answerErrors();
        ((EditText) signUp.findViewById(R.id.mobile)).setText(MOBILE);
        signUp.findViewById(R.id.btnSendOtp).performClick();
        waitFor("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Send otp failed", ShadowToast.getTextOfLatestToast());
        // The failure must close the progress dialog and keep the user on the number screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }
}
