/*
 * Shows one collected coupon and lets the user redeem it. The coupon code is drawn as a QR bitmap,
 * the store and the user's saved location are put on a map, and the customer's credits are loaded,
 * all using extras from the launching Intent and values from the "CustomerData" preferences.
 * onCreate runs generateId, setData and registerEvent in that order and then checks the token and
 * network. If there is no network, a dialog opens wireless settings, and onActivityResult with
 * code 100 repeats the loading steps. A scan started here also returns through onActivityResult
 * and is sent by sendQRCodeDetails for redemption. An expired token is refreshed and the screen is
 * relaunched.
 */
package in.pay1.grahakapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import in.pay1.grahakapp.activity.ShowQRCodeActivity;
import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.model.CustomerDetailsResponse;
import in.pay1.grahakapp.model.NewTokenResponse;
import in.pay1.grahakapp.utils.Utils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implementing OnMapReadyCallback lets getMapAsync(this) hand the loaded map to onMapReady. Most
 * fields are shared between onCreate, onActivityResult and the network callbacks.
 */
public class QRCodeActivity extends AppCompatActivity implements OnMapReadyCallback {
    private Button btnSacnQRCode, btnShowQRCode;
    private ImageView imageView;
    private TextView credits;
    /**
     * Read from the "couponCode" extra. It is the text encoded in the QR image and also the source
     * of the numeric coupon id sent on redemption.
     */
    private String couponCode;
    private String storeLat;
    private String storeLong;
    /**
     * Holds "NoToken" when no token is stored. After a refresh it is replaced both here and in
     * preferences.
     */
    private String token;
    private String parent_id;
    private String mobile;
    /**
     * Both default to 200 when nothing is stored. Valid latitudes lie between -90 and 90, so
     * onMapReady can tell the default apart from a real position.
     */
    private float lat, lon;
    /**
     * One progress dialog, shown before each customer-details request and dismissed in both
     * callbacks of getCustomerDetails.
     */
    private ProgressDialog m_Dialog;
    private String language;
    private TextView coupon_code;
    private TextView textView1;
    private String store_id;
    private TextView txtProductName, txtStoreName;
    private ImageView imgProduct;
    private Button btnViewDetailsCoupons;
    private TextView txtOffer, txtUseCoupon;
    private CardView cardView;
    private Context mContext;
    private SupportMapFragment mapFragment;
    private GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        // generateId must run first, because setData and registerEvent use the views it looks up.
        // The click handler in registerEvent also relies on mContext, which setData assigns.
        generateId();
        setData();
        registerEvent();

