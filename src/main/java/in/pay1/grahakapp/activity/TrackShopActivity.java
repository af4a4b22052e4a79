/*
 * Shows one collected coupon: its code as a QR image, the customer's available credits, and a map
 * with the store and, if one is saved, the customer's location. onCreate reads the coupon and
 * store from the launching Intent and the session from the "CustomerData" preferences, then loads
 * credits, draws the QR code and requests the map when a network is active. If no network is
 * active, a dialog sends the user to wireless settings, and onActivityResult with request code 100
 * repeats that same loading. Other results come from the zxing scanner, whose content is posted by
 * sendQRCodeDetails to redeem the coupon, and the activity closes on success.
 */
package in.pay1.grahakapp.activity;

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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import in.pay1.grahakapp.CouponInfo;
import in.pay1.grahakapp.CouponsActivity;
import in.pay1.grahakapp.CreditsActivity;
import in.pay1.grahakapp.CustomerDetails;
import in.pay1.grahakapp.QRCodeActivity;
import in.pay1.grahakapp.QRCodeEncoder;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.RedeemCouponResponse;
import in.pay1.grahakapp.RetrofitClient;
import in.pay1.grahakapp.model.CustomerDetailsResponse;
import in.pay1.grahakapp.model.NewTokenResponse;
import in.pay1.grahakapp.utils.Utils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Receives the map through onMapReady after getMapAsync is called, and the scanner and settings
 * results through onActivityResult.
 */
public class TrackShopActivity extends AppCompatActivity implements OnMapReadyCallback {

    private TextView credits;
    private String token,mobile;
    private ProgressDialog progress;
    private TextView coupon_code;
    private ImageView imageView;
    private SupportMapFragment mapFragment;
    /**
     * Customer coordinates read from preferences; 200 is the default when none is stored, a value
     * outside the valid latitude range of -90 to 90.
     */
    private float lat,lon;
    /**
     * storeLat and storeLong stay as Intent strings and are only parsed to floats in onMapReady.
     */
    private String storeLat,storeLong,couponCode,language,parent_id,store_id;
    private TextView textView1;
    private Button btnSacnQRCode,btnShowQRCode;
    private GoogleMap map;

