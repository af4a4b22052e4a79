/*
 * Robolectric tests of CreditsActivity, the credit status and earn screens, CreditHistoryAdapter,
 * and the token renewal that screens run when the server reports an expired session. setToday on
 * the server fixes the dates stamped on entries, so month headers and dates can be asserted
 * exactly. The layOut and text helpers come from HistoryTest. Some tests hold the server's lock
 * while changing Constant.BASE_URL, so the app's next call goes to a different server.
 */
package in.pay1.grahakapp;

import static in.pay1.grahakapp.HistoryTest.layOut;
import static in.pay1.grahakapp.HistoryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.google.gson.Gson;

import in.pay1.grahakapp.activity.CreditStatusActivity;
import in.pay1.grahakapp.activity.EarnCreditsActivity;
import in.pay1.grahakapp.activity.HomeActivity;
import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.adapter.CreditHistoryAdapter;
import in.pay1.grahakapp.model.CouponHistoryData;
import in.pay1.grahakapp.utils.Constant;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Credits and the token renewal that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest extends AppTest {

    @Test
    public void creditsListTheEntriesWithSignsAndOpenAStatus() throws Exception {
        // Signing in on 2030-05-01 stamps the sign-up credit entry in May.
        server.setToday(LocalDate.of(2030, 5, 1));
        signIn("9876500002");
        String token = prefs().getString("token", ""), parent = prefs().getString("parent_id", "");
        server.setToday(LocalDate.of(2030, 6, 1));
        // Collecting coupon 1 a month later adds a debit entry dated 2030-06-01.
        RetrofitClient.getRetrofit().create(CouponInfo.class).collectCoupon(token, "1", parent, "1").execute();
        // Reads the newest entry directly, so its id and time can be compared with the status
        // screen.
        CouponHistoryData debit = RetrofitClient.getRetrofit().create(CreditHistory.class)
                .getCreditEntries(token, parent, 10, 0).execute().body().getData().get(0);

        CreditsActivity credits = open(CreditsActivity.class, null);
        RecyclerView list = credits.findViewById(R.id.rvCreditEntries);
        waitFor("the entries", () -> list.getAdapter() != null);
        layOut(credits);
        // Shown balance 80 is the +100 sign-up credit minus the 20 spent, matching the two rows
        // below.
        assertEquals("80", text(credits, R.id.txtAvailableCredits));
        assertEquals(2, list.getAdapter().getItemCount());
        View spent = list.findViewHolderForAdapterPosition(0).itemView;
        View signUp = list.findViewHolderForAdapterPosition(1).itemView;
        // The newest entry's header reads "Latest" rather than its month; the older entry shows
        // "May".
        assertEquals("Latest", text(spent, R.id.txtMonth));
        assertEquals("Margherita Pizza", text(spent, R.id.txtDescription));
        assertEquals("01\nJun", text(spent, R.id.txtDate));
        assertEquals("-20", text(spent, R.id.txtcreditcount));
        assertEquals("Claimed", text(spent, R.id.txtCreditDebit));
        // Debits are coloured colorExpired and credits colorRedeemed.
        assertEquals(ContextCompat.getColor(app, R.color.colorExpired), ((TextView) spent.findViewById(R.id.txtcreditcount)).getCurrentTextColor());
        assertEquals("May", text(signUp, R.id.txtMonth));
        assertEquals("Sign-up credits", text(signUp, R.id.txtDescription));
        assertEquals("+100", text(signUp, R.id.txtcreditcount));
        assertEquals("credit", text(signUp, R.id.txtCreditDebit));
        assertEquals(ContextCompat.getColor(app, R.color.colorRedeemed), ((TextView) signUp.findViewById(R.id.txtcreditcount)).getCurrentTextColor());

        spent.findViewById(R.id.rlCreditHistory).performClick();
        Activity status = follow(credits);
        assertEquals(CreditStatusActivity.class, status.getClass());
        assertEquals(String.valueOf(debit.getCchId()), text(status, R.id.txtorderid_new));
        assertEquals("1", text(status, R.id.txttransactionid_new));
        assertEquals("2031-03-31", text(status, R.id.txtdate_new));
        // The time is the HH:mm slice of updated_at: characters 11 to 16 of "2030-06-01 10:00:00"
        // give "10:00".
        assertEquals(debit.getUpdatedAt().substring(11, 16), text(status, R.id.txttime_new));
        assertEquals("Margherita Pizza", text(status, R.id.txtcondition_new));
        assertEquals("-20", text(status, R.id.txtcredits_new));

        signUp.findViewById(R.id.rlCreditHistory).performClick();
        assertEquals("2031-05-01", text(follow(credits), R.id.txtdate_new));

        credits.findViewById(R.id.txtEarnCredits).performClick();
        Activity earn = follow(credits);
        assertEquals(EarnCreditsActivity.class, earn.getClass());
        earn.findViewById(R.id.txtHelp).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(earn).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With an expired token the screen shows the server's description, stores a new token
     * and reopens with its data; a renewal the server refuses leads to sign-in. On Home both tabs
     * renew the same expired token and Home reopens signed in.
     */
    @Test
    public void expiredTokenIsRenewedOrLeadsToSignIn() throws Exception {
        // Tokens last three seconds, so after the 3.1 s sleep the signed-in token is already
        // expired.
        tokensLastThreeSeconds();
        signIn("9876500003");
        Thread.sleep(3100);

        setLocation(app, LAT, LON, "Mumbai");
        HomeActivity home = open(HomeActivity.class, null);
        List<String> started = new ArrayList<>();
        // Each tab renews the expired token and restarts HomeActivity, so two starts are collected
        // while polling.
        waitFor("both tabs' renewals", () -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null) {
                started.add(next.getComponent().getClassName());
            }
            return started.size() == 2;
        });
        assertEquals(Arrays.asList(HomeActivity.class.getName(), HomeActivity.class.getName()), started);
        // A new Home opened with the renewed token loads its coupons.
        RecyclerView coupons = open(HomeActivity.class, null).findViewById(R.id.recyclerViewCoupons);
        waitFor("the coupons", () -> coupons.getAdapter() != null && coupons.getAdapter().getItemCount() > 0);

        // Keeps the current token, then lets it expire again for the credits screen.
        String expired = prefs().getString("token", "");
        Thread.sleep(3100);

        CreditsActivity credits = open(CreditsActivity.class, null);
        waitFor("the renewal", credits::isFinishing);
        assertEquals("Your session has expired", ShadowToast.getTextOfLatestToast());
        // The default is the old token, so a missing token would also fail this check.
        assertNotEquals(expired, prefs().getString("token", expired));
        Activity reopened = follow(credits);
        assertEquals(CreditsActivity.class, reopened.getClass());
        // This account spent nothing, so the reopened screen shows the full 100.
        waitFor("the credits", () -> text(reopened, R.id.txtAvailableCredits).equals("100"));

        // Expired again; while the server holds the screen's first call, the app is pointed at a
        // restarted server that knows no session, so the renewal is refused.
        Thread.sleep(3100);
        // A fresh server knows no sessions, so it refuses a renewal.
        BackendServer restarted = new BackendServer(0, 3000);
        restarted.start();
        HistoryActivity history;
        // Opening inside the lock keeps the screen's first call waiting until BASE_URL points at
        // the restarted server, where the renewal goes.
        synchronized (server) {
            history = open(HistoryActivity.class, null);
            Constant.BASE_URL = restarted.getBaseUrl();
        }
        waitFor("the refusal", history::isFinishing);
        // Stopped here because stopServer in AppTest only stops the original server.
        restarted.stop();
        assertEquals("Your session has expired", ShadowToast.getTextOfLatestToast());
        assertEquals(SignUpActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    /** An HTTP error on the credits shows the failure toast. */
    @Test
    public void anHttpErrorOnTheCreditsShowsTheServerError() throws Exception {
        signIn("9876500002");
        // Set before the screen opens, so its first call gets HTTP 500.
        answerErrors();
        open(CreditsActivity.class, null);
        waitFor("the failure toast", () -> app.getString(R.string.str_server_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A row that hid its month header, reused for the first entry, reads "Latest" again. */
    @Test
    public void aReusedRowShowsItsMonthHeaderAgain() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        List<CouponHistoryData> entries = new ArrayList<>();
        for (String name : new String[] {"Margherita Pizza", "Masala Chai"}) {
            entries.add(new Gson().fromJson("{type:'debit', credits:20, coupon_name:'" + name + "',"
                    + " updated_at:'2030-06-01 10:00:00', redeem_time:'2030-06-01 10:00:00'}", CouponHistoryData.class));
        }
        CreditHistoryAdapter adapter = new CreditHistoryAdapter(screen, entries, list, new boolean[1]);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        // Binding position 1 first: its entry is in the same month as the one above, so its header
        // is hidden.
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.txtMonth).getVisibility());
        // Rebinding the same holder to position 0 must make the header visible again and set it to
        // "Latest".
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.txtMonth).getVisibility());
        assertEquals("Latest", text(row.itemView, R.id.txtMonth));
    }
}
