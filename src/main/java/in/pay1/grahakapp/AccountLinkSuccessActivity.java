/*
 * Shows a short confirmation after an account link or coupon redemption, records "childflage" as
 * true in the "CustomerData" preferences, and after one second opens the home screen and closes
 * itself.
 */
package in.pay1.grahakapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.pay1.grahakapp.activity.HomeActivity;

public class AccountLinkSuccessActivity extends AppCompatActivity {

    private TextView txtSucess,textView1;
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_link_success);


        SharedPreferences sharedPreferences = getSharedPreferences("CustomerData", MODE_PRIVATE);
        language = sharedPreferences.getString("language", "");

        textView1 = findViewById(R.id.textView1);
        txtSucess = findViewById(R.id.txtSucess);

        // A missing extra gives false, so the layout's own text stays.
        boolean redeemFlag = getIntent().getBooleanExtra("redeemFlag",false);

        // For a redemption the message is replaced and the separate success label is hidden.
        if (redeemFlag) {
            textView1.setText("Yoohoo!!!\n\n You have Successfully redeem this coupon.");
            txtSucess.setVisibility(View.GONE);
        }

        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putBoolean("childflage",true);
        // apply saves asynchronously, so the screen goes on without waiting for the write.
        editor.apply();
        final Intent intent = new Intent(AccountLinkSuccessActivity.this, HomeActivity.class);

        Handler handler = new Handler();
        // The delay is 1000 ms, and finishing after the start removes this screen from the back
        // stack.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                finish();
            }
        }, 1000);

    }
}
