package in.pay1.grahakapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import in.pay1.grahakapp.model.VerifyOtpMsg;
import in.pay1.grahakapp.utils.Constant;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests share: the backend stand-in on 127.0.0.1 with the app pointed at it, a signed-in
 * session, the device's location, and waiting for the app's network callbacks.
 */
@Config(shadows = AppTest.DeviceGeocoder.class)
public abstract class AppTest {
    /** Mumbai, where the seed data has the most coupons. */
    public static final double LAT = 19.0760, LON = 72.8777;
    protected BackendServer server;
    protected Application app;

    @Before
    public void startServer() {
        DeviceGeocoder.city = null;
        server = new BackendServer(0, 3_600_000);
        server.start();
        Constant.BASE_URL = server.getBaseUrl();
        app = ApplicationProvider.getApplicationContext();
    }

    @After
    public void stopServer() {
        server.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    /** Restarts the backend stand-in with tokens that expire three seconds after they are issued. */
    protected void tokensLastThreeSeconds() {
        server.stop();
        server = new BackendServer(0, 3000);
        server.start();
        Constant.BASE_URL = server.getBaseUrl();
    }

    private HttpServer failing;

    /** From now on the app's calls go to a server that answers every request with HTTP 500. */
    protected void answerErrors() throws IOException {
        if (failing == null) {
            failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            failing.createContext("/", exchange -> {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            });
            failing.start();
        }
        Constant.BASE_URL = "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
    }

    /** Opens the wireless settings from the screen's no-network dialog and comes back with the network on. */
    protected void backFromSettingsWithNetwork(Activity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        setNetwork(true);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    /** Turns the device's network on or off, as Utils.isNetworkAvailable reads it. */
    protected void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper until the condition holds, as network replies arrive on it. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in through the app's OTP calls and stores the session as SignUpActivity1 does. */
    protected VerifyOtpMsg signIn(String mobile) throws Exception {
        OtpMsg otpMsg = RetrofitClient.getRetrofit().create(OtpMsg.class);
        otpMsg.sendMsg(mobile).execute();
        VerifyOtpMsg reply = otpMsg.verifyOtp(mobile, server.otpFor(mobile)).execute().body();
        prefs().edit()
                .putString("token", reply.getToken())
                .putString("parent_id", reply.getData().getParent_id())
                .putString("customer_id", reply.getData().getCustomer_id())
                .putString("mobile", reply.getData().getMobileNo())
                .commit();
        return reply;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
    }

    /** The device's last known location and the city its geocoder names there. */
    public static void setLocation(Application app, double lat, double lon, String city) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        DeviceGeocoder.city = city;
    }

    /** The device's geocoder: every point lies in the city that setLocation gave. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static String city;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setLocality(city);
            return city == null ? Collections.emptyList() : Collections.singletonList(address);
        }
    }

    /** Starts the screen the way the app would, with the given extras. */
    protected <T extends Activity> T open(Class<T> screen, Intent extras) {
        Intent intent = new Intent(app, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen that the activity started last, opened for real. */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen was started", next != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
