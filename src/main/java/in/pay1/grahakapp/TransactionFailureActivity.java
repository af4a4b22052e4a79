/*
 * Shows a failed transaction's order id, date and time from the launching intent, beside the
 * coupon it used, which is fetched from the server. onCreate reads the CustomerData preferences
 * and the intent extras. Without a stored token it opens sign-up; otherwise it checks connectivity
 * and either starts the coupon request behind a progress dialog or offers the wireless settings,
 * and onActivityResult retries on return. A successful response fills the image, store name and
 * coupon name and tints the card with a gradient built from a server-supplied hex color. Error
 * code 1015 makes it fetch a new token, save it and reopen this screen with the same extras.
 */
package in.pay1.grahakapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;

import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.model.CouponResponse;
import in.pay1.grahakapp.model.NewTokenResponse;
import in.pay1.grahakapp.utils.Utils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Screen state comes from onCreate; getCouponDetails and onActivityResult depend on the fields
 * filled there, so neither may run before onCreate has read the preferences and extras.
 */
public class TransactionFailureActivity extends AppCompatActivity {

    private LinearLayout card;
    /**
     * Intent extras and stored customer values; the token refresh path passes the extras on
     * unchanged to the restarted copy of this activity.
     */
    private String order_id, date, time, coupon_id, parent_id, mobile, color, store_id;
    private ImageView imageView;
    /**
     * token is overwritten after a successful refresh; offer is shown as-is from the intent and is
     * never taken from the server response.
     */
    private String language, token, offer;
    private TextView textView1, textView2, textView6, textView8, textView9, textView10, textView11;
    /**
     * Shown before each coupon request and dismissed in both callbacks of getCouponDetails, so
     * every request must end in one of them to release the non-cancelable dialog.
     */
    private ProgressDialog progress;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_failure);
        card = (LinearLayout) findViewById(R.id.cardView);
        imageView = (ImageView) findViewById(R.id.imageView);

        textView1 = (TextView) findViewById(R.id.textView);
        textView2 = (TextView) findViewById(R.id.textView2);
        textView6 = (TextView) findViewById(R.id.textView6);
        textView8 = (TextView) findViewById(R.id.textView8);
        textView9 = (TextView) findViewById(R.id.textView9);
        textView10 = (TextView) findViewById(R.id.textView10);
        textView11 = (TextView) findViewById(R.id.textView11);

        progress = new ProgressDialog(this);

        SharedPreferences prefs = getSharedPreferences("CustomerData", MODE_PRIVATE);
        language = prefs.getString("language", "");

        // "NoToken" is the marker for "no token stored"; the check below relies on this exact
        // default.
        token = prefs.getString("token", "NoToken");
        parent_id = prefs.getString("parent_id", "");
        mobile = prefs.getString("mobile", "");

        Intent intent = getIntent();
        order_id = intent.getStringExtra("order_id");
        date = intent.getStringExtra("date");
        time = intent.getStringExtra("time");
        coupon_id = intent.getStringExtra("coupon_id");
        store_id = intent.getStringExtra("store_id");
        offer = intent.getStringExtra("offer");

        // matches needs the whole string to match, so only exactly "english" picks the English
        // text; any other value, including the empty default, shows the Hindi string.
        if (language.matches("english")) {
            textView1.setText(R.string.transactionfail);
        } else {
            textView1.setText(R.string.transactionfailHindi);
        }

        // With no token the screen opens sign-up and fills in none of the transaction fields.
        if (token.matches("NoToken")){
            Intent intent_signup = new Intent(TransactionFailureActivity.this,SignUpActivity.class);
            startActivity(intent_signup);
        }else {

            textView2.setText(":   " + order_id);

            textView6.setText(":   " + date);

            textView8.setText(":   " + time);

            // getActiveNetworkInfo returns null when no default network is connected, which is the
            // only case treated as offline here.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false);
                progress.show();

                getCouponDetails();

            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("Alert")
                        .setMessage("You need to turn on Internet to use this app")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                // Request code 100 is the one onActivityResult checks before
                                // retrying the coupon request.
                                startActivityForResult(intent,100);

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
                alertDialog.show();
            }
        }
    }

    /**
     * Builds the coupon service from the shared Retrofit client and runs the call asynchronously;
     * both callbacks run on the main thread, so they may touch the views directly.
     */
    private void getCouponDetails() {
        Retrofit retrofit = RetrofitClient.getRetrofit();
        CouponInfo couponInfo = retrofit.create(CouponInfo.class);

        Call<CouponResponse> call = couponInfo.getCouponDetails(token, coupon_id, parent_id,store_id);
        call.enqueue(new Callback<CouponResponse>() {
            @Override
            public void onResponse(Call<CouponResponse> call, Response<CouponResponse> response) {
                progress.dismiss();
                // Retrofit leaves body null for non-2xx replies; routing that to this callback's
                // onFailure gives the same "Server error!!!" toast as a network failure.
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                if (response.body().getStatus().matches("success")) {

                    // Glide loads the picture asynchronously, showing fortune2 while loading and
                    // when the URL fails.
                    Glide.with(TransactionFailureActivity.this)
                            .load(response.body().getData().getCoupon_pic_url())
                            .placeholder(R.drawable.fortune2)
                            .error(R.drawable.fortune2)
                            .into(imageView);

                    // Lowercasing first makes camelCase produce title case, e.g. "FLAT 50 OFF"
                    // becomes "flat 50 off", then "Flat 50 Off".
                    textView10.setText(camelCase(offer.toLowerCase()));

                    textView9.setText(camelCase(response.body().getData().getStore_name().toLowerCase()));
                    textView11.setText(camelCase(response.body().getData().getName().toLowerCase()));

                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                    // The server color has no leading '#'; it must be six or eight hex digits,
                    // such as "FF5722", or parseColor throws IllegalArgumentException.
                    int startColor = Color.parseColor("#"+response.body().getData().getColor());
                    int endColor = ContextCompat.getColor(TransactionFailureActivity.this, R.color.defaultBackgroundColor);
                    int middleColor = lighter(startColor, 0.5f);
                    // Two-stop gradient from the server color at top left to its half-lightened
                    // version at bottom right, with rounded corners; the default background color
                    // becomes the text color so the labels read on the tinted card.
                    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                            startColor, middleColor});
                    gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    gradient.setGradientCenter(0.9166f, 0.70f);
                    gradient.setCornerRadius(30f);

                    card.setBackground(gradient);

                    textView9.setTextColor(endColor);
                    textView10.setTextColor(endColor);
                    textView11.setTextColor(endColor);

                }else {
                    // Any non-success status shows the server's description; only code 1015 goes
                    // on to request a new token.
                    Toast.makeText(TransactionFailureActivity.this,response.body().getDescription(),Toast.LENGTH_SHORT).show();
                    if (response.body().getErrCode().matches("1015")){

                        Retrofit retrofit = RetrofitClient.getRetrofit();
                        CustomerDetails customerDetails = retrofit.create(CustomerDetails.class);

                        // The new-token request sends the current token along with parent_id and
                        // mobile from the preferences.
                        Call<NewTokenResponse> call_new_token = customerDetails.createNewToken(token,parent_id,mobile);
                        call_new_token.enqueue(new Callback<NewTokenResponse>() {
                            @Override
                            public void onResponse(Call<NewTokenResponse> call, Response<NewTokenResponse> response) {
                                if (response.body() == null) {
                                    onFailure(call, new IOException(response.message()));
                                    return;
                                }

                                if (response.body().getStatus().matches("success")){

                                    SharedPreferences prefs = getSharedPreferences("CustomerData", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();

                                    // commit writes synchronously, so the saved token is already
                                    // stored when the restarted activity reads CustomerData in its
                                    // onCreate.
                                    editor.putString("token",response.body().getToken());
                                    token = response.body().getToken();
                                    editor.commit();
                                    // A fresh instance repeats the whole load with the new token,
                                    // carrying over all six extras this screen read.
                                    Intent intent = new Intent(TransactionFailureActivity.this,TransactionFailureActivity.class);
                                    intent.putExtra("order_id",order_id);
                                    intent.putExtra("date",date);
                                    intent.putExtra("time",time);
                                    intent.putExtra("coupon_id",coupon_id);
                                    intent.putExtra("store_id",store_id);
                                    intent.putExtra("offer",offer);
                                    startActivity(intent);

                                }else {
                                    // A refresh that does not return success sends the user to
                                    // sign-up.
                                    Intent intent = new Intent(TransactionFailureActivity.this,SignUpActivity.class);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onFailure(Call<NewTokenResponse> call, Throwable t) {
                                // The progress dialog was already dismissed before the refresh
                                // began, so a failure here only shows a toast.
                                Toast.makeText(TransactionFailureActivity.this,"Server error!!!",Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<CouponResponse> call, Throwable t) {

                progress.dismiss();
                Toast.makeText(TransactionFailureActivity.this, "Server error!!!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    // Capitalizes the first ASCII letter of each space-separated word
    private String camelCase(String input) {

        // Works on a copy in place, so length and non-letter characters are kept; an empty string
        // comes back empty.
        StringBuilder titleCase = new StringBuilder(input);
        boolean nextTitleCase = true;

        for (int i = 0; i < titleCase.length(); i++) {
            char c = titleCase.charAt(i);

            // A space re-arms capitalisation, so runs of spaces are fine: "big  bazaar" becomes
            // "Big  Bazaar".
            if (c == ' ') {
                nextTitleCase = true;
            } else if (nextTitleCase) {
                // Only a-z is raised; a word starting with a digit or other character is left as
                // is and still consumes the flag, so "1st floor" stays "1st Floor".
                if (c >= 'a' && c <= 'z') {
                    c = Character.toUpperCase(c);
                    titleCase.setCharAt(i, c);
                }
                nextTitleCase = false;
            }
        }

        return titleCase.toString();
    }

    /**
     * Derives the card colors from the image's vibrant swatch; with no such swatch it falls back
     * to the default background color with default text color, otherwise vibrant color with
     * background-colored text.
     */
    private void setCardViewColor(Bitmap bitmap) {
        Palette p = Palette.from(bitmap).generate();
        Palette.Swatch vibrantSwatch = p.getVibrantSwatch();

        int startColor = ContextCompat.getColor(this, R.color.defaultBackgroundColor);
        int endColor = ContextCompat.getColor(this, R.color.defaultTextColor);

        if (vibrantSwatch != null) {
            startColor = vibrantSwatch.getRgb();
            endColor = ContextCompat.getColor(this, R.color.defaultBackgroundColor);
        }

        int middleColor = lighter(startColor, 0.5f);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                startColor, middleColor});
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setGradientCenter(0.9166f, 0.70f);
        gradient.setCornerRadius(30f);

        card.setBackground(gradient);

        textView9.setTextColor(endColor);
        textView10.setTextColor(endColor);
        textView11.setTextColor(endColor);
    }

    /**
     * Blends each RGB channel toward white by factor, keeping alpha: the result is c*(1-factor) +
     * 255*factor, so factor 0 keeps the color and 1 gives white.
     */
    public static int lighter(int color, float factor) {
        // With factor 0.5 a channel of 100 gives (100*0.5/255 + 0.5)*255 = 177.5, truncated to
        // 177; 0 gives 127 and 255 stays 255.
        int red = (int) ((Color.red(color) * (1 - factor) / 255 + factor) * 255);
        int green = (int) ((Color.green(color) * (1 - factor) / 255 + factor) * 255);
        int blue = (int) ((Color.blue(color) * (1 - factor) / 255 + factor) * 255);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Public with a View parameter, the shape a layout onClick attribute needs; it starts
     * HistoryActivity as a new activity.
     */
    public void moveBack(View view) {

        Intent intent = new Intent(TransactionFailureActivity.this, HistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Same click-handler shape as moveBack, opening HelpActivity.
     */
    public void moveToHelpActivity(View view) {

        Intent intent = new Intent(TransactionFailureActivity.this, HelpActivity.class);
        startActivity(intent);
    }

    /**
     * Settings returns no result, so the reload runs for request 100 whenever the network is on
     * again. Otherwise only a toast is shown.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (Utils.isNetworkAvailable(this)) {
                // Same dialog setup as in onCreate, so getCouponDetails' callbacks dismiss it the
                // same way.
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false);
                progress.show();

                getCouponDetails();

            } else {
                Toast.makeText(this,"You need Internet to use this app",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
