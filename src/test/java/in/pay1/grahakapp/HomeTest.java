/*
 * Exercises the home screen, its two coupon tabs, search and the coupon adapters, mostly against
 * the shared backend server with the device placed in Mumbai. Lists are read by creating and
 * binding a fresh view holder for every adapter position, so a column holds each row's text
 * whether or not it is on screen. One test reseeds the server with 25 coupons to page through;
 * others point BASE_URL at a local HttpServer that answers every call with a session-expired
 * failure, each reply held until the test releases a permit. The calls and replies fields are
 * shared between that server's threads and the test, and stopExpired frees any waiting reply
 * before stopping it.
 */
package in.pay1.grahakapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import backend.BackendServer;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import in.pay1.grahakapp.activity.AcountsListActivity;
import in.pay1.grahakapp.activity.EarnCreditsActivity;
import in.pay1.grahakapp.activity.HomeActivity;
import in.pay1.grahakapp.activity.SearchActivity;
import in.pay1.grahakapp.adapter.CollectedCouponsAdapter;
import in.pay1.grahakapp.adapter.CouponsAdapter;
import in.pay1.grahakapp.fragments.FragmentCollectedCoupons;
import in.pay1.grahakapp.model.Coupon;
import in.pay1.grahakapp.utils.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen with a session and the device in Mumbai: the new coupons nearest first and in
 * pages, the collected coupons and their expired switch, the way to every other screen, search,
 * error replies, an expired session and leaving before the replies arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    private HomeActivity home() throws Exception {
        // Location is set after sign-in and before the screen opens, so home starts with both a
        // session and a city.
        signIn("9811111111");
        setLocation(app, LAT, LON, "Mumbai");
        return open(HomeActivity.class, null);
    }

    private static RecyclerView listed(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        // A list counts as loaded once it has an adapter; the check is repeated until then.
        waitFor("the coupon list", () -> list.getAdapter() != null);
        return list;
    }

    /** The given view's text in each row as the list's adapter binds it. */
    @SuppressWarnings("unchecked")
    private static List<String> column(RecyclerView list, int viewId) {
        // The unchecked cast lets createViewHolder and bindViewHolder take a plain ViewHolder for
        // any adapter.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each holder uses its position's own view type, so a footer gets the footer layout; a
            // view missing from that layout yields null instead of failing.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView text = row.itemView.findViewById(viewId);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    private static Coupon coupon(String status, String more) {
        // more is spliced in right after status, so it must be empty or start with a comma.
        return new Gson().fromJson("{coupon_id:'4', store_name:'BOMBAY CHAI CO.', name:'MASALA CHAI', offer:'2 FOR 1', title:'2 FOR 1',"
                + " sub_title:'MASALA CHAI', end_date:'2031-03-31', status:'" + status + "'" + more + "}", Coupon.class);
    }

    private static boolean logged(String event) {
        // Events are matched in the log under the FirebaseAnalytics tag by the prefix event, the
        // name and a space; the trailing space keeps one name from matching a longer one.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("event " + event + " "));
    }

    @Test
    public void homeListsCityCouponsNearestFirstAndOpensEveryScreen() throws Exception {
        HomeActivity home = home();
        assertEquals("Mumbai", prefs().getString("city", ""));
        // The latitude is stored as a float, so LAT is narrowed and compared within 1e-4.
        assertEquals((float) LAT, prefs().getFloat("latitude", 0), 1e-4);
        assertTrue(logged("homescreen_viewed"));

        List<String> km = column(listed(home.getWindow().getDecorView(), R.id.recyclerViewCoupons), R.id.txtDistance);
        // Eleven positions: ten coupons and a last row with no distance view, hence the null at
        // index 10.
        assertEquals(11, km.size());
        assertEquals("1.00 km", km.get(0));
        assertEquals(null, km.get(10));
        // Each distance is the number before the space; no decrease from position 0 to 9 means
        // nearest first.
        for (int i = 1; i < 10; i++) {
            assertTrue(km.get(i), km.get(i).endsWith(" km"));
            assertTrue(km.get(i - 1) + " then " + km.get(i),
                    Double.parseDouble(km.get(i - 1).split(" ")[0]) <= Double.parseDouble(km.get(i).split(" ")[0]));
        }

        int[] entries = {R.id.imgSearch, R.id.btnMyCoupons, R.id.btnCredits, R.id.btnEarnCredits,
                R.id.btnAccounts, R.id.btnSettings, R.id.btnHelp, R.id.btnAboutUs};
        Class<?>[] screens = {SearchActivity.class, HistoryActivity.class, CreditsActivity.class, EarnCreditsActivity.class,
                AcountsListActivity.class, SettingsActivity.class, HelpActivity.class, AboutUsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            // Each click's intent is taken off the queue, so every pass checks only its own
            // entry's screen.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(logged("search_clicked"));
        assertTrue(logged("earn_credits_clicked"));

        // Opening home again at this city must end in the no-offer message.
        setLocation(app, 28.61, 77.21, "Delhi");
        HomeActivity delhi = open(HomeActivity.class, null);
        TextView none = delhi.findViewById(R.id.txtNoCouponsFound);
        waitFor("the no offer message", () -> none.getVisibility() == View.VISIBLE);
        assertTrue(none.getText().toString().contains("doesn't have any offer"));
    }

    @Test
    public void collectedTabShowsExpiredCouponsOnlyUnderTheSwitch() throws Exception {
        signIn("9822222222");
        String token = prefs().getString("token", ""), parent = prefs().getString("parent_id", "");
        CouponInfo coupons = RetrofitClient.getRetrofit().create(CouponInfo.class);
        // Coupon 14 is collected on a day long past, making it the one expired coupon of the tab.
        server.setToday(LocalDate.of(2020, 1, 1));
        assertEquals("success", coupons.collectCoupon(token, "14", parent, "2").execute().body().getStatus());
        server.setToday(null);
        assertEquals("success", coupons.collectCoupon(token, "1", parent, "1").execute().body().getStatus());
        assertEquals("success", coupons.collectCoupon(token, "4", parent, "2").execute().body().getStatus());
        // Redeeming coupon 4 gives its row Redeemed, while coupon 1 stays collected with an empty
        // status.
        assertEquals("success", coupons.sendQRCodeDetails(token, 4, Integer.parseInt(parent), "STORE-2-B41C", 2).execute().body().getStatus());
        setLocation(app, LAT, LON, "Mumbai");
        HomeActivity home = open(HomeActivity.class, null);
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(1);
        View tab = null;
        FragmentCollectedCoupons collected = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentCollectedCoupons) {
                tab = f.getView();
                collected = (FragmentCollectedCoupons) f;
            }
        }
        RecyclerView list = listed(tab, R.id.recyclerViewCoupons);
        // Offers appear in title case, and the expired coupon is absent until the switch is on.
        assertEquals(List.of("2 For 1", "Flat 20% Off"), column(list, R.id.txtOffer));
        assertEquals(List.of("Redeemed", ""), column(list, R.id.txtStatus));

        assertEquals(View.VISIBLE, tab.findViewById(R.id.llShowExpired).getVisibility());
        tab.findViewById(R.id.switchExpired).performClick();
        assertEquals(List.of("2 For 1", "Flat 20% Off", "Flat 50% Off"), column(list, R.id.txtOffer));
        assertEquals(List.of("Redeemed", "", "Expired"), column(list, R.id.txtStatus));
        assertTrue(logged("show_expired_clicked"));

        // The adapter in place is kept so the reload shows as a different adapter object replacing
        // it.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        collected.updateListAfterRedemption();
        waitFor("the reloaded list", () -> list.getAdapter() != shown);
        // The reload leaves the expired coupon out although the switch was on; clicking it off and
        // on again brings it back.
        assertEquals(List.of("2 For 1", "Flat 20% Off"), column(list, R.id.txtOffer));
        tab.findViewById(R.id.switchExpired).performClick();
        tab.findViewById(R.id.switchExpired).performClick();
        assertEquals(List.of("2 For 1", "Flat 20% Off", "Flat 50% Off"), column(list, R.id.txtOffer));
    }

    @Test
    public void searchFiltersByCouponOrStoreNameAndClearRestoresAll() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.imgSearch).performClick();
        Activity search = follow(home);
        RecyclerView list = listed(search.getWindow().getDecorView(), R.id.recyclerResult);
        List<String> all = column(list, R.id.txtProductName);
        // Search lists the ten coupons with no extra row.
        assertEquals(10, all.size());

        EditText query = search.findViewById(R.id.edtSearchQuery);
        query.setText("haircut");
        assertEquals(List.of("On Any Haircut, Weekdays Only"), column(list, R.id.txtProductName));
        // Mixed case still matches, and store names count: PiZ finds the pizza store's three
        // coupons, one of them by its product text.
        query.setText("PiZ");
        assertEquals(List.of("Mario's Pizza House", "Mario's Pizza House", "Mario's Pizza House"), column(list, R.id.txtStoreName));
        assertTrue(column(list, R.id.txtProductName).contains("With Any Order Above Rs 400"));
        // The clear icon shows while a query is typed; clicking it brings back the full list and
        // hides the icon.
        View clear = search.findViewById(R.id.imgClose);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals(all, column(list, R.id.txtProductName));
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void searchAnsweredWithAnHttpErrorShowsTheServerErrorAndTypingStaysQuiet() throws Exception {
        signIn("9811111111");
        // Errors are switched on before search opens, so its first load is the failing request.
        answerErrors();
        SearchActivity search = open(SearchActivity.class, null);
        waitFor("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.str_server_error), ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.edtSearchQuery)).setText("pizza");
        assertEquals(View.VISIBLE, search.findViewById(R.id.imgClose).getVisibility());
        // With nothing loaded, typing only shows the clear icon and the list gets no adapter.
        assertEquals(null, ((RecyclerView) search.findViewById(R.id.recyclerResult)).getAdapter());
    }

    /** A reused coupon row shows only its own coupon's overlay, and takes its color from the coupon's image once it arrives. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void collectedCouponRowShowsItsOwnOverlayAndImageColor() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        // An 8 by 8 bitmap filled with red is written as a PNG and given as the second coupon's
        // image path; native graphics mode gives it real pixels.
        File red = new File(app.getCacheDir(), "red.png");
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(red)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Status 2 for the first coupon and 1 for the second; binding both to one holder shows the
        // first row's overlay is cleared for the second.
        ArrayList<Coupon> rows = new ArrayList<>(List.of(coupon("2", ""), coupon("1", ", coupon_pic_url:'" + red.getPath() + "'")));
        CollectedCouponsAdapter adapter = new CollectedCouponsAdapter(screen, rows, list, screen, new boolean[1]);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        View overlay = row.itemView.findViewById(R.id.rlExpired);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.GONE, overlay.getVisibility());
        // The image is loaded later, so the wait ends once the row's gradient background takes red
        // as its first color.
        waitFor("the image's color", () -> ((GradientDrawable) row.itemView.getBackground()).getColors()[0] == Color.RED);
    }

    /** An active coupon past its expiry shows as expired, and paging reads the list that a search put in place. */
    @Test
    public void couponListMarksLapsedCouponsAndPagesTheFilteredList() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        // Status 1 with an expiry date long past, which the adapter must still mark as expired.
        ArrayList<Coupon> rows = new ArrayList<>(List.of(coupon("1", ", color:'E53935', expiry_date:'2020-01-15'")));
        CouponsAdapter collected = new CouponsAdapter(screen, rows, list, screen, new boolean[1], true, true);
        RecyclerView.ViewHolder row = collected.onCreateViewHolder(list, 0);
        collected.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.rlExpired).getVisibility());
        assertEquals("Expired", ((TextView) row.itemView.findViewById(R.id.txtStatus)).getText().toString());

        // paging is the one-element flag the adapter sets when it asks for more; the empty
        // listener leaves only that flag to observe.
        boolean[] paging = new boolean[1];
        CouponsAdapter found = new CouponsAdapter(screen, rows, list, screen, paging, false, false);
        found.setOnLoadMoreListener(() -> { });
        list.setAdapter(found);
        screen.setContentView(list);
        // Twelve copies and a trailing null entry make a longer list than the one the adapter was
        // built with.
        ArrayList<Coupon> longer = new ArrayList<>(Collections.nCopies(12, rows.get(0)));
        longer.add(null);
        found.filterList(longer);
        // Index 12 exists only in the filtered list, so reaching it and setting the flag shows
        // paging reads the list filterList put in place.
        list.scrollToPosition(12);
        HistoryTest.layOut(screen);
        assertTrue(paging[0]);
    }

    @Test
    public void scrollingOnLoadsEveryPageOfALongList() throws Exception {
        StringBuilder coupons = new StringBuilder();
        // Twenty-five coupons of one store, numbered in their sub-titles so the last one can be
        // checked.
        for (int i = 1; i <= 25; i++) {
            coupons.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"store_id\":1,\"name\":\"Tea\",\"title\":\"Tea\",")
                    .append("\"sub_title\":\"Offer ").append(i).append("\",\"offer\":\"10% OFF\",\"color\":\"546E7A\",")
                    .append("\"end_date\":\"2099-12-31\",\"expiry_date\":\"2099-12-31\",\"credits\":10}");
        }
        Path seed = Files.createTempFile("seed", ".json");
        Files.writeString(seed, "{\"stores\":[{\"id\":1,\"name\":\"Tea Stall\",\"city\":\"Mumbai\",\"latitude\":19.076,"
                + "\"longitude\":72.8777,\"qr_code\":\"STORE-1\"}],\"coupons\":[" + coupons + "]}");
        // The shared server is replaced by one seeded from the file, and BASE_URL follows it
        // before home opens.
        server.stop();
        server = new BackendServer(0, 3_600_000, seed);
        server.start();
        Constant.BASE_URL = server.getBaseUrl();

        RecyclerView list = listed(home().getWindow().getDecorView(), R.id.recyclerViewCoupons);
        list.scrollToPosition(10);
        // After scrolling to index 10 the count is 21: two pages of ten plus the footer.
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);
        // Any count other than 21 means the third page came; the final 25-row column shows all
        // coupons and no footer.
        waitFor("the third page", () -> list.getAdapter().getItemCount() != 21);
        List<String> offers = column(list, R.id.txtProductName);
        assertEquals(25, offers.size());
        assertEquals("Offer 25", offers.get(24));
    }

    @Test
    public void httpErrorRepliesShowTheServerError() throws Exception {
        RecyclerView list = listed(home().getWindow().getDecorView(), R.id.recyclerViewCoupons);
        answerErrors();
        // The error URL is kept so it can be restored while the expired-session server holds the
        // calls.
        String errors = Constant.BASE_URL, error = app.getString(R.string.str_server_error);
        list.scrollToPosition(10);
        // The first page was already loaded, so only the next page's request meets the error: one
        // toast.
        waitFor("the next page's error", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        open(HomeActivity.class, null);
        // A new home loads both tabs and each fails, bringing the count to 3.
        waitFor("both tabs' errors", () -> ShadowToast.shownToastCount() == 3);
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        // Both tabs find the session expired, and the renewal is answered with an error.
        Constant.BASE_URL = expiredSessions();
        open(HomeActivity.class, null);
        // Both tabs' first calls reach the server and wait there for permits.
        waitFor("both tabs' calls", () -> calls.size() == 2);
        Constant.BASE_URL = errors;
        // BASE_URL points back at the errors before the two replies go out, so the renewals that
        // follow fail; the count rising from 3 to 7 means four more toasts.
        replies.release(2);
        waitFor("both renewals' errors", () -> ShadowToast.shownToastCount() == 7);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bothTabsRenewAnExpiredSessionWithTheStoredMobile() throws Exception {
        signIn("9811111111");
        setLocation(app, LAT, LON, "Mumbai");
        Constant.BASE_URL = expiredSessions();
        // Four permits let both tabs' first calls and both renewals be answered.
        replies.release(4);
        open(HomeActivity.class, null);
        waitFor("both tabs' renewals", () -> calls.size() == 4);
        assertEquals(2, calls.stream().filter(c -> c.startsWith("/api/create-token ")).count());
        for (String c : calls) {
            // Each record is path, space and form, so only create-token calls are checked for the
            // stored mobile.
            assertTrue(c, !c.startsWith("/api/create-token ") || c.contains("mobile=9811111111"));
        }
    }

    @Test
    public void leavingHomeBeforeItsRepliesArriveIsQuiet() throws Exception {
        signIn("9811111111");
        setLocation(app, LAT, LON, "Mumbai");
        Constant.BASE_URL = expiredSessions();
        // setup takes the activity through create, start and resume, which sends both tabs' calls.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor("both tabs' calls", () -> calls.size() == 2);
        home.pause().stop().destroy();
        replies.release(2);
        // The sleep gives server threads and client callbacks time to deliver, and the idle runs
        // what they posted; still two calls means no renewal started for the destroyed screen.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.size());

        // Left while the renewals are on their way.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The new screen's two first calls are answered, and its two renewals bring the total to
        // 6.
        replies.release(2);
        waitFor("both tabs' renewals", () -> calls.size() == 6);
        home.pause().stop().destroy();
        replies.release(2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The late renewal replies started no screen from the destroyed home.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    /**
     * The current test's session-expired server, or null when none was made; stopExpired stops it.
     */
    private HttpServer expired;
    /** What each call to that server sent: its path, a space and its form. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /** One permit per reply that server may give. */
    private final Semaphore replies = new Semaphore(0);

    /** A server that finds every session expired, each reply waiting for a permit; returns its URL. */
    private String expiredSessions() throws IOException {
        expired = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets each blocked handler wait for its permit without holding up other
        // connections.
        expired.setExecutor(Executors.newCachedThreadPool());
        expired.createContext("/", exchange -> {
            // The call is recorded before blocking, so calls counts a request as soon as it
            // arrives while its reply still waits.
            calls.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only a release can free the handler; interrupts do not end the wait.
            replies.acquireUninterruptibly();
            byte[] body = "{\"status\":\"failure\",\"errCode\":\"1015\",\"description\":\"Your session has expired\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The status is 200; the expiry is told only in the JSON body's failure fields.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        expired.start();
        // The trailing slash is needed because Retrofit requires base URLs to end with one.
        return "http://127.0.0.1:" + expired.getAddress().getPort() + "/";
    }

    @After
    public void stopExpired() {
        // Releasing 100 permits frees any handler still waiting, so the server can stop at once
        // without threads blocked on replies.
        replies.release(100);
        if (expired != null) {
            expired.stop(0);
        }
    }
}
