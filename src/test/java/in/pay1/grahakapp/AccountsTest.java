/*
 * Robolectric tests for linked accounts, run against the BackendServer that AppTest starts: each
 * test signs a parent in, then drives AcountsListActivity, AddAnotherAccountActivity and
 * MyAdapter2 by typing into fields and clicking views. Clicks are followed by idling the main
 * looper so posted work runs, and waitFor polls until network replies land. OTPs are read from the
 * server with otpFor. childCountOnServer checks the server's list directly, so each change seen on
 * screen is matched against the server. answerErrors points the app at a server that answers HTTP
 * 500, which drives the failure toasts.
 */
package in.pay1.grahakapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import in.pay1.grahakapp.activity.AcountsListActivity;
import in.pay1.grahakapp.activity.HomeActivity;
import in.pay1.grahakapp.adapter.MyAdapter2;
import in.pay1.grahakapp.model.Customer;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Linked accounts: linking a child by OTP, the list, unlinking, and the add form's checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppTest {
    /**
     * Ten-digit mobile number used as the linked child in most tests; the five-digit number in the
     * form test is rejected.
     */
    private static final String CHILD = "9123456780";

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Idles the main looper after the click so handlers the click posted have run; checks that
     * must happen before that idle call performClick directly instead.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null once the field has passed validation, so assertNull proves an earlier error was
     * cleared.
     */
    private static CharSequence error(Activity a, int id) {
        return ((TextInputLayout) a.findViewById(id)).getError();
    }

    /**
     * The activity sets the adapter only after the list reply arrives, so waiting for a non-null
     * adapter waits for the server.
     */
    private static RecyclerView listed(AcountsListActivity list) {
        RecyclerView rows = list.findViewById(R.id.rlAcountsList);
        waitFor("the accounts list", () -> rows.getAdapter() != null);
        return rows;
    }

    /**
     * Needs the row to be laid out; findViewHolderForAdapterPosition returns null for a position
     * with no bound holder.
     */
    private static String rowName(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.txtAcountHolderName)).getText().toString();
    }

    /**
     * False when no dialog was ever shown or the latest one is dismissed; the tests use it to
     * check that no request began.
     */
    private static boolean progressShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /**
     * Calls getChildAccountList synchronously with the stored token and parent_id and counts the
     * data array, bypassing the screen.
     */
    private int childCountOnServer() throws Exception {
        return RetrofitClient.getRetrofit().create(CustomerDetails.class)
                .getChildAccountList(prefs().getString("token", ""), prefs().getString("parent_id", ""))
                .execute().body().getAsJsonObject().getAsJsonArray("data").size();
    }

    @Test
    public void linkingByOtpEndsOnSuccessThenHomeAndTheChildIsListed() throws Exception {
        signIn("9000000001");
        AcountsListActivity list = open(AcountsListActivity.class, null);
        // A freshly signed-in parent has no linked accounts yet.
        assertEquals(0, listed(list).getAdapter().getItemCount());
        click(list, R.id.rlAddAnotherAccount);
        Activity add = follow(list);
        // Opening the add form finishes the list screen, which is why the list is opened again at
        // the end.
        assertTrue(list.isFinishing());

        type(add, R.id.edtFirstName, "Ann-Marie");
        type(add, R.id.edtLastName, "O'Neil");
        type(add, R.id.edtMobileNo, CHILD);
        // The OTP field stays hidden until the send step succeeds, after which Send is replaced by
        // Verify.
        assertEquals(View.GONE, add.findViewById(R.id.edtOtp).getVisibility());
        click(add, R.id.button);
        waitFor("the OTP field", () -> add.findViewById(R.id.edtOtp).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, add.findViewById(R.id.btnVerifyOtp).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.button).getVisibility());
        String otp = server.otpFor(CHILD);

        // An OTP shorter than six digits is not sent.
        type(add, R.id.edtOtp, otp.substring(0, 5));
        add.findViewById(R.id.btnVerifyOtp).performClick();
        assertFalse(progressShowing());

        // A wrong OTP shows the server's description and stays on the form.
        type(add, R.id.edtOtp, otp.substring(0, 5) + (otp.charAt(5) == '0' ? '1' : '0'));
        click(add, R.id.btnVerifyOtp);
        waitFor("the wrong OTP reply", () -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong OTP starts no screen.
        assertNull(shadowOf(add).peekNextStartedActivity());

        // Resend shows after 30 s.
        assertEquals(View.GONE, add.findViewById(R.id.txtResend).getVisibility());
        // Advances the looper clock by 30 s so the delayed task that shows Resend runs without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.VISIBLE, add.findViewById(R.id.txtResend).getVisibility());

        type(add, R.id.edtOtp, otp);
        click(add, R.id.btnVerifyOtp);
        waitFor("the link", () -> shadowOf(add).peekNextStartedActivity() != null);
        Activity success = follow(add);
        assertEquals(AccountLinkSuccessActivity.class, success.getClass());
        // The success screen does not move on at once; only after one more second does it start
        // HomeActivity and finish.
        assertNull(shadowOf(success).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(success).getNextStartedActivity().getComponent().getClassName());
        assertTrue(success.isFinishing());

        RecyclerView rows = listed(open(AcountsListActivity.class, null));
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Ann-Marie O'Neil", rowName(rows, 0));
    }

    @Test
    public void unlinkingAsksFirstAndYesRemovesOnServerAndInTheList() throws Exception {
        signIn("9000000001");
        String token = prefs().getString("token", ""), parent = prefs().getString("parent_id", "");
        OtpToLinkAccounts link = RetrofitClient.getRetrofit().create(OtpToLinkAccounts.class);
        // Links two children through synchronous OtpToLinkAccounts calls, skipping the form, so
        // the list opens with two rows.
        for (String[] child : new String[][] {{CHILD, "Lee"}, {"9123456781", "Roy"}}) {
            link.sendOtp(token, parent, child[0], "Ann", child[1]).execute();
            link.verifyOtpMsg(token, parent, child[0], "Ann", child[1], server.otpFor(child[0])).execute();
        }
        RecyclerView rows = listed(open(AcountsListActivity.class, null));
        assertEquals(2, rows.getAdapter().getItemCount());

        // The remove icon opens a confirmation dialog instead of unlinking at once.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgRemoveAccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps both accounts, on screen and on the server.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(2, childCountOnServer());

        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgRemoveAccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row is dropped only once the server's reply arrives, so the count is polled.
        waitFor("the unlink", () -> rows.getAdapter().getItemCount() == 1);
        assertEquals(app.getString(R.string.str_account_removed_successfully), ShadowToast.getTextOfLatestToast());
        // The remaining row is the first child, which shows that position 1 was the one removed.
        assertEquals("Ann Lee", rowName(rows, 0));
        assertEquals(1, childCountOnServer());
    }

    @Test
    public void theFormChecksNamesAndMobileBeforeSendingAnOtp() throws Exception {
        signIn("9000000001");
        Activity add = open(AddAnotherAccountActivity.class, null);
        // With every field empty, the first-name check fails first.
        click(add, R.id.button);
        assertEquals("Please Enter Valid First Name", error(add, R.id.txtInputFirstName));

        type(add, R.id.edtFirstName, "Ann-Marie");
        // A digit in the last name is rejected, while the hyphen and apostrophe in the first name
        // pass.
        type(add, R.id.edtLastName, "O'Neil2");
        click(add, R.id.button);
        assertNull(error(add, R.id.txtInputFirstName));
        assertEquals("Please Enter Valid Last Name", error(add, R.id.txtInputLastName));

        type(add, R.id.edtLastName, "O'Neil");
        type(add, R.id.edtMobileNo, "98765");
        // Clicked without idling, so progressShowing is read before any posted work runs.
        add.findViewById(R.id.button).performClick();
        assertFalse(progressShowing());
        assertNull(error(add, R.id.txtInputLastName));
        assertEquals("Please Enter Valid Mobile Number", error(add, R.id.txtInputMobile));
        // Idling afterwards shows that the server issued no OTP for the short number and the OTP
        // field stays hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(server.otpFor("98765"));
        assertEquals(View.GONE, add.findViewById(R.id.edtOtp).getVisibility());
    }

    /** The linked-accounts rows take an account with no last name, and an HTTP error on unlinking shows the failure. */
    @Test
    public void accountRowWithNoLastNameAndAnUnlinkErrorShowsTheFailure() throws Exception {
        // A bare Activity hosts the adapter directly, so no screen or server list is involved.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Customer> customers = new ArrayList<>();
        // Gson's fromJson reads this leniently, so unquoted keys and single-quoted values parse.
        customers.add(new Gson().fromJson("{first_name:'ann', last_name:'', parent_id:'1', customer_id:'2', mobile:'" + CHILD + "'}", Customer.class));
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        MyAdapter2 adapter = new MyAdapter2(screen, customers, "token");
        MyAdapter2.MyHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        // The empty last name leaves only the capitalised first name; trim removes any separator
        // left after it.
        assertEquals("Ann", ((TextView) row.itemView.findViewById(R.id.name)).getText().toString().trim());

        // Set before unLinkAccount, so the unlink call reaches the HTTP 500 server.
        answerErrors();
        adapter.unLinkAccount(0);
        waitFor("the failure toast", () -> "Server Error !!!".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Back from the wireless settings with the network on, the OTP is sent again. */
    @Test
    public void resendRunsOnReturnFromWirelessSettings() throws Exception {
        signIn("9000000001");
        Activity add = open(AddAnotherAccountActivity.class, null);
        type(add, R.id.edtFirstName, "Ann");
        type(add, R.id.edtLastName, "Lee");
        type(add, R.id.edtMobileNo, CHILD);
        click(add, R.id.button);
        waitFor("the OTP field", () -> add.findViewById(R.id.edtOtp).getVisibility() == View.VISIBLE);
        String first = server.otpFor(CHILD);

        // With the network off, Resend shows the no-network dialog; backFromSettingsWithNetwork
        // then presses its button, turns the network on and returns the settings result.
        setNetwork(false);
        click(add, R.id.txtResend);
        backFromSettingsWithNetwork(add);
        // A different OTP on the server shows that the send ran again after the return.
        waitFor("the new OTP", () -> !first.equals(server.otpFor(CHILD)));
    }

    /** A session renewal answered with an HTTP error shows the failure toast. */
    @Test
    public void failedRenewalOnResendShowsServerError() throws Exception {
        // Tokens last three seconds, and sleeping 3.1 s after sign-in leaves the stored token
        // expired before Resend.
        tokensLastThreeSeconds();
        signIn("9000000001");
        Activity add = open(AddAnotherAccountActivity.class, null);
        type(add, R.id.edtFirstName, "Ann");
        type(add, R.id.edtLastName, "Lee");
        type(add, R.id.edtMobileNo, CHILD);
        Thread.sleep(3100);

        // The server holds the resend until the app points at one that answers errors.
        synchronized (server) {
            click(add, R.id.txtResend);
            answerErrors();
        }
        // This text differs from the unlink toast "Server Error !!!" in case and spacing; each
        // path has its own message.
        waitFor("the failed renewal", () -> "Server error!!!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anHttpErrorOnUnlinkShowsTheServerErrorAndKeepsTheAccount() throws Exception {
        signIn("9000000001");
        String token = prefs().getString("token", ""), parent = prefs().getString("parent_id", "");
        OtpToLinkAccounts link = RetrofitClient.getRetrofit().create(OtpToLinkAccounts.class);
        link.sendOtp(token, parent, CHILD, "Ann", "Lee").execute();
        link.verifyOtpMsg(token, parent, CHILD, "Ann", "Lee", server.otpFor(CHILD)).execute();
        RecyclerView rows = listed(open(AcountsListActivity.class, null));
        // Set after the list has loaded, so only the unlink call fails.
        answerErrors();
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgRemoveAccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.str_server_error), ShadowToast.getTextOfLatestToast());
        // On failure the account stays in the list.
        assertEquals(1, rows.getAdapter().getItemCount());
    }
}
