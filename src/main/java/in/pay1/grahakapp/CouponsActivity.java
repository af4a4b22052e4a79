/*
 * Shows one coupon fetched from the server and lets the user collect it or open its QR screen.
 * onCreate reads the intent extras and the stored session from the CustomerData preferences, then
 * requests the details. The button does nothing until coupon is set. Collecting sends the same ids
 * and hands the coupon in the server's reply to QRCodeActivity. A non-success status goes through
 * onError, which on code 1015 renews the token and restarts this screen with its original intent.
 */
package in.pay1.grahakapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.analytics.EventsConstant;
import in.pay1.grahakapp.model.Coupon;
import in.pay1.grahakapp.model.CouponResponse;
import in.pay1.grahakapp.model.NewTokenResponse;
import in.pay1.grahakapp.utils.Utils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One coupon, from the extras coupon_id, distance, store_id, collectedFlag and couponCode. A coupon
 * not yet collected can be collected for its credits; a collected one opens its QR screen.
 */
public class CouponsActivity extends AppCompatActivity {
    /**
     * The session values come from the CustomerData preferences. couponId, distance and storeId
     * come from the launching intent and are passed unchanged to both coupon calls.
     */
    private String token, parent_id, mobile, couponId, distance, storeId;
    /**
     * Chooses the button's label and action. It is set once from the intent and never changes,
     * because a successful collect leaves this screen.
     */
    private boolean collectedFlag;
    /**
     * Stays null until getCouponDetails succeeds. The button handler relies on this to ignore taps
     * before the details arrive.
     */
    private Coupon coupon;
    /**
     * Created only on the signed-in, online path, which is the only path that can set coupon. So
     * the dialog exists whenever the button can reach collectCoupon.
     */
    private ProgressDialog progress;
    private TextView txtStoreName, txtOffer, txtProductName, txtSubTitle, txtEndDate, txtDistance, txtCredits;
    private ImageView imgProduct;
    private Button btnCollect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons);
        txtStoreName = findViewById(R.id.txtStoreName);
        txtOffer = findViewById(R.id.txtOffer);
        txtProductName = findViewById(R.id.txtProductName);
        txtSubTitle = findViewById(R.id.txtSubTitle);
        txtEndDate = findViewById(R.id.txtEndDate);
        txtDistance = findViewById(R.id.txtDistance);
        txtCredits = findViewById(R.id.txtCredits);
        imgProduct = findViewById(R.id.imgProduct);
        btnCollect = findViewById(R.id.btnCollect);

        Intent intent = getIntent();
        couponId = intent.getStringExtra("coupon_id");
        distance = intent.getStringExtra("distance");
        storeId = intent.getStringExtra("store_id");
        // Defaults to false, so a launch without this extra treats the coupon as not yet
        // collected.
        collectedFlag = intent.getBooleanExtra("collectedFlag", false);
        btnCollect.setText(collectedFlag ? "Show QR code" : "Collect");

        SharedPreferences prefs = getSharedPreferences("CustomerData", MODE_PRIVATE);
        // "NoToken" is the default that marks a missing session. The check below tests for it.
        token = prefs.getString("token", "NoToken");
        parent_id = prefs.getString("parent_id", "");
        mobile = prefs.getString("mobile", "");

        findViewById(R.id.imgBack).setOnClickListener(v -> finish());
        btnCollect.setOnClickListener(v -> {
            // Nothing to act on until the details have arrived.
            if (coupon == null) {
                return;
            }
            if (collectedFlag) {
                openQRCode(coupon);
            } else {
                collectCoupon();
            }
        });

        // matches tests the whole string against a regex. With this plain pattern it acts like
        // equals. Without a token the user is sent to sign-up and no request is made.
        if (token.matches("NoToken")) {
            startActivity(new Intent(this, SignUpActivity.class));
            finish();
        } else if (Utils.isNetworkAvailable(this)) {
            progress = new ProgressDialog(this);
            progress.setTitle(getString(R.string.str_loading));
            progress.setMessage(getString(R.string.str_wait_while_loading));
            progress.setCancelable(false);
            progress.show();
            getCouponDetails();
        } else {
            // When offline, only a toast is shown. coupon stays null, so the button keeps ignoring
            // taps and nothing retries.
            Toast.makeText(this, getString(R.string.str_internet_permission), Toast.LENGTH_LONG).show();
        }
    }

    private void getCouponDetails() {
        CouponInfo couponInfo = RetrofitClient.getRetrofit().create(CouponInfo.class);
        // RetrofitClient posts callbacks to the main thread, so the views can be updated directly
        // in here.
        couponInfo.getCouponDetails(token, couponId, parent_id, storeId).enqueue(new Callback<CouponResponse>() {
            @Override
            public void onResponse(Call<CouponResponse> call, Response<CouponResponse> response) {
                // Retrofit gives a null body for an unsuccessful HTTP reply. Passing that to
                // onFailure dismisses the dialog and shows the same server-error toast.
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                progress.dismiss();
                if (response.body().getStatus().matches("success")) {
                    coupon = response.body().getData();
                    showCoupon();
                    // The analytics event records whether the coupon was opened from the collected
                    // list or the new one.
                    EventsConstant.couponClicked(coupon.getName(), collectedFlag ? "collected" : "new", coupon.getStore_id());
                } else {
                    onError(response.body().getDescription(), response.body().getErrCode());
                }
            }

            @Override
            public void onFailure(Call<CouponResponse> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(CouponsActivity.this, getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showCoupon() {
        txtStoreName.setText(coupon.getStore_name());
        txtOffer.setText(coupon.getTitle());
        txtProductName.setText(coupon.getName());
        txtSubTitle.setText(coupon.getSub_title() + "\n" + coupon.getOffer());
        txtEndDate.setText(coupon.getEnd_date());
        // A distance extra of "2.5" shows as "2.5 km". A missing extra leaves the field empty.
        txtDistance.setText(distance == null ? "" : distance + " km");
        txtCredits.setText(coupon.getCredits());
        findViewById(R.id.cardCoupon).setBackground(Utils.createGradient(coupon.getColor()));
        Glide.with(this).load(coupon.getCoupon_pic_url())
                .placeholder(R.drawable.fortune2)
                .error(R.drawable.fortune2).into(imgProduct);
    }

    /**
     * Spends the coupon's credits on the server, which answers with the coupon code.
     */
    private void collectCoupon() {
        // This reuses the dialog created in onCreate. It is the same one that getCouponDetails
        // dismissed.
        progress.show();
        CouponInfo couponInfo = RetrofitClient.getRetrofit().create(CouponInfo.class);
        couponInfo.collectCoupon(token, couponId, parent_id, storeId).enqueue(new Callback<CouponResponse>() {
            @Override
            public void onResponse(Call<CouponResponse> call, Response<CouponResponse> response) {
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                progress.dismiss();
                if (response.body().getStatus().matches("success")) {
                    Toast.makeText(CouponsActivity.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();
                    // The event uses the details loaded earlier. The QR screen instead gets the
                    // reply's data, which carries the coupon code the collect produced.
                    EventsConstant.couponCollected(coupon.getName(), "new", coupon.getStore_id());
                    openQRCode(response.body().getData());
                } else {
                    onError(response.body().getDescription(), response.body().getErrCode());
                }
            }

            @Override
            public void onFailure(Call<CouponResponse> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(CouponsActivity.this, getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * After a collect this receives the collect reply. For an already collected coupon it receives
     * the details reply. Either one must carry the code, the ids and the store coordinates the QR
     * screen reads.
     */
    private void openQRCode(Coupon collected) {
        Intent intent = new Intent(this, QRCodeActivity.class);
        intent.putExtra("couponCode", collected.getCoupon_code());
        intent.putExtra("couponId", collected.getCoupon_id());
        intent.putExtra("store_id", collected.getStore_id());
        intent.putExtra("storeLat", collected.getStore_latitude());
        intent.putExtra("storeLong", collected.getStore_longitude());
        intent.putExtra("storeName", collected.getStore_name());
        intent.putExtra("productName", collected.getName());
        intent.putExtra("offer", collected.getOffer());
        intent.putExtra("imgUrl", collected.getCoupon_pic_url());
        intent.putExtra("color", collected.getColor());
        startActivity(intent);
        // Finishing means Back from the QR screen skips this one, so the user does not return to
        // the "Collect" state.
        finish();
    }

    /**
     * Shows the server's description. Error code 1015 gets a new token, which is saved, and then
     * this screen is opened again; a refused renewal sends the user to sign-up.
     */
    private void onError(String description, String errCode) {
        Toast.makeText(this, description, Toast.LENGTH_SHORT).show();
        // Any other error code ends with the toast alone.
        if (!errCode.matches("1015")) {
            return;
        }
        CustomerDetails customerDetails = RetrofitClient.getRetrofit().create(CustomerDetails.class);
        // The expired token is sent in the header, together with parent_id and mobile, to obtain a
        // replacement.
        customerDetails.createNewToken(token, parent_id, mobile).enqueue(new Callback<NewTokenResponse>() {
            @Override
            public void onResponse(Call<NewTokenResponse> call, Response<NewTokenResponse> response) {
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                if (response.body().getStatus().matches("success")) {
                    SharedPreferences.Editor editor = getSharedPreferences("CustomerData", Context.MODE_PRIVATE).edit();
                    editor.putString("token", response.body().getToken());
                    // commit writes synchronously, so the restarted screen reads the new token in
                    // its onCreate.
                    editor.commit();
                    // Copying getIntent() keeps every extra, so the restarted screen asks for the
                    // same coupon again with the new token.
                    startActivity(new Intent(getIntent()));
                } else {
                    startActivity(new Intent(CouponsActivity.this, SignUpActivity.class));
                }
                // Finishing in both branches keeps the instance that holds the old token off the
                // back stack.
                finish();
            }

            @Override
            public void onFailure(Call<NewTokenResponse> call, Throwable t) {
                // A failed renewal leaves this screen open with nothing loaded and no retry.
                Toast.makeText(CouponsActivity.this, getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
