/*
 * Collects a mobile number and requests an OTP for it before moving on to SignUpActivity1. The
 * Send OTP button goes through changeButtonText, which checks for an active network, shows the
 * progress dialog and calls sendOtp. With no network it offers the wireless settings instead.
 * Returning from settings with request code 100 repeats the request if the network is now up.
 * sendOtp validates the number, and every outcome of it dismisses the dialog that the caller
 * showed.
 */
package in.pay1.grahakapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import in.pay1.grahakapp.OtpMsg;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.RetrofitClient;
import in.pay1.grahakapp.SignUpActivity1;
import in.pay1.grahakapp.analytics.EventsConstant;
import in.pay1.grahakapp.model.SendOtpMsg;
import in.pay1.grahakapp.utils.Utils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends AppCompatActivity {

    private EditText mobile;
    private ImageView backButton;
    private TextView txtTerms;
    private Button btnSendOtp;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        mobile = findViewById(R.id.mobile);
        backButton = findViewById(R.id.backButton);
        btnSendOtp = findViewById(R.id.btnSendOtp);
        txtTerms = findViewById(R.id.txTerms);
        // One dialog is reused for every attempt, and its text is set before each show.
        progress = new ProgressDialog(this);

        txtTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SignUpActivity.this, TermsAndConditionActivity.class);
                startActivity(i);
            }
        });

        btnSendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeButtonText();
            }
        });
    }

    public void changeButtonText() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The service is created before the network check but is only used when a request is
        // actually sent.
        OtpMsg otpMsg = RetrofitClient.getRetrofit().create(OtpMsg.class);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            progress.setTitle(getString(R.string.str_loading));
            progress.setMessage(getString(R.string.str_wait_while_loading));
            progress.setCancelable(false); // disable dismiss by tapping outside of the dialog

            progress.show();
            String mobileNo = mobile.getText().toString().trim();
            sendOtp(otpMsg, mobileNo);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Alert")
                    .setMessage("You need to turn on Internet to use this app")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivityForResult(myIntent, 100);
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

    public void sendOtp(OtpMsg otpMsg, String mobileNo) {

        // A valid number is exactly 10 characters after trimming and starts with 6, 7, 8 or 9. For
        // example, "9876543210" passes, "5876543210" fails the first-digit check and "98765" fails
        // the length check.
        if (!mobileNo.isEmpty() && mobileNo.length() == 10) {

            if (mobileNo.startsWith("6") || mobileNo.startsWith("7") || mobileNo.startsWith("8") || mobileNo.startsWith("9")) {
                // The analytics event is recorded only after validation passes, just before the
                // request is sent.
                EventsConstant.setSimpleEvent("otp_requested");

                Call<SendOtpMsg> call = otpMsg.sendMsg(mobileNo);

                call.enqueue(new Callback<SendOtpMsg>() {

                    @Override
                    public void onResponse(Call<SendOtpMsg> call, Response<SendOtpMsg> response) {
                        if (response.body() == null) {
                            // A missing body is treated as a failure, which dismisses the dialog
                            // and shows the failure toast.
                            onFailure(call, new IOException(response.message()));
                            return;
                        }
                        progress.dismiss();
                        if (response.body().getStatus().matches("success")) {
                            Toast.makeText(SignUpActivity.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();
                            Intent mainIntent = new Intent(SignUpActivity.this, SignUpActivity1.class);
                            // SignUpActivity1 receives the number under the "mobile" extra. This
                            // screen then finishes, so pressing back does not return to it.
                            mainIntent.putExtra("mobile", mobileNo);
                            startActivity(mainIntent);
                            finish();
                        } else
                            Toast.makeText(SignUpActivity.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<SendOtpMsg> call, Throwable t) {

                        progress.dismiss();
                        Toast.makeText(SignUpActivity.this, "Send otp failed", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                progress.dismiss();
                Toast.makeText(SignUpActivity.this, "Please Enter Valid Mobile number", Toast.LENGTH_SHORT).show();
            }
        } else {
            // The dialog shown by the caller is closed on every validation failure. The empty case
            // and the wrong-length case show the same prompt.
            progress.dismiss();
            if (mobileNo.isEmpty())
                Toast.makeText(this, "Please enter your Mobile number", Toast.LENGTH_SHORT).show();
            else if (mobileNo.length() != 10)
                Toast.makeText(this, "Please enter your Mobile number", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        OtpMsg otpMsg = RetrofitClient.getRetrofit().create(OtpMsg.class);
        if (requestCode == 100) {
            // Returning with the network on retries the OTP request with the number currently in
            // the field, showing the progress dialog again.
            if (Utils.isNetworkAvailable(this)) {
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false); // disable dismiss by tapping outside of the dialog

                progress.show();
                String mobileNo = mobile.getText().toString().trim();
                sendOtp(otpMsg, mobileNo);
            } else {
                Toast.makeText(SignUpActivity.this, "Turn on the internet", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void moveBack(View view) {

        // Clears the entered number before closing the screen.
        mobile.setText("");
        finish();
    }

    @Override
    public void onBackPressed() {

        // Back closes this screen directly without calling the superclass handler.
        finish();
    }
}
