/*
 * Collects a six-digit OTP typed across six single-character boxes, checks it with the server for
 * the mobile number passed in the launching intent, and sends the user to the next screen.
 * onCreate wires key listeners that move focus between the boxes and starts a two-minute countdown
 * that reveals the resend link. verify and resend check connectivity, show a blocking progress
 * dialog and call verifyOtp or sendOtp, whose Retrofit callbacks dismiss it. With no network, a
 * dialog opens wireless settings under a request code, and onActivityResult repeats the matching
 * action.
 */
package in.pay1.grahakapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import in.pay1.grahakapp.activity.CongratulationsActivity;
import in.pay1.grahakapp.activity.HomeActivity;
import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.activity.TermsAndConditionActivity;
import in.pay1.grahakapp.analytics.EventsConstant;
import in.pay1.grahakapp.model.SendOtpMsg;
import in.pay1.grahakapp.model.VerifyOtpMsg;
import in.pay1.grahakapp.utils.Utils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity1 extends AppCompatActivity {
    // request codes for returning from the wireless settings screen
    private static final int WIRELESS_CODE1 = 100;
    /**
     * Separate codes let onActivityResult tell a pending verification (100) from a pending resend
     * (101).
     */
    private static final int WIRELESS_CODE2 = 101;

    /**
     * One digit per box; verify and onActivityResult join their texts in order from e1 to e6.
     */
    private EditText e1, e2, e3, e4, e5, e6;
    private Button btnVerifyOTP;
    private String mobile;
    private ProgressDialog progress;
    /**
     * Becomes true once any verify response or failure arrives; the onboarding check in verifyOtp
     * uses a separate local variable of the same name.
     */
    private boolean flag;
    private TextView timer, resend , txtTerms;
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up1);
        // Started before the views are looked up; CountDownTimer delivers its ticks through the
        // main thread's message queue, so the first tick runs after onCreate has assigned timer
        // and resend.
        startCoundDownTimer();
        txtTerms = findViewById(R.id.txtTerms);
        e1 = findViewById(R.id.e1);      //for otp entering
        e2 = findViewById(R.id.e2);
        e3 = findViewById(R.id.e3);
        e4 = findViewById(R.id.e4);
        e5 = findViewById(R.id.e5);
        e6 = findViewById(R.id.e6);
        btnVerifyOTP = findViewById(R.id.sendOtp);   //for button click
        resend = findViewById(R.id.resend);   //for resend otp textView
        timer = findViewById(R.id.time);      //for otp timer
        // The resend link starts hidden and becomes visible when the countdown finishes or a
        // verify call returns.
        flag = false;
        if (flag == false) {
            resend.setVisibility(View.INVISIBLE);
        }
        // mobile number passed in the launching intent
        mobile = getIntent().getStringExtra("mobile");
        // A single dialog is reused for every request, and each callback path dismisses it.
        progress = new ProgressDialog(this);

        txtTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpActivity1.this , TermsAndConditionActivity.class);
                startActivity(intent);
            }
        });
        btnVerifyOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });
        // On key release, DEL clears this first box and keeps focus on it, while any other key
        // moves focus to e2; returning true consumes the release.
        e1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DEL) {
                    e1.setText("");
                    e1.requestFocus();
                    return true;
                } else if ((event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_DEL)) {
                    e2.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // DEL on an empty box clears the previous box and moves focus back to it, so repeated DEL
        // walks backward. DEL on a filled box clears only that box, and any other key moves on to
        // e3. e3, e4 and e5 follow the same pattern one box further along.
        e2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (e2.getText().toString().trim() != null) {
                        if (e2.getText().toString().matches("")) {
                            e1.setText("");
                            e1.requestFocus();
                        } else {
                            e2.setText("");
                            e2.requestFocus();
                        }
                    } else {
                        e1.setText("");
                        e1.requestFocus();
                    }
                    return true;
                } else {
                    if (((event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_DEL))) {
                        e3.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        e3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (e3.getText().toString().trim() != null) {
                        if (e3.getText().toString().matches("")) {
                            e2.setText("");
                            e2.requestFocus();
                        } else {
                            e3.setText("");
                            e3.requestFocus();
                        }
                    } else {
                        e2.setText("");
                        e2.requestFocus();
                    }
                    return true;
                } else {
                    if (((event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_DEL))) {
                        e4.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        e4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (e4.getText().toString().trim() != null) {
                        if (e4.getText().toString().matches("")) {
                            e3.setText("");
                            e3.requestFocus();
                        } else {
                            e4.setText("");
                            e4.requestFocus();
                        }
                    } else {
                        e3.setText("");
                        e3.requestFocus();
                    }
                    return true;
                } else {
                    if (((event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_DEL))) {
                        e5.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        e5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (e5.getText().toString().trim() != null) {
                        if (e5.getText().toString().matches("")) {
                            e4.setText("");
                            e4.requestFocus();
                        } else {
                            e5.setText("");
                            e5.requestFocus();
                        }
                    } else {
                        e4.setText("");
                        e4.requestFocus();
                    }
                    return true;
                } else {
                    if (((event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_DEL))) {
                        e6.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        // As the last box, DEL clears e6 when it holds text, and any other key keeps focus on e6
        // instead of advancing.
        e6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (e6.getText().toString().trim() != null && e6.getText().toString().trim() != "") {
                        if (e6.getText().toString().matches("")) {
                            e5.requestFocus();
                        } else {
                            e6.setText("");
                            e6.requestFocus();
                        }
                    }
                    return true;
                } else {
                    if (((event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_DEL))) {
                        e6.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * After a 30-second delay, writes each value from 00:30 down to 00:00 in a single pass on the
     * main thread, so the label ends on 00:00. Values 0 to 9 get a leading zero, for example
     * 00:05.
     */
    public void startTimer() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 30; i >= 0; i--) {
                    if (i >= 0 && i <= 9) {
                        timer.setText("00:0" + i);
                    } else {
                        timer.setText("00:" + i);
                    }
                }
            }
        }, 30000);
    }

    /**
     * Goes back to SignUpActivity and finishes this screen so it is not left in the back stack;
     * onBackPressed does the same.
     */
    public void moveBack(View view) {
        startActivity(new Intent(SignUpActivity1.this, SignUpActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(SignUpActivity1.this, SignUpActivity.class));
        finish();
    }

    /**
     * Joins the six boxes into one OTP and sends it only when a network is active and at least six
     * characters were entered.
     */
    public void verify() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        OtpMsg otpMsg = RetrofitClient.getRetrofit().create(OtpMsg.class);
          // getActiveNetworkInfo returns null when no network is active, which leads to the
          // settings dialog below.
          if (manager.getActiveNetworkInfo() != null) {

            String otp = "";
            if (e1.getText() != null) {
                otp = otp + e1.getText().toString().trim();
            }
            if (e2.getText() != null) {
                otp = otp + e2.getText().toString().trim();
            }
            if (e3.getText() != null) {
                otp = otp + e3.getText().toString().trim();
            }
            if (e4.getText() != null) {
                otp = otp + e4.getText().toString().trim();
            }
            if (e5.getText() != null) {
                otp = otp + e5.getText().toString().trim();
            }
            if (e6.getText() != null) {
                otp = otp + e6.getText().toString().trim();
            }

            // Only the joined length is checked. Boxes holding 1, 2, 3, empty, 5 and 6 give
            // "12356", which has length 5, so the toast appears and no request is made.
            if (otp.length() < 6) {
                Toast.makeText(this, "Please Enter OTP", Toast.LENGTH_LONG).show();
            } else {
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                // Not cancelable, so the user cannot start another action until a callback
                // dismisses it.
                progress.setCancelable(false);
                progress.show();
                verifyOtp(otpMsg, mobile, otp);
            }

        }else {
            new AlertDialog.Builder(SignUpActivity1.this).setTitle("Alert").setMessage("You need to turn on Internet to use this app").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    // Returning from settings with this code makes onActivityResult retry the
                    // verification.
                    startActivityForResult(intent, WIRELESS_CODE1);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).create().show();
        }

    }

    /////////////call otp verify api/////////////
    public void verifyOtp(OtpMsg otpMsg, String mobile, String otp) {
        // The call runs asynchronously; Retrofit on Android delivers these callbacks on the main
        // thread, so they can touch views directly.
        otpMsg.verifyOtp(mobile, otp).enqueue(new Callback<VerifyOtpMsg>() {
            @Override
            public void onResponse(Call<VerifyOtpMsg> call, Response<VerifyOtpMsg> response) {
                // A response without a parsed body, such as an HTTP error, is handled like a
                // network failure, using the HTTP status message.
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                // Any parsed response re-enables resending and closes the dialog, whatever the
                // status.
                flag = true;
                resend.setVisibility(View.VISIBLE);
                progress.dismiss();
                // matches with the literal "success" requires the whole status string to equal it.
                if (response.body().getStatus().matches("success")) {
                    EventsConstant.setSimpleEvent("signup_completed");

                    // The session values are committed synchronously before any next screen
                    // starts, so the following activity can read them from CustomerData.
                    SharedPreferences preferences = getSharedPreferences("CustomerData", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("token", response.body().getToken());
                    editor.putString("parent_id",response.body().getData().getParent_id());
                    editor.putString("customer_id",response.body().getData().getCustomer_id());
                    editor.putString("first_name",response.body().getData().getFirst_name());
                    editor.putString("last_name",response.body().getData().getLast_name());
                    editor.putString("mobile", response.body().getData().getMobileNo());
                    editor.putString("profile_pic" , response.body().getData().getProfile_pic_url());
                    editor.putBoolean("newParent", response.body().getData().isNewParent());
                    editor.commit();
                 // Returning parents go straight to HomeActivity; new parents are routed by the
                 // onboarding flag below.
                 if(response.body().getData().isNewParent() == false) {
                     Intent intent = new Intent(SignUpActivity1.this, HomeActivity.class);
                     startActivity(intent);
                     finish();
                 } else {

                     SharedPreferences onboarding = SignUpActivity1.this.getSharedPreferences("OnboardingData", MODE_PRIVATE);
                     // This local hides the field of the same name; a missing or false
                     // onboardingFlag means onboarding has not been shown yet.
                     boolean flag = onboarding.getBoolean("onboardingFlag",false);

                     // A new parent who has not seen onboarding goes to IntroActivity first, while
                     // one who has reaches CongratulationsActivity through the check below.
                     if(!flag) {
                         Intent intent = new Intent(SignUpActivity1.this, IntroActivity.class);
                         startActivity(intent);
                         finish();
                     } else {

                         if (response.body().getData().isNewParent()) {
                             Intent intent = new Intent(SignUpActivity1.this, CongratulationsActivity.class);
                             startActivity(intent);
                             finish();
                         } else {
                             Intent intent = new Intent(SignUpActivity1.this, HomeActivity.class);
                             startActivity(intent);
                             finish();
                         }

                     }
                 }

                } else {
                    // A non-success status shows the server's description and leaves the typed
                    // digits in place for another attempt.
                    Toast.makeText(SignUpActivity1.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<VerifyOtpMsg> call, Throwable t) {
                // Also reached from onResponse when the body is null; the resend link is shown so
                // the user can request a fresh code.
                flag = true;
                resend.setVisibility(View.VISIBLE);
                progress.dismiss();
                Toast.makeText(SignUpActivity1.this, "Server Error !!!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requests a new OTP for the same mobile number, following the same connectivity check and
     * settings dialog as verify but with WIRELESS_CODE2.
     */
    public void resend(View view) {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        OtpMsg otpMsg = RetrofitClient.getRetrofit().create(OtpMsg.class);
        if (manager.getActiveNetworkInfo() != null) {
            progress.setTitle("Loading");
            progress.setMessage("Wait while loading...");
            progress.setCancelable(false);
            progress.show();
            sendOtp(otpMsg, mobile);
        } else {

            new AlertDialog.Builder(SignUpActivity1.this).setTitle("Alert").setMessage("You need to turn on Internet to use this app").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    // Returning from settings with this code makes onActivityResult repeat the
                    // resend.
                    startActivityForResult(intent, WIRELESS_CODE2);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).create().show();

        }
    }

    /**
     * Requires a mobile string of exactly 10 characters. An empty or differently sized value
     * dismisses the dialog opened by the caller and shows a toast without contacting the server.
     */
    public void sendOtp(OtpMsg otpMsg, String mobile) {
        if (!mobile.isEmpty() && mobile.length() == 10) {

            otpMsg.sendMsg(mobile)
                    .enqueue(new Callback<SendOtpMsg>() {
                        @Override
                        public void onResponse(Call<SendOtpMsg> call, Response<SendOtpMsg> response) {
                            // An empty body is routed to onFailure with the HTTP message, which
                            // closes the dialog and shows the generic failure toast.
                            if (response.body() == null) {
                                onFailure(call, new IOException(response.message()));
                                return;
                            }

                            progress.dismiss();

                            // Both branches show the server's description, so the user sees its
                            // message whether or not the send succeeded.
                            if (response.body().getStatus().matches("success")) {
                                Toast.makeText(SignUpActivity1.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SignUpActivity1.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        public void onFailure(Call<SendOtpMsg> call, Throwable t) {
                            progress.dismiss();
                            Toast.makeText(SignUpActivity1.this, "Send otp failed", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            progress.dismiss();
            if (mobile.isEmpty() || mobile.length() != 10) {
                Toast.makeText(this, "Please enter your Mobile number", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * requestCode selects which action to repeat after returning from wireless settings. With the
     * network still off it just shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Retrofit service is created up front because either branch below may need it.
        OtpMsg otpMsg = RetrofitClient.getRetrofit().create(OtpMsg.class);
        if (requestCode == WIRELESS_CODE1) {    //for verify OTP code
            // Connectivity is checked again because the user may come back from settings without
            // turning on a network; in that case only a toast is shown.
            if (Utils.isNetworkAvailable(this)) {

                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false);
                progress.show();
                // Rebuilds the OTP the same way verify does and passes it straight to verifyOtp.
                String otp = "";
                if (e1.getText() != null) {
                    otp = otp + e1.getText().toString().trim();
                }
                if (e2.getText() != null) {
                    otp = otp + e2.getText().toString().trim();
                }
                if (e3.getText() != null) {
                    otp = otp + e3.getText().toString().trim();
                }
                if (e4.getText() != null) {
                    otp = otp + e4.getText().toString().trim();
                }
                if (e5.getText() != null) {
                    otp = otp + e5.getText().toString().trim();
                }
                if (e6.getText() != null) {
                    otp = otp + e6.getText().toString().trim();
                }
                verifyOtp(otpMsg, mobile, otp);

            } else {
                Toast.makeText(this, "You need internet to use this app", Toast.LENGTH_SHORT).show();
            }
        }
        // This separate check repeats the resend when the user comes back from the dialog shown by
        // resend.
        if (requestCode == WIRELESS_CODE2) {  //for resend OTP code
            if (Utils.isNetworkAvailable(this)) {
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false);
                progress.show();
                sendOtp(otpMsg, mobile);
            } else {
                Toast.makeText(this, "You need internet to use this app", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void startCoundDownTimer() {
        // Counts down 120000 ms in 1000 ms ticks. Minutes come from dividing by 60000 and seconds
        // from the remainder, so 95000 ms shows 1:35 and 65000 ms shows 1:5.
        countDownTimer = new CountDownTimer(120000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                timer.setText(millisUntilFinished / 60000 + ":" + (millisUntilFinished % 60000) / 1000);
            }

            @Override
            public void onFinish() {
                // Once the two minutes are up, the resend link appears.
                resend.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks once the activity is destroyed, so onTick and onFinish no longer
        // reach its views.
        countDownTimer.cancel();
    }

}
