/*
 * Shows the outcome screen for one coupon. onCreate binds the views first, then reads the intent
 * extras and a serialized Coupon under "data", and fills the screen from that coupon. The "status"
 * extra picks the expired or redeemed header, label and icon. The card background is a diagonal
 * gradient from the coupon's own colour to a half-lightened copy of it. The Done handler closes
 * the screen, and the help handler opens HelpActivity and then closes this one.
 */
package in.pay1.grahakapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import in.pay1.grahakapp.model.Coupon;

public class TransactionSuccessActivity extends AppCompatActivity {
    private Context mContext;
    private ProgressDialog progress;
    private String parent_id, mobile, token, language, order_id, date, time, coupon_id, store_id, offer;
    private TextView txtHeaderText, txtOrderId, txtDate, txtTime, txtStoreName, txtOffer, txtProductName, txtStore, txtPrintStatus;
    private ImageView imgProduct, imgStatus;
    private CardView card;

    // Blends each channel of the colour towards white by the given fraction, keeping alpha
    public static int lighter(int color, float fraction) {
        // Works out to c*(1-f) + 255*f, truncated to an int. For example, red 100 with fraction
        // 0.5 gives 50 + 127.5 = 177.5, stored as 177; a fraction of 0 keeps the colour and 1
        // gives white.
        int red = (int) ((Color.red(color) * (1 - fraction) / 255 + fraction) * 255);
        int green = (int) ((Color.green(color) * (1 - fraction) / 255 + fraction) * 255);
        int blue = (int) ((Color.blue(color) * (1 - fraction) / 255 + fraction) * 255);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_success);
        // The views must be bound before setData, because setData fills them straight away through
        // getCouponsDetailsNew.
        generateID();
        setData();
        registerListner();
    }

    private void setData() {
        // mContext must be set before getCouponsDetailsNew runs, since the status icons are loaded
        // through it.
        mContext = this;
        progress = new ProgressDialog(this);
        getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
        Intent getData = getIntent();
        order_id = getData.getStringExtra("order_id");
        date = getData.getStringExtra("date");
        time = getData.getStringExtra("time");
        coupon_id = getData.getStringExtra("coupon_id");
        store_id = getData.getStringExtra("store_id");
        offer = getData.getStringExtra("offer");
        // The coupon must be present, because getCouponsDetailsNew dereferences it without a
        // check.
        Coupon coupon = (Coupon) getIntent().getSerializableExtra("data");
        getCouponsDetailsNew(coupon);
    }

    private void generateID() {
        card = findViewById(R.id.cardParent);
        imgProduct = findViewById(R.id.imageView);
        txtHeaderText = findViewById(R.id.txtHeaderText);
        txtOrderId = findViewById(R.id.txtOrderId);
        txtDate = findViewById(R.id.txtDate);
        txtTime = findViewById(R.id.txtTime);
        txtStoreName = findViewById(R.id.txtStoreName);
        txtOffer = findViewById(R.id.txtOffer);
        txtProductName = findViewById(R.id.txtProductName);
        txtStore = findViewById(R.id.txtStore);
        txtPrintStatus = findViewById(R.id.txtPrintStatus);
        imgStatus = findViewById(R.id.imgStatus);

    }

    private void registerListner() {
    }

    private void getCouponsDetailsNew(Coupon couponData) {
        // The "status" extra must be present. "3" shows the expired texts and failure icon, and
        // "2" shows the redeemed texts and success icon; any other value leaves these views as the
        // layout defines them.
        if (getIntent().getStringExtra("status").equals("3")) {
            txtPrintStatus.setText("Expired");
            txtHeaderText.setText("Coupon Expired");
            imgStatus.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.failure));
        } else if (getIntent().getStringExtra("status").equals("2")) {
            txtPrintStatus.setText("Sucessfull");
            txtHeaderText.setText("Coupon Redeem");
            imgStatus.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.success));
        }
        // Glide loads the picture asynchronously into imgProduct. The same drawable is shown while
        // loading and if the load fails.
        Glide.with(this)
                .asBitmap()
                .load(couponData.getCoupon_pic_url())
                .placeholder(R.drawable.fortune2)
                .error(R.drawable.fortune2)
                .into(imgProduct);
        String offer = null;
        String strReplace = null;
        String storeName = null;
        String productName = null;

        // Lowercasing before camelCase makes all-caps server text read as title case. For example,
        // "FLAT 20 OFF" becomes "flat 20 off" and then "Flat 20 Off".
        offer = couponData.getOffer();
        offer = offer.toLowerCase();
        strReplace = camelCase(offer);
        txtOffer.setText(strReplace);

        storeName = couponData.getStore_name();
        storeName = storeName.toLowerCase();
        strReplace = camelCase(storeName);
        txtStoreName.setText(strReplace);
        // txtStore shows the store name exactly as received, without the case change applied to
        // txtStoreName.
        txtStore.setText(couponData.getStore_name());


        productName = couponData.getName();
        productName = productName.toLowerCase();
        strReplace = camelCase(productName);
        txtProductName.setText(strReplace);

        ((BitmapDrawable) imgProduct.getDrawable()).getBitmap();
        // The coupon colour must be hex digits without the leading '#'. Color.parseColor throws
        // IllegalArgumentException for text it cannot parse.
        int color = Color.parseColor("#" + couponData.getColor());
        int textcolor = ContextCompat.getColor(this, R.color.defaultBackgroundColor);
        // Lightens the colour halfway to white for the far end of the gradient; see lighter for
        // the arithmetic.
        int gradiantColor = lighter(color, 0.5f);

        //Gradient Colour setting
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{color, gradiantColor});
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setGradientCenter(0.9166f, 0.7f);
        gd.setCornerRadius(30);
        card.setBackground(gd);
        txtStoreName.setTextColor(textcolor);
        txtOffer.setTextColor(textcolor);
        txtProductName.setTextColor(textcolor);

        txtOrderId.setText(couponData.getCoupon_id());
        // Takes the first 10 characters of updated_at as the date and skips index 10 as a
        // separator. The next line uses everything from index 11 on as the time, so the value
        // needs at least 11 characters.
        txtDate.setText(couponData.getUpdated_at().substring(0, 10) + "");
        txtTime.setText(couponData.getUpdated_at().substring(11, couponData.getUpdated_at().length()) + "");
    }

    /**
     * Upper-cases an ASCII lowercase letter only when it starts the text or follows a space. Any
     * other character clears the flag, so "2nd offer" becomes "2nd Offer" with the 'n' left as it
     * is. Subtracting 32 maps 'a'..'z' onto 'A'..'Z'.
     */
    private String camelCase(String string) {
        StringBuilder ret = new StringBuilder(string);
        boolean capitalizeNext = true;
        for (int i = 0; i < ret.length(); i++) {
            final char c = ret.charAt(i);
            if (capitalizeNext && c >= 'a' && c <= 'z') {
                ret.setCharAt(i, (char) (c - 32));
                capitalizeNext = false;
            } else if (c == ' ') {
                capitalizeNext = true;
            } else {
                capitalizeNext = false;
            }
        }
        return ret.toString();
    }

    // Click Event for the Done button
    public void moveBack(View View) {
        finish();
    }

    public void moveToHelpActivity(View View) {
        // Start HelpActivity
        startActivity(new Intent(TransactionSuccessActivity.this, HelpActivity.class));
        // Closes this screen after starting HelpActivity, so going back from help does not return
        // here.
        finish();
    }
}