        imageView = (ImageView) findViewById(R.id.qrCode);
        credits = (TextView) findViewById(R.id.credits);
        coupon_code = (TextView) findViewById(R.id.couponCode);
        textView1 = (TextView) findViewById(R.id.textView1);
        btnSacnQRCode = (Button) findViewById(R.id.btnScanQRCode);
        btnShowQRCode = (Button) findViewById(R.id.btnShowQrCode);
        Intent i = getIntent();
        couponCode = i.getStringExtra("couponCode");
        storeLat = i.getStringExtra("storeLat");
        storeLong = i.getStringExtra("storeLong");
        // Mode 0 equals Context.MODE_PRIVATE, so this is the same file the token refresh later
        // writes to.
        SharedPreferences sharedPreferences = getSharedPreferences("CustomerData", 0);
        token = sharedPreferences.getString("token", "NoToken");
        parent_id = sharedPreferences.getString("parent_id", "");
        store_id = i.getStringExtra("store_id");
        mobile = sharedPreferences.getString("mobile", "");
        lat = sharedPreferences.getFloat("latitude", 200);
        lon = sharedPreferences.getFloat("longitude", 200);
        language = sharedPreferences.getString("language", "");
        m_Dialog = new ProgressDialog(this);
        coupon_code.setText(couponCode);
        // matches with a plain word tests for whole-string equality. Any other value, including
        // the empty default, gets the Hindi text.
        if(language.matches("english")){
            textView1.setText(R.string.qr);
        }
        else{
            textView1.setText(R.string.qrHindi);
        }
        // The "NoToken" default means no token was ever saved. Sign-up is opened and this screen
        // finished, so pressing back does not return here.
        if (token.matches("NoToken")) {
            Intent intent = new Intent(this, SignUpActivity.class);
            startActivity(intent);
            finish();
        } else {
            final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is connected. In that case the
            // credits request, the QR code and the map are all skipped and the dialog is shown
            // instead.
            if (conMgr.getActiveNetworkInfo() != null) {
                m_Dialog.setTitle("Loading");
                m_Dialog.setMessage("Wait while loading...");
                m_Dialog.setCancelable(false);
                m_Dialog.show();
                getCustomerDetails();
                WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
                Display display = manager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int width = point.x;
                int height = point.y;
                int smallerDimension = width < height ? width : height;
                // For example, a 1080 by 1920 display gives 1080, and 1080 * 3 / 4 = 810 pixels,
                // so the code is sized to three quarters of the narrower side.
                smallerDimension = smallerDimension * 3 / 4;

                // An encoding failure only shows a toast. The map setup after it still runs.
                QRCodeEncoder encoder = new QRCodeEncoder(couponCode, null,
                        "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), smallerDimension);
                try {
                    Bitmap bitmap = encoder.encodeAsBitmap();
                    imageView.setImageBitmap(bitmap);

                } catch (Exception e) {
                    Toast.makeText(this, "Unable to generate QR code", Toast.LENGTH_LONG).show();
                }
                mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
                // getMapAsync calls onMapReady later, once the map is ready, so the markers are
                // not added here.
                mapFragment.getMapAsync(this);

            } else {
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle("Alert")
                        .setMessage("You need to turn on Internet to use this app").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                // Request code 100 is the one onActivityResult checks to retry
                                // loading after the user returns from settings.
                                startActivityForResult(intent, 100);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Cancel only closes the dialog, so the screen stays without
                                // credits, QR code or map.
                                arg0.dismiss();
                            }
                        }).create();
                alert.show();
            }
        }
        btnShowQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the QR view, passing only the coupon code, and finishes this screen.
                Intent i = new Intent(QRCodeActivity.this, ShowQRCodeActivity.class);
                i.putExtra("couponCode", couponCode);
                startActivity(i);
                finish();
            }
        });
        btnSacnQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ZXing integrator starts a scanner limited to QR codes, using camera 0, with
                // no beep and no saved image. Its result comes back to onActivityResult under the
                // integrator's own request code.
                IntentIntegrator integrator = new IntentIntegrator(QRCodeActivity.this);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                integrator.setPrompt("Scan!!");
                integrator.setCameraId(0);
                integrator.setBeepEnabled(false);
                integrator.setBarcodeImageEnabled(false);
                integrator.initiateScan();
            }
        });


    }

    private void registerEvent() {
        // Opens the coupon details screen marked as collected, with distance "0" and this coupon's
        // store id and code, then finishes. The id read from "couponId" is passed on under the key
        // "coupon_id".
        btnViewDetailsCoupons.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, CouponsActivity.class);
            final String couponId = getIntent().getStringExtra("couponId");
            intent.putExtra("coupon_id", couponId);
            String dist = "0";
            intent.putExtra("distance", dist);
            intent.putExtra("store_id", store_id);
            intent.putExtra("collectedFlag", true);
            intent.putExtra("couponCode",couponCode);
            startActivity(intent);
            finish();
        });
    }

    private void setData() {
        mContext = QRCodeActivity.this;
        // A missing storeName extra shows as an empty header. Inside the sentence below, string
        // concatenation turns it into the word "null".
        txtStoreName.setText(getIntent().getStringExtra("storeName"));
        txtProductName.setText(getIntent().getStringExtra("productName"));
        txtOffer.setText(getIntent().getStringExtra("offer"));
        // Glide loads the image URL asynchronously into imgProduct and ties the request to this
        // activity through with(mContext).
        Glide.with(mContext).load(getIntent().getStringExtra("imgUrl")).into(imgProduct);
        txtUseCoupon.setText("Visit "+getIntent().getStringExtra("storeName")+" Store to use this coupon.");
        cardView.setBackground(Utils.createGradient(getIntent().getStringExtra("color")));
    }

    private void generateId() {
        txtOffer = findViewById(R.id.txtOffer);
        txtProductName = findViewById(R.id.txtProductName);
        txtStoreName = findViewById(R.id.txtStoreName);
        imgProduct = findViewById(R.id.imgProduct);
        txtUseCoupon = findViewById(R.id.txtUseCoupon);
        btnViewDetailsCoupons = findViewById(R.id.btnViewCouponDetails);
        cardView = findViewById(R.id.cardParent);
    }

    private void getCustomerDetails() {
        Retrofit retrofit = RetrofitClient.getRetrofit();
        CustomerDetails customerDetails = retrofit.create(CustomerDetails.class);
        // The request carries the stored token and parent id. The answer arrives in one of the two
        // callbacks below.
        Call<CustomerDetailsResponse> call = customerDetails.getCustomerDetails(token, parent_id);
        call.enqueue(new Callback<CustomerDetailsResponse>() {
            @Override
            public void onResponse(Call<CustomerDetailsResponse> call, Response<CustomerDetailsResponse> response) {
                // A response with no body, such as an HTTP error, is routed to onFailure. That way
                // the dialog is still dismissed and a toast is shown.
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                m_Dialog.dismiss();
                // On success, only the credits text changes, with surrounding whitespace trimmed.
                // Any other status shows the server's description.
                if (response.body().getStatus().matches("success")) {
                    credits.setText(response.body().getData().getAvailable_credits().trim());
                } else {
                    Toast.makeText(QRCodeActivity.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();
                    // token expired: request a fresh one
                    if (response.body().getErrCode().matches("1015")) {
                        Retrofit retrofit = RetrofitClient.getRetrofit();
                        CustomerDetails create_new_token = retrofit.create(CustomerDetails.class);
                        // The refresh sends the current token, the parent id and the mobile
                        // number.
                        Call<NewTokenResponse> call3 = create_new_token.createNewToken(token, parent_id, mobile);

                        call3.enqueue(new Callback<NewTokenResponse>() {
                            @Override
                            public void onResponse(Call<NewTokenResponse> call, Response<NewTokenResponse> response) {
                                if (response.body() == null) {
                                    onFailure(call, new IOException(response.message()));
                                    return;
                                }
                                if(response.body().getStatus().matches("success")) {
                                    SharedPreferences preferences = getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("token",response.body().getToken());
                                    token = response.body().getToken();
                                    // commit writes synchronously, so the relaunched instance
                                    // reads the new token in its own onCreate.
                                    editor.commit();
                                    // The relaunch carries every extra this screen was
                                    // opened with, which onCreate and setData read again.
                                    Intent intent = new Intent(QRCodeActivity.this,QRCodeActivity.class);
                                    intent.putExtras(getIntent());
                                    startActivity(intent);
                                    finish();
                                }
                                else{
                                    // Any status other than success on the refresh sends the user
                                    // to sign-up and closes this screen.
                                    Intent i = new Intent(QRCodeActivity.this, SignUpActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            }

                            @Override
                            public void onFailure(Call<NewTokenResponse> call, Throwable t) {
                                // The dialog was already dismissed before the refresh started, so
                                // only a toast is needed here.
                                Toast.makeText(QRCodeActivity.this,"Server error!!!",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }


            @Override
            public void onFailure(Call<CustomerDetailsResponse> call, Throwable t) {
                // Dismissing first means the blocking, non-cancelable dialog does not stay up
                // after a failed request.
                m_Dialog.dismiss();
                Toast.makeText(QRCodeActivity.this, "No Customer Details response received", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * The public method taking a View has the form Android needs for a handler named in a layout's
     * onClick attribute. It opens the credits screen and finishes this one.
     */
    public void moveToCreditActivity(View view) {
        Intent i = new Intent(this, CreditsActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Same handler form as moveToCreditActivity. It only closes this screen.
     */
    public void moveBack(View view) {
        finish();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        LatLng myLocation = new LatLng(lat, lon);
        // The store coordinates arrive as strings in the extras and are parsed here each time the
        // map becomes ready.
        LatLng store = new LatLng(Float.parseFloat(storeLat), Float.parseFloat(storeLong));

        // 200 means no location is stored, so only the store is marked and centred.
        if (lat != 200) {
            MarkerOptions markerOptions = new MarkerOptions().position(myLocation);
            map.addMarker(markerOptions).setTitle("Your Location");
        }

        MarkerOptions storeOption = new MarkerOptions().position(store);
        map.addMarker(storeOption).setTitle("Store");

        // For example, a user at 12.0, 77.0 and a store at 12.2, 77.4 give a centre of 12.1, 77.2.
        // Zoom 15 shows street-level detail around that point.
        LatLng middle = lat != 200 ? new LatLng((lat + Float.parseFloat(storeLat)) / 2, (lon + Float.parseFloat(storeLong)) / 2) : store;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(middle, 15));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 comes back from the wireless settings screen. The steps below repeat the
        // loading done in onCreate.
        if (requestCode == 100) {
            // The settings screen returns no result, so the network itself is checked.
            if (Utils.isNetworkAvailable(this)) {
                m_Dialog.setTitle("Loading");
                m_Dialog.setMessage("Wait while loading...");
                m_Dialog.setCancelable(false);
                m_Dialog.show();
                getCustomerDetails();
                WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
                Display display = manager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int width = point.x;
                int height = point.y;
                int smallerDimension = width < height ? width : height;
                smallerDimension = smallerDimension * 3 / 4;

                QRCodeEncoder encoder = new QRCodeEncoder(couponCode, null,
                        "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), smallerDimension);
                try {
                    Bitmap bitmap = encoder.encodeAsBitmap();
                    imageView.setImageBitmap(bitmap);

                } catch (Exception e) {
                    Toast.makeText(this, "Unable to generate QR code", Toast.LENGTH_LONG).show();
                }
                mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
                mapFragment.getMapAsync(this);
            } else {
                Toast.makeText(this, "Please turn on your Internet", Toast.LENGTH_SHORT).show();
            }
        } else {
            // parseActivityResult returns null for request codes that are not the integrator's
            // own. getContents is null when the scan was cancelled, and then nothing is sent.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (result.getContents() != null) {
                    sendQRCodeDetails(result.getContents());
                }
            } else {
                Toast.makeText(this, "Nothing scanned", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sendQRCodeDetails(String scanCode) {
        // The check repeats here because the scan may finish after the connection has dropped.
        if (Utils.isNetworkAvailable(this)) {
            Retrofit retrofit = RetrofitClient.getRetrofit();
            CouponInfo couponServices = retrofit.create(CouponInfo.class);
            // the numeric coupon id follows the first four characters of the coupon code
            Call<RedeemCouponResponse> call = couponServices.sendQRCodeDetails(token,
                    Integer.parseInt(couponCode.substring(4, couponCode.length())), Integer.parseInt(parent_id), scanCode, Integer.parseInt(store_id));
            call.enqueue(new Callback<RedeemCouponResponse>() {
                @Override
                public void onResponse(Call<RedeemCouponResponse> call, Response<RedeemCouponResponse> response) {
                    if (response.body() == null) {
                        onFailure(call, new IOException(response.message()));
                        return;
                    }
                    // Only a success status gives feedback: it shows the server's description and
                    // closes the screen. Other statuses leave the screen as it is.
                    if (response.body().getStatus().matches("success")) {
                        Toast.makeText(QRCodeActivity.this, response.body().getDescription(), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }

                @Override
                public void onFailure(Call<RedeemCouponResponse> call, Throwable t) {
                    // Network errors and responses without a body both end here, as a short toast.
                    Toast.makeText(QRCodeActivity.this, "Server Error!!1", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        }
    }
}
