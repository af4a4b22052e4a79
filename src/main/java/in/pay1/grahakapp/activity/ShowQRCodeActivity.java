/*
 * Displays a coupon code as a QR image, together with the customer's mobile number. setData reads
 * the code from the launching Intent and the token and mobile number from the CustomerData
 * preferences. Without a stored token it sends the user to SignUpActivity. Otherwise it draws the
 * QR only when an active network is reported, and offers the wireless settings screen when none
 * is.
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
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;

import in.pay1.grahakapp.QRCodeEncoder;
import in.pay1.grahakapp.R;

public class ShowQRCodeActivity extends AppCompatActivity {
    private static final String TAG = "ShowQRCodeActivity";
    private String couponCode;
    private ImageView imgQrCode, imgBack ,imgHome;
    private Context mContext;
    private String token, parent_id, storeLat, storeLong, mobile, language;
    private float lat, lon;
    private TextView txtCouponCode, txtMobile;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_qrcode);
        generateID();
        setData();
        registerListner();
    }

    private void registerListner() {
        // Both buttons simply finish this activity, returning to whichever screen launched it.
        imgBack.setOnClickListener(view -> finish());
        imgHome.setOnClickListener(view -> finish());
    }

    private void setData() {
        mContext = this;

        Intent intent = getIntent();
        // May be null if the launching Intent has no "couponCode" extra. The value is shown as
        // text and encoded exactly as given.
        couponCode = intent.getStringExtra("couponCode");

        SharedPreferences prefs = getSharedPreferences("CustomerData", MODE_PRIVATE);
        token = prefs.getString("token", "NoToken");
        parent_id = prefs.getString("parent_id", "");
        mobile = prefs.getString("mobile", "");
        lat = prefs.getFloat("latitude", 200);
        lon = prefs.getFloat("longitude", 200);
        language = prefs.getString("language", "");

        txtMobile.setText(mobile);
        txtCouponCode.setText(couponCode);

        // getString returns "NoToken" when no token has been saved, so this branch covers a
        // customer who has not signed up yet.
        if (token.matches("NoToken")) {

            Intent mainIntent = new Intent(this, SignUpActivity.class);
            startActivity(mainIntent);
            finish();

        } else {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {

                WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = manager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int width = point.x;
                int height = point.y;
                // The QR side is three quarters of the shorter screen edge, computed in integer
                // arithmetic by multiplying before dividing. On a 1080 by 1920 display, 1080 * 3 /
                // 4 gives 810 pixels.
                int smallerDimension = width < height ? width : height;
                smallerDimension = smallerDimension * 3 / 4;

                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(couponCode, null,
                        "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),
                        smallerDimension);

                // Encoding errors are caught here, so a code that cannot be encoded only shows a
                // toast and leaves the image empty.
                try {
                    Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                    imgQrCode.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Toast.makeText(this, "Unable to generate QR code", Toast.LENGTH_LONG).show();
                }

            } else {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.str_alert))
                        .setMessage(getString(R.string.str_internet_permission))
                        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                // Opens the system wireless settings screen so the user can turn
                                // on a connection.
                                startActivityForResult(myIntent, 100);
                            }
                        })
                        .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();

            }
        }
    }

    private void generateID() {
        txtCouponCode = findViewById(R.id.txtCouponCode);
        txtMobile = findViewById(R.id.txtMobile);
        imgQrCode = findViewById(R.id.qrCode);
        imgBack = findViewById(R.id.imgBack);
        imgHome = findViewById(R.id.imgHome);
    }
}
