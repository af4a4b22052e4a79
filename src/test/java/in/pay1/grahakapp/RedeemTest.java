/*
 * Robolectric tests that walk a signed-in user through the coupon screens: collecting from the
 * home list, the QR screen, and redeeming by scanning a store poster. Each test signs in with its
 * own number and opens a screen with intent extras. It waits on the asynchronous replies with
 * waitFor, then follows the started activity to the next screen. Coupon state is read back through
 * Retrofit calls, so what the screens show can be checked against the stored status. Scans are
 * answered with a poster code, and rendered QR bitmaps are decoded with ZXing to compare them with
 * the coupon code.
 */
package in.pay1.grahakapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import in.pay1.grahakapp.activity.HomeActivity;
import in.pay1.grahakapp.activity.TrackShopActivity;
import in.pay1.grahakapp.analytics.EventsConstant;
import in.pay1.grahakapp.model.Coupon;
import in.pay1.grahakapp.utils.Constant;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Collecting a coupon, its QR screen (card, credits, code, QR image, map), and redeeming it by
 * scanning the store's poster code.
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemTest extends AppTest {
    /**
     * Extra keys the QR screen is opened with. qrExtras fills them by position from the coupon's
     * getters, so this order must match its values array.
     */
    private static final String[] QR_EXTRAS = {"couponCode", "couponId", "store_id", "storeLat", "storeLong",
            "storeName", "productName", "offer", "imgUrl", "color"};

    @Test
    public void collectFromNewListThenRedeemWithStoreCode() throws Exception {
        // setLocation gives the user point that the map check below expects to find at LAT, LON.
        signIn("9876500001");
        setLocation(app, LAT, LON, "Mumbai");
        HomeActivity home = open(HomeActivity.class, null);
        RecyclerView list = home.findViewById(R.id.recyclerViewCoupons);
        // The list loads asynchronously. The wait needs an adapter that holds more than one item
        // before a row can be clicked.
        waitFor("the new coupons", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        // RecyclerView creates its row views only during layout. Measuring and laying it out at a
        // fixed 480x800 makes getChildAt(0) a real row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        // peek rather than get leaves the intent queued for follow. The row's coupon and store ids
        // are what the QR extras must carry later.
        Intent row = shadowOf(home).peekNextStartedActivity();
        String couponId = row.getStringExtra("coupon_id"), storeId = row.getStringExtra("store_id");
        CouponsActivity details = (CouponsActivity) follow(home);
        TextView cost = details.findViewById(R.id.txtCredits);
        // An empty txtCredits means the details reply has not arrived yet. Its text is the
        // coupon's cost, used below to compute the balance.
        waitFor("the coupon details", () -> cost.length() > 0);

        details.findViewById(R.id.btnCollect).performClick();
        waitFor("the QR screen", () -> shadowOf(details).peekNextStartedActivity() != null);
        // Collecting finishes the details screen and starts the QR screen in its place.
        assertTrue(details.isFinishing());
        assertTrue(loggedEvent(EventsConstant.COUPONS_COLLECTED_E));
        Intent toQr = shadowOf(details).peekNextStartedActivity();
        for (String extra : QR_EXTRAS) {
            assertTrue("extra " + extra, toQr.hasExtra(extra));
        }
        String code = toQr.getStringExtra("couponCode");
        // The code is four capital letters followed by the coupon id, so coupon id 4 yields a code
        // such as ABCD4.
        assertTrue(code, code.matches("[A-Z]{4}" + couponId));
        assertEquals(couponId, toQr.getStringExtra("couponId"));
        assertEquals(storeId, toQr.getStringExtra("store_id"));

        QRCodeActivity qr = (QRCodeActivity) follow(details);
        // The QR screen shows the balance after the spend. The account starts with 100 credits, so
        // a coupon costing 10 leaves "90".
        String credits = String.valueOf(100 - Integer.parseInt(cost.getText().toString()));
        waitFor("the credits", () -> text(qr, R.id.credits).equals(credits));
        assertEquals(toQr.getStringExtra("storeName"), text(qr, R.id.txtStoreName));
        assertEquals(toQr.getStringExtra("productName"), text(qr, R.id.txtProductName));
        assertEquals(code, text(qr, R.id.couponCode));
        // The QR image is decoded back from the ImageView's bitmap, so the picture itself must
        // encode the code, not just the text view.
        assertEquals(code, decodeQr(qr.findViewById(R.id.qrCode)));

        // The map: the user and the store as markers, the camera at their midpoint.
        List<double[]> points = new ArrayList<>();
        // Each entry under the GoogleMap log tag must carry a "(lat,lon)" pair. find takes the
        // first pair per line, kept in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleMap")) {
            Matcher m = Pattern.compile("\\((-?[\\d.]+),(-?[\\d.]+)\\)").matcher(item.msg);
            assertTrue(item.msg, m.find());
            points.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
        }
        // There are exactly three entries, in order: the user marker, the store marker and the
        // camera target.
        assertEquals(3, points.size());
        double storeLat = Double.parseDouble(toQr.getStringExtra("storeLat"));
        double storeLon = Double.parseDouble(toQr.getStringExtra("storeLong"));
        assertPoint(LAT, LON, points.get(0));
        assertPoint(storeLat, storeLon, points.get(1));
        // The camera target is the plain average of both points, so latitudes 19.0 and 19.2 give
        // 19.1.
        assertPoint((LAT + storeLat) / 2, (LON + storeLon) / 2, points.get(2));

        // Another store's poster: the screen stays and the coupon stays unredeemed.
        scan(qr, posterOf(storeId.equals("1") ? "2" : "1"));
        assertFalse(qr.isFinishing());
        // The status is read from the server and stays "1" after the wrong poster; only the
        // matching poster moves it to "2".
        assertEquals("1", statusOf(couponId, storeId));

        scan(qr, posterOf(storeId));
        // The QR screen finishes once the redemption reply arrives, so isFinishing marks that the
        // answer came back.
        waitFor("the redemption", qr::isFinishing);
        assertEquals("Coupon redeemed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("2", statusOf(couponId, storeId));
    }

    /** Too few credits is refused; a collected coupon's details open its QR screen, Show QR shows
     * the code with the mobile number, and TrackShopActivity redeems like the QR screen. */
    @Test
    public void refusedCollectCollectedCouponAndTrackShopRedeem() throws Exception {
        signIn("9876500002");
        // Coupon 11 at store 5 needs 500 credits, per the expected toast, while a new account has
        // 100. So Collect must start nothing and keep the screen open.
        CouponsActivity dear = open(CouponsActivity.class, adapterExtras("11", "5", false, null));
        waitFor("the coupon details", () -> ((TextView) dear.findViewById(R.id.txtCredits)).length() > 0);
        dear.findViewById(R.id.btnCollect).performClick();
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Not enough credits: this coupon needs 500 credits and you have 100", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dear).peekNextStartedActivity());
        assertFalse(dear.isFinishing());

        // Collected through the API first, so the details open with collectedFlag true and the
        // stored code. Collect must then forward that same code.
        Coupon collected = collect("4", "2");
        CouponsActivity details = open(CouponsActivity.class, adapterExtras("4", "2", true, collected.getCoupon_code()));
        waitFor("the coupon details", () -> ((TextView) details.findViewById(R.id.txtCredits)).length() > 0);
        details.findViewById(R.id.btnCollect).performClick();
        Intent toQr = shadowOf(details).peekNextStartedActivity();
        assertEquals(collected.getCoupon_code(), toQr.getStringExtra("couponCode"));
        Activity qr = follow(details);
        // Show QR opens a further screen with the code, the signed-in mobile number and a QR image
        // of the code.
        qr.findViewById(R.id.btnShowQrCode).performClick();
        Activity show = follow(qr);
        assertEquals(collected.getCoupon_code(), text(show, R.id.txtCouponCode));
        assertEquals("9876500002", text(show, R.id.txtMobile));
        assertEquals(collected.getCoupon_code(), decodeQr(show.findViewById(R.id.qrCode)));

        // TrackShopActivity gets the same extras the details screen built. Its balance of "90" is
        // the 100 starting credits minus coupon 4's cost.
        TrackShopActivity track = open(TrackShopActivity.class, toQr);
        waitFor("the credits", () -> text(track, R.id.credits).equals("90"));
        assertEquals(collected.getCoupon_code(), decodeQr(track.findViewById(R.id.qrCode)));
        scan(track, posterOf("2"));
        waitFor("the redemption", track::isFinishing);
        assertEquals("Coupon redeemed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("2", statusOf("4", "2"));
    }

    /** An expired session on the QR screen or the track-shop screen is renewed and the QR screen opened in its place with the coupon. */
    @Test
    public void expiredSessionReopensQrScreenWithItsCoupon() throws Exception {
        // The 3.1 s sleep in the loop outlasts the token life set here, so each screen's first
        // call meets an expired session.
        tokensLastThreeSeconds();
        signIn("9876500003");
        Coupon c = collect("4", "2");
        Intent extras = qrExtras(c);
        for (Class<? extends Activity> screen : List.of(QRCodeActivity.class, TrackShopActivity.class)) {
            Thread.sleep(3100);
            // The token is captured before opening, so the inequality below proves a renewal
            // stored a new one.
            String oldToken = prefs().getString("token", "");
            Activity qr = open(screen, extras);
            // Both screens answer the expired session by renewing and starting the QR screen again
            // with the same coupon.
            waitFor("the reopened screen", () -> shadowOf(qr).peekNextStartedActivity() != null);
            assertFalse(oldToken.equals(prefs().getString("token", "")));
            Intent again = shadowOf(qr).peekNextStartedActivity();
            for (String extra : QR_EXTRAS) {
                // Every extra must be carried over to the new QR screen unchanged.
                assertEquals(extra, extras.getStringExtra(extra), again.getStringExtra(extra));
            }
            // Following the new intent and reading its store name shows that the coupon data
            // reached the reopened screen; the old screen finishes.
            assertEquals(c.getStore_name(), text(follow(qr), R.id.txtStoreName));
            assertTrue(qr.isFinishing());
        }
    }

    /** On the QR screen and the track-shop screen, HTTP errors of the renewal, the credits and the redemption show the failure toasts, as one of the coupon's details does. */
    @Test
    public void httpErrorsOnTheCouponScreensShowTheFailureToasts() throws Exception {
        signIn("9876500004");
        Intent extras = qrExtras(collect("4", "2"));
        for (Class<? extends Activity> screen : List.of(QRCodeActivity.class, TrackShopActivity.class)) {
            // This server's customer-details reply reports an expired session, and the renewal
            // call then gets a 500. So the screen shows "Server error!!!" and reopens nothing.
            HttpServer renewalFails = expiredThenErrors();
            Activity expired = open(screen, extras);
            waitFor("the renewal's answer", () -> "Server error!!!".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(expired).peekNextStartedActivity());
            // Stops the local server and frees its port before the next setup takes over.
            renewalFails.stop(0);

            answerErrors();
            Activity qr = open(screen, extras);
            // After a failed credits call the progress dialog must be dismissed, or it would block
            // the screen.
            waitFor("the credits' answer", () -> "No Customer Details response received".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            scan(qr, posterOf("2"));
            // A failed redemption shows its toast and leaves the QR screen open for another try.
            waitFor("the redemption's answer", () -> "Server Error!!1".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(qr.isFinishing());
        }
        // The coupon details screen fails the same way, with the string resource instead of a
        // literal.
        open(CouponsActivity.class, adapterExtras("11", "5", false, null));
        waitFor("the coupon's answer", () -> app.getString(R.string.str_server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Without a network the QR screen and the track-shop screen offer the settings, and load once they turn it on. */
    @Test
    public void couponScreensLoadWhenTheNetworkIsOnAfterSettings() throws Exception {
        signIn("9876500005");
        Coupon c = collect("4", "2");
        for (Class<? extends Activity> screen : List.of(QRCodeActivity.class, TrackShopActivity.class)) {
            // With the network off the screen offers the settings. The helper returns from them
            // with the network on, and the screen must then load the balance and the QR code.
            setNetwork(false);
            Activity qr = open(screen, qrExtras(c));
            backFromSettingsWithNetwork(qr);
            waitFor("the credits", () -> text(qr, R.id.credits).equals("90"));
            assertEquals(c.getCoupon_code(), decodeQr(qr.findViewById(R.id.qrCode)));
        }
    }

    /** From now on the credits call answers an expired session and every other call HTTP 500. */
    private static HttpServer expiredThenErrors() throws IOException {
        // The reply is HTTP 200, so the expired session is reported only through this JSON body.
        byte[] expired = "{\"status\":\"failure\",\"errCode\":\"1015\",\"description\":\"Your session has expired\"}"
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port; the chosen one is read back for BASE_URL.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", exchange -> {
            boolean credits = exchange.getRequestURI().getPath().equals("/api/customer-details");
            // A length of -1 sends the 500 replies with no body. The credits reply sends exactly
            // the JSON bytes.
            exchange.sendResponseHeaders(credits ? 200 : 500, credits ? expired.length : -1);
            if (credits) {
                exchange.getResponseBody().write(expired);
            }
            // Closing the exchange completes the response; without it the client would wait for
            // the rest of the reply.
            exchange.close();
        });
        s.start();
        // Every request built from BASE_URL after this point goes to the local server.
        Constant.BASE_URL = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        return s;
    }

    /** The extras the QR screen is opened with, for a collected coupon. */
    private static Intent qrExtras(Coupon c) {
        Intent extras = new Intent();
        String[] values = {c.getCoupon_code(), c.getCoupon_id(), c.getStore_id(), c.getStore_latitude(),
                c.getStore_longitude(), c.getStore_name(), c.getName(), c.getOffer(), c.getCoupon_pic_url(), c.getColor()};
        // Index i pairs QR_EXTRAS[i] with values[i], so position 0 is couponCode and position 9 is
        // color.
        for (int i = 0; i < QR_EXTRAS.length; i++) {
            extras.putExtra(QR_EXTRAS[i], values[i]);
        }
        return extras;
    }

    /** The extras a coupon row of CouponsAdapter sends. */
    private static Intent adapterExtras(String couponId, String storeId, boolean collected, String code) {
        // The same keys the home list row sends. code may be null for a coupon not yet collected.
        return new Intent().putExtra("coupon_id", couponId).putExtra("distance", "1.00").putExtra("store_id", storeId)
                .putExtra("collectedFlag", collected).putExtra("couponCode", code);
    }

    /**
     * Collects synchronously on the test thread with the stored token and parent id. A reply
     * without a body throws here and fails the test.
     */
    private Coupon collect(String couponId, String storeId) throws Exception {
        return RetrofitClient.getRetrofit().create(CouponInfo.class).collectCoupon(prefs().getString("token", ""),
                couponId, prefs().getString("parent_id", ""), storeId).execute().body().getData();
    }

    /**
     * Reads the coupon's current status from the server, independent of what any screen shows.
     */
    private String statusOf(String couponId, String storeId) throws Exception {
        return RetrofitClient.getRetrofit().create(CouponInfo.class).getCouponDetails(prefs().getString("token", ""),
                couponId, prefs().getString("parent_id", ""), storeId).execute().body().getData().getStatus();
    }

    /** The code on the store's QR poster, as seed.json has it. */
    private static String posterOf(String storeId) {
        // The store id picks the entry at id minus 1, so store "2" gets the second code. Ids
        // outside 1 to 6 throw ArrayIndexOutOfBoundsException, and non-numeric ids throw
        // NumberFormatException.
        return new String[]{"STORE-1-7F3A", "STORE-2-B41C", "STORE-3-9E07", "STORE-4-52DA", "STORE-5-C3F8",
                "STORE-6-1A6E"}[Integer.parseInt(storeId) - 1];
    }

    /** Clicks Scan and answers the scanner's intent as the camera app would. */
    private static void scan(Activity screen, String contents) {
        screen.findViewById(R.id.btnScanQRCode).performClick();
        // get, not peek, removes the scanner intent from the queue, so later peeks see what the
        // screen starts next.
        Intent scanner = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intents.Scan.ACTION, scanner.getAction());
        // The result is delivered as a successful scan with contents in the scanner's RESULT
        // extra.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        // The app's answer to the scan arrives on the main looper.
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls until the main looper has work queued, meaning the app posted its answer. If 10 s
        // pass first, the scan fails.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no answer to the scan", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        waitFor("the answer", () -> true);
    }

    private static String decodeQr(ImageView view) throws Exception {
        // The drawable must be a BitmapDrawable, or the cast throws.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // With the stride equal to the width, pixels holds the image row by row, as
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns the luminance into black and white. decode throws if no QR code is
        // found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static boolean loggedEvent(String event) {
        // The trailing space makes the match exact: event "coupon" would not match a line "event
        // coupons_collected ...".
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("event " + event + " "));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertPoint(double lat, double lon, double[] point) {
        // A tolerance of 1e-4 degrees absorbs the rounding of coordinates printed in the log.
        assertEquals(lat, point[0], 1e-4);
        assertEquals(lon, point[1], 1e-4);
    }
}
