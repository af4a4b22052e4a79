/*
 * Tests the coupon history list and the screens its rows open, against the shared backend server,
 * plus adapter checks on bare activities. The main test seeds coupons through the app's own
 * Retrofit client while moving the server's day, so one coupon is old enough to show as expired.
 * It then lays the screen out by hand to bring the footer into view and get the second page, and
 * reads rows through their view holders, which exist only after layout. The later tests cut the
 * network or replace the server to reach the retry and failure paths.
 */
package in.pay1.grahakapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.google.gson.Gson;

import in.pay1.grahakapp.adapter.MyAdapter1;
import in.pay1.grahakapp.model.Coupon;
import in.pay1.grahakapp.utils.Constant;

import java.time.LocalDate;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** "My Coupons": the history rows, their paging and the screen each status opens. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTest {

    /**
     * Searches the decor view, so any id in the whole window is found, not only those under the
     * content view.
     */
    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Lays the screen out at a phone's size, as drawing it would: the list's last row comes into view. */
    static void layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Robolectric does not measure or lay out views by itself; an exact 1080 by 1920 pass
        // makes the list bind the rows that fit, which is how its last row comes into view.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    @Test
    public void historyPagesOnAndEachRowOpensItsScreen() throws Exception {
        signIn("9876500001");
        // English is stored so the titles and statuses match the English strings asserted below.
        prefs().edit().putString("language", "english").commit();
        // The token and parent id stored at sign-in are what the direct API calls below need.
        String token = prefs().getString("token", ""), parent = prefs().getString("parent_id", "");
        CouponInfo info = RetrofitClient.getRetrofit().create(CouponInfo.class);
        // Coupon 1 redeemed at its store, 4 and 3 collected, 14 collected before it expired.
        server.setToday(LocalDate.of(2030, 6, 1));
        // Moving the server's day lets coupon 14 be collected long before the others; with the day
        // set after all collections, its row reads Expired.
        info.collectCoupon(token, "1", parent, "1").execute();
        // Redeeming coupon 1 at its store turns its row to Successful, while coupons 4 and 3 stay
        // Pending.
        assertEquals("success", info.sendQRCodeDetails(token, 1, Integer.parseInt(parent), "STORE-1-7F3A", 1).execute().body().getStatus());
        info.collectCoupon(token, "4", parent, "2").execute();
        info.collectCoupon(token, "3", parent, "1").execute();
        server.setToday(LocalDate.of(2020, 1, 15));
        assertEquals("success", info.collectCoupon(token, "14", parent, "2").execute().body().getStatus());
        // The day is moved one step on from the collections before the screen reads them.
        server.setToday(LocalDate.of(2030, 6, 2));

        HistoryActivity history = open(HistoryActivity.class, null);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        waitFor("the first page", () -> list.getAdapter() != null);
        assertEquals("My Coupons", text(history, R.id.textView1));
        // Position 3 having view type 1 marks it as the footer, so the first page holds three of
        // the four coupons.
        assertEquals("three rows and the footer", 4, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(3));
        layOut(history);
        // After the footer comes into view, the next page replaces it with the fourth coupon: the
        // count stays 4 while position 3 turns to view type 0.
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 4 && list.getAdapter().getItemViewType(3) == 0);
        // Laid out again so view holders exist for all four rows read below.
        layOut(history);
        assertEquals(4, list.getAdapter().getItemCount());
        // Columns are name, date, credits and status, in the order the list shows the rows.
        String[][] rows = {
                {"Garlic Bread", "01 June 2030", "10", "Pending"},
                {"Masala Chai", "01 June 2030", "10", "Pending"},
                {"Margherita Pizza", "01 June 2030", "20", "Successful"},
                {"Cold Coffee", "15 Jan 2020", "10", "Expired"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(rows[i][0], text(row, R.id.textView2));
            assertEquals(rows[i][1], text(row, R.id.textView3));
            assertEquals(rows[i][2], text(row, R.id.textView4));
            assertEquals(rows[i][3], text(row, R.id.textView6));
        }

        // follow turns the intent the row click started into the running screen.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity pending = follow(history);
        assertTrue(pending instanceof TransactionPendingActivity);
        // The pending screen fills its fields after opening, so the name is waited for before the
        // other fields are read.
        waitFor("the pending coupon", () -> text(pending, R.id.textView11).equals("Masala Chai"));
        assertEquals("Coupon pending", text(pending, R.id.textView));
        assertEquals("Bombay Chai Co.", text(pending, R.id.textView9));
        assertEquals(":   2", text(pending, R.id.textView2));
        assertEquals(":   01 June 2030", text(pending, R.id.textView6));
        // The time depends on when the test runs, so only its 12-hour shape is checked: hour 1 to
        // 12 with no leading zero, two-digit minutes, then am or pm.
        assertTrue(text(pending, R.id.textView8).matches(":   (1[0-2]|[1-9]):[0-5]\\d [ap]m"));

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Activity success = follow(history);
        assertEquals(TransactionSuccessActivity.class, success.getClass());
        assertEquals("Coupon Redeem", text(success, R.id.txtHeaderText));
        assertEquals("Mario's Pizza House", text(success, R.id.txtStoreName));
        assertEquals("20% Off", text(success, R.id.txtOffer));
        assertEquals("Margherita Pizza", text(success, R.id.txtProductName));
        assertEquals("1", text(success, R.id.txtOrderId));
        assertEquals("2030-06-01", text(success, R.id.txtDate));
        // The success screen shows a 24-hour time with seconds, unlike the pending screen's
        // 12-hour form.
        assertTrue(text(success, R.id.txtTime).matches("\\d\\d:\\d\\d:\\d\\d"));

        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        Activity expired = follow(history);
        assertEquals(TransactionFailureActivity.class, expired.getClass());
        waitFor("the expired coupon", () -> text(expired, R.id.textView11).equals("Cold Coffee"));
        assertEquals("Coupon expired", text(expired, R.id.textView));
        assertEquals("Bombay Chai Co.", text(expired, R.id.textView9));
        assertEquals(":   4", text(expired, R.id.textView2));
        assertEquals(":   15 Jan 2020", text(expired, R.id.textView6));
    }

    /** A row's time goes to its screen on a 12-hour clock: midnight is 12 am, noon 12 pm. */
    @Test
    public void rowTimeIsOnATwelveHourClock() {
        // A bare activity is enough because the adapter is driven by hand, with no history screen
        // or server.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        String[][] times = {{"00:05", "12:05 am"}, {"09:40", "9:40 am"}, {"12:30", "12:30 pm"}, {"15:05", "3:05 pm"}};
        ArrayList<Coupon> rows = new ArrayList<>();
        for (String[] time : times) {
            // Gson's default lenient reading accepts the unquoted names and single quotes; only
            // the time part of updated_at differs between rows.
            rows.add(new Gson().fromJson("{coupon_id:'4', customer_coupon_id:'2', name:'Masala Chai', offer:'2 FOR 1',"
                    + " credits:'10', status:'1', updated_at:'2030-06-01 " + time[0] + ":00'}", Coupon.class));
        }
        MyAdapter1 adapter = new MyAdapter1(screen, rows, list, screen, new boolean[1]);
        for (int i = 0; i < times.length; i++) {
            // One holder is created and bound per row without attaching it, so no layout is
            // needed; 00:05 must become 12:05 am and 15:05 become 3:05 pm.
            RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(row, i);
            row.itemView.performClick();
            // Each click's intent is taken off the queue, so every pass reads its own row's time
            // extra.
            assertEquals(times[i][1], shadowOf(screen).getNextStartedActivity().getStringExtra("time"));
        }
    }

    /** A list emptied while on screen lays out again with no row to look at. */
    @Test
    public void anEmptiedListLaysOutAgain() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        ArrayList<Coupon> rows = new ArrayList<>();
        rows.add(new Gson().fromJson("{coupon_id:'4', name:'Masala Chai', offer:'2 FOR 1', credits:'10', status:'1',"
                + " updated_at:'2030-06-01 09:40:00'}", Coupon.class));
        MyAdapter1 adapter = new MyAdapter1(screen, rows, list, screen, new boolean[1]);
        // The list is both given the adapter and set as the content view, so layOut measures it
        // and binds the row.
        list.setAdapter(adapter);
        screen.setContentView(list);
        layOut(screen);
        assertEquals(1, list.getChildCount());
        // The rows are cleared in place and the adapter told, so the next layout has to run with
        // nothing to bind.
        rows.clear();
        adapter.notifyDataSetChanged();
        layOut(screen);
        assertEquals(0, list.getChildCount());
    }

    /** The coupon of a history row, as a row of Masala Chai sends it to its screen. */
    private static Intent chaiRow() {
        // The extras a chai row sends its screen, so the failure screen can be opened directly
        // instead of through a clicked row.
        return new Intent().putExtra("order_id", "1").putExtra("date", "01 June 2030").putExtra("time", "9:40 am")
                .putExtra("coupon_id", "4").putExtra("store_id", "2").putExtra("offer", "2 FOR 1");
    }

    /** Back from the wireless settings with the network on, the history and the coupon load. */
    @Test
    public void historyAndCouponLoadOnReturnFromWirelessSettings() throws Exception {
        signIn("9876500001");
        // With the network off the screen cannot load until the helper brings it back on return
        // from wireless settings.
        setNetwork(false);
        HistoryActivity history = open(HistoryActivity.class, null);
        backFromSettingsWithNetwork(history);
        // This user has collected nothing, so a finished load shows the msg view.
        waitFor("the empty history", () -> history.findViewById(R.id.msg).getVisibility() == View.VISIBLE);

        // Turned off again because the previous return left the network on.
        setNetwork(false);
        TransactionFailureActivity expired = open(TransactionFailureActivity.class, chaiRow());
        backFromSettingsWithNetwork(expired);
        waitFor("the coupon", () -> text(expired, R.id.textView11).equals("Masala Chai"));
    }

    /** A server error or a refused page shows the failure toast, on the first page, a later page or a coupon. */
    @Test
    public void serverErrorsShowTheFailureToast() throws Exception {
        signIn("9876500001");
        String token = prefs().getString("token", ""), parent = prefs().getString("parent_id", "");
        CouponInfo info = RetrofitClient.getRetrofit().create(CouponInfo.class);
        // Four coupons are one more than the first page shows, so each history screen has a second
        // page to ask for.
        for (String[] coupon : new String[][] {{"3", "1"}, {"4", "2"}, {"7", "3"}, {"13", "6"}}) {
            assertEquals("success", info.collectCoupon(token, coupon[0], parent, coupon[1]).execute().body().getStatus());
        }
        // Both screens load their first page now; later one meets a server without the session and
        // the other an error reply, each on its second page.
        HistoryActivity refused = open(HistoryActivity.class, null), failing = open(HistoryActivity.class, null);
        RecyclerView refusedList = refused.findViewById(R.id.recyclerView), failingList = failing.findViewById(R.id.recyclerView);
        waitFor("the first pages", () -> refusedList.getAdapter() != null && failingList.getAdapter() != null);

        // A restarted server knows no session and refuses the second page.
        BackendServer restarted = new BackendServer(0, 3_600_000);
        restarted.start();
        // BASE_URL is switched before the layout that asks for the refused screen's second page.
        Constant.BASE_URL = restarted.getBaseUrl();
        layOut(refused);
        // The three failure texts differ only in spacing and case, which tells which request
        // failed: later page, first page or coupon.
        waitFor("the refused page", () -> "Server Error!!!".equals(ShadowToast.getTextOfLatestToast()));
        // Stopped once its refusal is seen; the calls below go to the error replies set next.
        restarted.stop();

        answerErrors();
        open(HistoryActivity.class, null);
        waitFor("the failed first page", () -> "Server Error !!!".equals(ShadowToast.getTextOfLatestToast()));
        layOut(failing);
        waitFor("the failed second page", () -> "Server Error!!!".equals(ShadowToast.getTextOfLatestToast()));
        open(TransactionFailureActivity.class, chaiRow());
        waitFor("the failed coupon", () -> "Server error!!!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
