/*
 * The entry screen. Without a stored token it goes to sign-up. Otherwise it wires the menu buttons
 * and, once location permission is known, builds a two-tab pager of new and collected coupons.
 * When permission is granted, the last known coordinates and city are saved to CustomerData before
 * the pager exists, so the fragments read fresh values. Each fragment is told whether permission
 * was granted. Returning to this screen recreates it, which repeats all of this.
 */
package in.pay1.grahakapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.pay1.grahakapp.AboutUsActivity;
import in.pay1.grahakapp.CreditsActivity;
import in.pay1.grahakapp.HelpActivity;
import in.pay1.grahakapp.HistoryActivity;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.SettingsActivity;
import in.pay1.grahakapp.analytics.EventsConstant;
import in.pay1.grahakapp.fragments.FragmentCollectedCoupons;
import in.pay1.grahakapp.fragments.FragmentNewCoupons;
import in.pay1.grahakapp.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Launcher. Without a stored token it sends the user to sign-up. Otherwise it stores the device's
 * last known location and its city, which the coupon lists read, and shows the new and collected
 * coupons in two tabs, with the way to the other screens.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Used only for the debug log written when the city lookup fails.
     */
    private static final String TAG = "HomeActivity";
    /**
     * Lets onRequestPermissionsResult pick out the answer to this screen's own request.
     */
    private static final int LOCATION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("CustomerData", MODE_PRIVATE);
        if (prefs.getString("token", "NoToken").matches("NoToken")) {
            startActivity(new Intent(this, SignUpActivity.class));
            finish();
            // Returning before setContentView stops the rest of onCreate from touching views that
            // were never inflated.
            return;
        }
        setContentView(R.layout.activity_home);
        EventsConstant.setSimpleEvent(EventsConstant.HOMESCREEN_VIEWED_E);
        registerMenu();

        // If permission is already granted, the lists load at once. Otherwise the pager is built
        // only when the permission answer arrives.
        if (Utils.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showCoupons(true);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST) {
            // A refusal still builds the pager, with both fragments told that location is
            // unavailable.
            showCoupons(Utils.verifyPermissions(grantResults));
        }
    }

    /**
     * Coming back from a coupon, a redemption or a linked account reloads both lists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // recreate runs onCreate again. That rebuilds both fragments and re-reads the location if
        // permission was granted.
        recreate();
    }

    private void showCoupons(final boolean permissionGranted) {
        if (permissionGranted) {
            // The location is stored before the pager is created, so the fragments see the new
            // values when they start.
            storeLocation();
        }
        ViewPager viewPager = findViewById(R.id.viewPager);
        // With this behaviour only the visible tab's fragment is resumed. The other tab stays
        // started but not resumed.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the new-coupons tab and any other position is the collected tab.
                // This must agree with getCount and getPageTitle.
                return position == 0 ? new FragmentNewCoupons(permissionGranted) : new FragmentCollectedCoupons(permissionGranted);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "New coupons" : "Collected";
            }
        });
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
    }

    /**
     * Keeps whatever was stored before when the device knows no location or its city.
     */
    @SuppressWarnings("MissingPermission")
    private void storeLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS fix is tried first, then the network one. Either can be null if the device has
        // no recent fix.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences("CustomerData", MODE_PRIVATE).edit();
        // The doubles are narrowed to float, the type the coupon listing calls send as latitude
        // and longitude.
        editor.putFloat("latitude", (float) location.getLatitude());
        editor.putFloat("longitude", (float) location.getLongitude());
        try {
            List<Address> addresses = new Geocoder(this, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // The city is saved only when the first address names a locality. Otherwise the
            // previously stored city stays.
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
                editor.putString("city", addresses.get(0).getLocality());
            }
        } catch (IOException e) {
            // If the lookup throws IOException, only the city is skipped. The coordinates put
            // above are still committed.
            Log.d(TAG, "No city for the location: " + e);
        }
        // commit() writes synchronously, so the fragments read the new values when they start.
        editor.commit();
    }

    private void registerMenu() {
        findViewById(R.id.imgSearch).setOnClickListener(v -> {
            EventsConstant.setSimpleEvent(EventsConstant.SEARCH_CLICKED_E);
            startActivity(new Intent(this, SearchActivity.class));
        });
        findViewById(R.id.btnEarnCredits).setOnClickListener(v -> {
            EventsConstant.setSimpleEvent(EventsConstant.EARN_CREDITS_CLICKED_E);
            startActivity(new Intent(this, EarnCreditsActivity.class));
        });
        // Each of these buttons opens its screen with no extras.
        open(R.id.btnMyCoupons, HistoryActivity.class);
        open(R.id.btnCredits, CreditsActivity.class);
        open(R.id.btnAccounts, AcountsListActivity.class);
        open(R.id.btnSettings, SettingsActivity.class);
        open(R.id.btnHelp, HelpActivity.class);
        open(R.id.btnAboutUs, AboutUsActivity.class);
    }

    private void open(int buttonId, final Class<?> screen) {
        // The Class is captured by the listener, so each button keeps the screen it was registered
        // with.
        findViewById(buttonId).setOnClickListener((View v) -> startActivity(new Intent(this, screen)));
    }
}