    private TextView txtOffer,txtProductName,txtStoreName,txtUseCoupon;
    private ImageView imgProduct;
    private CardView cardView;
    private Button btnViewDetailsCoupons;
    private Context mContext;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_shop);
        // generateId must run before registerEvent, because registerEvent sets a listener on the
        // button that generateId looks up.
        generateId();
        setData();
        registerEvent();



        imageView= (ImageView) findViewById(R.id.qrCode);
        credits= (TextView) findViewById(R.id.credits);
        coupon_code= (TextView) findViewById(R.id.couponCode);
        textView1=(TextView) findViewById(R.id.textView1);
        btnSacnQRCode= (Button) findViewById(R.id.btnScanQRCode);
        btnShowQRCode= (Button) findViewById(R.id.btnShowQrCode);


        // Extras sent by the launching screen; couponCode is shown as text, drawn as a QR code and
        // later cut up in sendQRCodeDetails.
        Intent intent=getIntent();
        couponCode= intent.getStringExtra("couponCode");
        storeLat=intent.getStringExtra("storeLat");
        storeLong=intent.getStringExtra("storeLong");
        //UserData
        SharedPreferences sharedPreferences=getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
        token= sharedPreferences.getString("token","NoToken");
        parent_id= sharedPreferences.getString("parent_id","");
        store_id=intent.getStringExtra("store_id");
        mobile=sharedPreferences.getString("mobile","");
        lat=sharedPreferences.getFloat("latitude",200);
        lon=sharedPreferences.getFloat("longitude",200);
        language= sharedPreferences.getString("language","");

        progress=new ProgressDialog(TrackShopActivity.this);


        coupon_code.setText(couponCode);

        // String.matches takes a regex that must cover the whole string, so this is an exact match
        // on "english"; the empty default and any other value get the Hindi text.
        if(language.matches("english")){
            textView1.setText(R.string.qr);
        }
        else {
            textView1.setText(R.string.qrHindi);
        }
        // "NoToken" is the default when no token is saved. finish() does not end onCreate, so the
        // button listeners below are still set.
        if (token.matches("NoToken")){
            Intent intent3=new Intent(TrackShopActivity.this,SignUpActivity.class);
            startActivity(intent3);
            finish();
        }

        else {
            // get a reference to the connectivity manager
            ConnectivityManager CM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            //check your network state
            if (CM.getActiveNetworkInfo() != null) {
                // The dialog cannot be cancelled by the user; it is dismissed only in the customer
                // details callbacks.
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false);
                progress.show();
                getCustomerDetails();
                Display display = ((WindowManager) TrackShopActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                Point point = new Point();
                display.getSize(point);
                int width = point.x;
                int height = point.y;
                int smallerDimension = width < height ? width : height;
                // The QR image takes three quarters of the shorter screen side; for a 1080 x 1920
                // screen that is 1080 * 3 / 4 = 810 pixels, multiplied before dividing so integer
                // division loses nothing.
                smallerDimension = smallerDimension * 3 / 4;

                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(couponCode,
                        null,
                        "TEXT_TYPE",
                        BarcodeFormat.QR_CODE.toString(),
                        smallerDimension);
                // A failed encoding leaves the image view empty and only shows a toast; loading
                // carries on.
                try {
                    Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                    imageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Toast.makeText(TrackShopActivity.this, "Unable to generate QR code", Toast.LENGTH_LONG).show();
                }
                // The map arrives later in onMapReady, which reads the lat, lon and store fields
                // set above.
                mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                mapFragment.getMapAsync(this);
            } else {
                // OK opens wireless settings with request code 100 so that onActivityResult can
                // retry the loading on return; Cancel leaves the screen without credits, QR code
                // or map.
                new AlertDialog.Builder(this).setTitle("Alert")
                        .setMessage("You need to turn on Internet to use this app")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(
                                        Settings.ACTION_WIRELESS_SETTINGS);
                                startActivityForResult(intent, 100);
                            }

                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        }


        // Passes only the coupon code on and closes this screen.
        btnShowQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(TrackShopActivity.this,ShowQRCodeActivity.class);
                intent.putExtra("couponCode",couponCode);
                startActivity(intent);
                finish();
            }
        });
        btnSacnQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for QR codes only with the first camera, no beep and no saved barcode
                // image; the result comes back through onActivityResult under the scanner's own
                // request code.
                IntentIntegrator intentIntegrator = new IntentIntegrator(TrackShopActivity.this);
                intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                intentIntegrator.setPrompt("Scan!!");
                intentIntegrator.setCameraId(0);
                intentIntegrator.setBeepEnabled(false);
                intentIntegrator.setBarcodeImageEnabled(false);
                intentIntegrator.initiateScan();
            }
        });
    }

    /**
     * Opens coupon details with collectedFlag true and distance "0"; coupon_id is read from the
     * "couponId" extra at click time, not when this activity starts.
     */
    private void registerEvent() {
        btnViewDetailsCoupons.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, CouponsActivity.class);
            intent.putExtra("coupon_id", getIntent().getStringExtra("couponId"));
            intent.putExtra("distance", "0");
            intent.putExtra("store_id", store_id);
            intent.putExtra("collectedFlag", true);
            intent.putExtra("couponCode", couponCode);
            startActivity(intent);
            finish();
        });
    }

    /**
     * mContext is used by the click lambda in registerEvent.
     */
    private void setData() {
        mContext = this;
    }

    /**
     * Looks up the coupon card views; only the details button gets behaviour in the code shown
     * here.
     */
    private void generateId() {
        txtOffer = findViewById(R.id.txtOffer);
        txtProductName = findViewById(R.id.txtProductName);
        txtStoreName = findViewById(R.id.txtStoreName);
        imgProduct = findViewById(R.id.imgProduct);
        txtUseCoupon = findViewById(R.id.txtUseCoupon);
        btnViewDetailsCoupons = findViewById(R.id.btnViewCouponDetails);
        cardView = findViewById(R.id.cardParent);
    }

    /**
     * Loads the customer's available credits. On error 1015 it tries to renew the token and then
     * opens QRCodeActivity with the same extras.
     */
    private void getCustomerDetails(){
        Retrofit retrofit=RetrofitClient.getRetrofit();
        CustomerDetails customerDetails=retrofit.create(CustomerDetails.class);
        Call<CustomerDetailsResponse> call=customerDetails.getCustomerDetails(token,parent_id);
        call.enqueue(new Callback<CustomerDetailsResponse>() {
            @Override
            public void onResponse(Call<CustomerDetailsResponse> call, Response<CustomerDetailsResponse> response) {
                // A missing body, as with an HTTP error, is sent to onFailure, which dismisses the
                // progress dialog and shows a toast.
                if(response.body()==null){
                    onFailure(call,new IOException(response.message()));
                    return;
                }
                // Dismissed before the status check, so the dialog also closes when the server
                // reports an error.
                progress.dismiss();
                // Only status "success" fills in the credits.
                if(response.body().getStatus().matches("success")){
                    credits.setText(response.body().getData().getAvailable_credits().trim());
                }
                else {
                    Toast.makeText(TrackShopActivity.this,response.body().getDescription(),Toast.LENGTH_SHORT).show();
                    // Only error code 1015 starts token renewal; any other error leaves just the
                    // toast showing the server description.
                    if(response.body().getErrCode().matches("1015")){
                        //Call Create Token Api
                        Retrofit retrofit1=RetrofitClient.getRetrofit();
                        final CustomerDetails customerDetails=retrofit1.create(CustomerDetails.class);
                        Call<NewTokenResponse>call1=customerDetails.createNewToken(token,parent_id,mobile);
                        call1.enqueue(new Callback<NewTokenResponse>() {
                            @Override
                            public void onResponse(Call<NewTokenResponse> call, Response<NewTokenResponse> response) {
                                if(response.body()==null){
                                    onFailure(call,new IOException(response.message()));
                                    return;
                                }
                                // On success the new token goes to both the preferences and the
                                // field, so later calls such as sendQRCodeDetails use it; commit
                                // writes synchronously before the next screen starts.
                                if(response.body().getStatus().matches("success")){
                                    SharedPreferences sharedPreferences=getSharedPreferences("CustomerData",Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor=sharedPreferences.edit();
                                    editor.putString("token",response.body().getToken());
                                    token=response.body().getToken();
                                    editor.commit();
                                    Intent intent=new Intent(TrackShopActivity.this, QRCodeActivity.class);
                                    // Copies every extra of the Intent that started this activity.
                                    intent.putExtras(getIntent());
                                    startActivity(intent);
                                    finish();
                                }
                                else {
                                    // A failed renewal sends the user back to sign up.
                                    Intent intent=new Intent(TrackShopActivity.this,SignUpActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }

                            // Only a toast is shown; this screen stays open with the old token and
                            // no credits.
                            @Override
                            public void onFailure(Call<NewTokenResponse> call, Throwable t) {
                                Toast.makeText(TrackShopActivity.this,"Server error!!!",Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<CustomerDetailsResponse> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(TrackShopActivity.this,"No Customer Details response received",Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * The View parameter matches the signature Android requires for a layout onClick handler.
     */
    public void moveToCreditActivity(View view) {
        Intent intent=new Intent(this,CreditsActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Closes the screen without starting another activity.
     */
    public void moveBack(View view) {
        TrackShopActivity.this.finish();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept in a field, though only this method uses it here.
        map=googleMap;

        LatLng ourPoint = new LatLng(lat, lon);
        // Throws if storeLat or storeLong is missing or not a number, since Float.parseFloat
        // accepts neither.
        LatLng storePoint = new LatLng(Float.parseFloat(storeLat),Float.parseFloat(storeLong));
        // 200 means no location is stored, so only the store is marked and centred.
        if (lat != 200) {
            MarkerOptions ourMarkerOptions=new MarkerOptions().position(ourPoint);
            Marker ourMarker=map.addMarker(ourMarkerOptions);
            ourMarker.setTitle("Your Location");
        }
        MarkerOptions storeMarkerOptions= new MarkerOptions().position(storePoint);
        Marker storeMarker=map.addMarker(storeMarkerOptions);
        storeMarker.setTitle("Store");
        // With a stored location the camera centres halfway between the two points, e.g. lat 19.0
        // and storeLat 19.2 give 19.1; without one it centres on the store.
        LatLng midPoint = lat != 200 ? new LatLng((lat + Float.parseFloat(storeLat))/2, (lon+Float.parseFloat(storeLong)) /2) : storePoint;
        // Zoom level 15 is fixed, so points far apart may fall outside the view.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(midPoint, 15));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 100 is the request code used when opening wireless settings from the dialog in onCreate;
        // the steps below repeat the loading done in onCreate.
        if (requestCode == 100) {

            if(Utils.isNetworkAvailable(this)){
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false);
                progress.show();
                getCustomerDetails();
                Display display = ((WindowManager) TrackShopActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                Point point = new Point();
                display.getSize(point);
                int width = point.x;
                int height = point.y;
                int smallerDimension = width < height ? width : height;
                smallerDimension = smallerDimension * 3 / 4;
                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(couponCode,
                        null,
                        "TEXT_TYPE",
                        BarcodeFormat.QR_CODE.toString(),
                        smallerDimension);
                try {
                    Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                    imageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Toast.makeText(TrackShopActivity.this, "Unable to generate QR code", Toast.LENGTH_LONG).show();
                }
                mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                mapFragment.getMapAsync(this);
            }
            else {
                // The settings prompt is not shown again; the user must reopen the screen.
                Toast.makeText(TrackShopActivity.this,"Please turn on your Internet",Toast.LENGTH_SHORT).show();
            }

        }
        else {
            // parseActivityResult returns null when the request code is not the scanner's, which
            // leads to "Nothing scanned"; a cancelled scan gives a result with null contents and
            // shows nothing.
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (intentResult != null) {
                if (intentResult.getContents() != null) {
                    sendQRCodeDetails(intentResult.getContents());
                }
            } else {
                Toast.makeText(TrackShopActivity.this, "Nothing scanned", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sendQRCodeDetails(String data) {
        if(Utils.isNetworkAvailable(this)) {
            // The coupon id sent is the coupon code without its first four characters, e.g.
            // "ABCD1234" gives 1234; the code must be at least four characters long and the rest
            // must be an integer, or parseInt throws.
            StringBuilder temp = new StringBuilder(couponCode);
            Retrofit retrofit = RetrofitClient.getRetrofit();
            CouponInfo redeemCouponData = retrofit.create(CouponInfo.class);
            // parent_id and store_id must also parse as integers; the scanned QR text is sent
            // unchanged as data.
            Call<RedeemCouponResponse> call = redeemCouponData.sendQRCodeDetails(token,Integer.parseInt(temp.substring(4, couponCode.length())), Integer.parseInt(parent_id), data, Integer.parseInt(store_id));
            call.enqueue(new Callback<RedeemCouponResponse>() {
                @Override
                public void onResponse(Call<RedeemCouponResponse> call, Response<RedeemCouponResponse> response) {
                    if (response.body() == null) {
                        onFailure(call, new IOException(response.message()));
                        return;
                    }

                    // On success the server description is shown and the screen closes; any other
                    // status leaves the screen open with no message.
                    if (response.body().getStatus().matches("success")) {
                        Toast.makeText(TrackShopActivity.this, response.body().getDescription(), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }

                @Override
                public void onFailure(Call<RedeemCouponResponse> call, Throwable t) {

                    // A missing body is routed here from onResponse, so HTTP errors also show this
                    // toast.
                    Toast.makeText(TrackShopActivity.this, "Server Error!!1", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            // No request is made; the user must scan again once connected.
            Toast.makeText(TrackShopActivity.this,"Please check internet connection",Toast.LENGTH_LONG).show();
        }


    }
}
