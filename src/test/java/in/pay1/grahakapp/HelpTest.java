/*
 * Drives the help, about-us and message-us screens under Robolectric after signing in through the
 * shared test base. Each test opens a screen, clicks views through a helper that then drains the
 * main looper, and checks the resulting text, toast or next started intent. The language test
 * leaves settings before each new help screen opens, so that screen shows the box ticked last. The
 * error test switches to error replies before opening about-us, so its credits request is the one
 * that fails.
 */
package in.pay1.grahakapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.pay1.grahakapp.activity.MessageUsActivity;
import in.pay1.grahakapp.activity.TermsAndConditionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings' language, help and about us with the server's credits, and message us. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest extends AppTest {

    /**
     * Runs everything queued on the main looper after the click, so work the click posts to the
     * main thread has run before the caller checks its effects.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens settings, ticks the language box and leaves by the back arrow. */
    private void chooseLanguage(int box) {
        SettingsActivity settings = open(SettingsActivity.class, null);
        click(settings, box);
        ((ViewGroup) settings.findViewById(R.id.textView1).getParent()).getChildAt(0).performClick();
        assertTrue(settings.isFinishing());
    }

    /** Waits until the screen's credits view shows the server's 100 sign-up credits. */
    private static void creditsShown(Activity a) {
        // The credits arrive from the server asynchronously, so the check is repeated until the
        // view reads exactly 100 rather than asserted once.
        waitFor("the credits", () -> "100".equals(text(a, R.id.credits)));
    }

    @Test
    public void settingsChoiceChangesTheHelpTextAndHelpShowsCredits() throws Exception {
        signIn("9000000001");
        // The second box leads help to R.string.help and the first to R.string.helpHindi.
        chooseLanguage(R.id.checkbox2);
        Activity help = open(HelpActivity.class, null);
        assertEquals(app.getString(R.string.help), text(help, R.id.textView1));
        creditsShown(help);

        chooseLanguage(R.id.checkbox1);
        // A new help screen is opened because the earlier one was created under the previous
        // choice.
        help = open(HelpActivity.class, null);
        assertEquals(app.getString(R.string.helpHindi), text(help, R.id.textView1));
    }

    @Test
    public void aboutUsShowsCreditsAndItsTermsLinkOpensTheTerms() throws Exception {
        signIn("9000000001");
        AboutUsActivity about = open(AboutUsActivity.class, null);
        creditsShown(about);
        click(about, R.id.txtTermsAndConditions);
        // getNextStartedActivity takes the queued intent off the queue, so the check after the
        // credits click sees only that click's intent.
        assertEquals(TermsAndConditionActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        click(about, R.id.credits);
        assertEquals(CreditsActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageUsRefusesAnEmptyMessageAndMailsAWrittenOne() throws Exception {
        signIn("9000000001");
        Activity help = open(HelpActivity.class, null);
        click(help, R.id.btnMessageUs);
        Activity message = follow(help);
        assertEquals(MessageUsActivity.class, message.getClass());

        click(message, R.id.btnSend);
        assertEquals("Please write your message", ShadowToast.getTextOfLatestToast());
        // Null means the empty send started no activity at all, not only no mail.
        assertNull(shadowOf(message).getNextStartedActivity());

        ((EditText) message.findViewById(R.id.edtMessage)).setText("Where is my coupon?");
        click(message, R.id.btnSend);
        Intent mail = shadowOf(message).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient is the support address from resources in a mailto URI, and the typed text
        // travels as the body extra.
        assertEquals("mailto:" + app.getString(R.string.support_email), mail.getDataString());
        assertEquals("Where is my coupon?", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutUsShowsTheFailureToastOnAnHttpError() throws Exception {
        signIn("9000000001");
        answerErrors();
        AboutUsActivity about = open(AboutUsActivity.class, null);
        // Any toast ends the wait; the exact text is then compared, so a different message fails
        // with its text instead of timing out.
        waitFor("the credits' answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No Customer Details response received", ShadowToast.getTextOfLatestToast());
    }
}
