/*
 * Links another account to the signed-in customer: it collects a first name, last name and
 * ten-character mobile number, asks a remote service to send an OTP, then verifies the OTP the
 * user enters, all through Retrofit. onCreate binds the views, loads the saved token, parent id
 * and mobile from the "CustomerData" preferences, and wires the send button to validateAndSendOTP
 * and the verify button to verifyOtpNew. A successful send reveals the OTP field and verify
 * button, sets flag and starts a 30-second timer that shows the resend link. A successful verify
 * opens AccountLinkSuccessActivity. When the server answers with error code "1015", the saved
 * token is renewed and this screen restarts, or the user is sent to SignUpActivity if renewal is
 * refused.
 */
package in.pay1.grahakapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.model.NewTokenResponse;
import in.pay1.grahakapp.model.SendOtpMsg;
import in.pay1.grahakapp.model.VerifyOtpMsg;
import in.pay1.grahakapp.utils.Utils;
import in.pay1.grahakapp.utils.Validations;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddAnotherAccountActivity extends AppCompatActivity {

    /**
     * Input fields whose text is read again on every request, so each call sends what is on screen
     * at that moment.
     */
    private EditText edtFirstName, edtLastName, edtMobileNo, edtOtp;
    /**
     * Loaded once in setData. mobileNo is the saved customer's own number and is used only for
     * token renewal; the number being linked always comes from edtMobileNo.
     */
    private String mobileNo, token, parentId;
    /**
     * A single dialog shared by every request path: each caller shows it before enqueuing, and
     * each callback or validation failure dismisses it.
     */
    private ProgressDialog progress;
    private Button button, btnVerifyOtp;
    private TextInputLayout txtInputFirstName, txtInputLastName, txtInputMobile;
    /**
     * Stays false until an OTP send succeeds. changeButtonText reads it to choose between sending
     * and verifying, and a successful verify clears it again.
     */
    private boolean flag = false;
    private static final String TAG = "AddAnotherAccountAct";
    /**
     * Set in setData and passed to Utils.isNetworkAvailable and Validations. A click that arrives
     * before setData has run would see null.
     */
    private Context mContext;
    /**
     * Hidden until startResendTimer's countdown finishes.
     */
    private TextView txtResend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_another_account);

        // generateID must run first because registerListner attaches listeners to the buttons it
        // looks up. setData sets mContext before any click can use it.
        generateID();
        setData();
        registerListner();
    }

    /**
     * Sends the user down the two-stage path: the send button requests an OTP, and the verify
     * button checks the OTP once the send has succeeded.
     */
    private void registerListner() {

        btnVerifyOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyOtpNew();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                validateAndSendOTP();
            }
        });
    }


    /**
     * Reads the saved session. "NoToken" is the default so a missing token can be detected;
     * parentId and mobileNo default to empty strings.
     */
    private void setData() {

        mContext = this;
        SharedPreferences preferences = this.getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
        token = preferences.getString("token", "NoToken");
        parentId = preferences.getString("parent_id", "");
        mobileNo = preferences.getString("mobile", "");
        progress = new ProgressDialog(this);

        // The pattern has no regex metacharacters, so matches acts as an exact string comparison
        // here. SignUpActivity is started without finishing this activity, so this screen stays
        // beneath it.
        if (token.matches("NoToken")) {
            Intent intent = new Intent(this, SignUpActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Binds every view used later. The watchers added here clear a field's error as soon as its
     * text changes.
     */
    private void generateID() {

        button = findViewById(R.id.button);
        edtFirstName = findViewById(R.id.edtFirstName);
        edtLastName = findViewById(R.id.edtLastName);
        edtMobileNo = findViewById(R.id.edtMobileNo);
        edtOtp = findViewById(R.id.edtOtp);

        btnVerifyOtp = findViewById(R.id.btnVerifyOtp);


        txtInputFirstName = findViewById(R.id.txtInputFirstName);
        txtInputLastName = findViewById(R.id.txtInputLastName);
        txtInputMobile = findViewById(R.id.txtInputMobile);
        txtResend = findViewById(R.id.txtResend);

        // Each watcher gets its own EditText so afterTextChanged can tell by view id which
        // TextInputLayout to clear.
        edtFirstName.addTextChangedListener(new MyTextWatcher(edtFirstName));
        edtLastName.addTextChangedListener(new MyTextWatcher(edtLastName));
        edtMobileNo.addTextChangedListener(new MyTextWatcher(edtMobileNo));

    }

    /**
     * A two-phase handler. While flag is false it sends an OTP, and once flag is true it verifies
     * the text in edtOtp. Both phases need an active network and valid names. With no network, a
     * dialog offers wireless settings under request code 100 for send or 101 for verify, and
     * onActivityResult replays the action.
     */
    public void changeButtonText(View v) {


        // getActiveNetworkInfo returns null when no network is active. That null is the only
        // connectivity test this method makes.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        /*
         * Holding user credentials to send otp for mobile
         * verification.
         */

        final String firstname = edtFirstName.getText().toString().trim();
        final String lastname = edtLastName.getText().toString().trim();
        final String mobile = edtMobileNo.getText().toString().trim();
        String otp = edtOtp.getText().toString().trim();
        /*
        * Creating Retrofit instance for linking accounts.
        */

        OtpToLinkAccounts apiFind = RetrofitClient.getRetrofit().create(OtpToLinkAccounts.class);

        if (flag == false) {

            if (cm.getActiveNetworkInfo() != null) {

                // The name pattern needs one or more ASCII letters, optionally followed by groups
                // made of one space, apostrophe or hyphen and then more letters. "Mary-Ann" and
                // "O'Neil" match, while "Anne  Marie" (two spaces), "Jean-" and "José" do not.
                if (edtFirstName.getText().toString().trim().matches("[a-zA-Z]+([ '-][a-zA-Z]+)*") &&
                        edtLastName.getText().toString().trim().matches("[a-zA-Z]+([ '-][a-zA-Z]+)*")) {

                    // The dialog is made non-cancelable so the user cannot act again while the
                    // call runs. sendOtp dismisses it on every outcome.
                    progress.setTitle("Loading");
                    progress.setMessage("Wait while loading...");
                    progress.setCancelable(false);
                    progress.show();
                    sendOtp(apiFind, mobile, firstname, lastname);
                } else {
                    Toast.makeText(this, "Please enter a valid name", Toast.LENGTH_SHORT).show();
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Alert")
                        .setMessage("You need to turn on Internet to use this app")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                // Request code 100 tells onActivityResult to retry the OTP send
                                // when the user comes back from settings.
                                startActivityForResult(intent,100);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }

        } else {

            if (cm.getActiveNetworkInfo() != null) {

                if (edtFirstName.getText().toString().trim().matches("[a-zA-Z]+([ '-][a-zA-Z]+)*") &&
                        edtLastName.getText().toString().trim().matches("[a-zA-Z]+([ '-][a-zA-Z]+)*")) {

                    progress.setTitle("Loading");
                    progress.setMessage("Wait while loading...");
                    progress.setCancelable(false);
                    progress.show();

                    // Second phase: it sends the OTP typed so far, together with the same name and
                    // mobile values, for verification.
                    verifyOtpMsg(apiFind, mobile, firstname, lastname, otp);

                } else {
                    Toast.makeText(this, "Please enter a valid name", Toast.LENGTH_SHORT).show();
                }

            } else {

                new AlertDialog.Builder(this)
                        .setTitle("Alert")
                        .setMessage("You need to turn on Internet to use this app")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                // Request code 101 tells onActivityResult to retry verification
                                // rather than sending.
                                startActivityForResult(intent,101);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        }

    }


    /**
     * Checks the names again, reading them from the fields rather than from the parameters. It
     * then needs a mobile of exactly 10 characters and non-empty names before it enqueues the
     * request. On success it only relabels the button and sets flag; unlike sendOtpNew, it neither
     * reveals the OTP field nor starts the resend timer.
     */
    public void sendOtp(OtpToLinkAccounts api, String nMobileNo, String fName, String lName) {


        Log.d("F N", fName);
        Log.d("L N", lName);
        Log.d("Mobile", nMobileNo);

        if (edtFirstName.getText().toString().trim().matches("[a-zA-Z]+([ '-][a-zA-Z]+)*") &&
                edtLastName.getText().toString().trim().matches("[a-zA-Z]+([ '-][a-zA-Z]+)*")) {

            // Only the length is tested, so any 10 characters pass. For example "9876543210"
            // passes, while "98765" and "98765432101" both fall to the else branch.
            if (!nMobileNo.isEmpty() && nMobileNo.length() == 10 && !fName.isEmpty() && !lName.isEmpty()) {


                // The call is enqueued asynchronously. Retrofit on Android delivers these
                // callbacks on the main thread, which is why they can touch views and show toasts
                // directly.
                api.sendOtp(token, parentId, nMobileNo, fName, lName).enqueue(new Callback<SendOtpMsg>() {
                    @Override
                    public void onResponse(Call<SendOtpMsg> call, final Response<SendOtpMsg> response) {


                        // The dialog is dismissed before any branching, so a non-2xx reply, a
                        // failure status and a success all close it.
                        progress.dismiss();

                        if (response.isSuccessful()) {

                            // Only a successful HTTP reply is inspected. Its body's status is
                            // compared to "success", and any other status shows the server's
                            // description.
                            if (response.body().getStatus().matches("success")) {

                                Toast.makeText(AddAnotherAccountActivity.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();
                                button.setText("CONTINUE");

                                // From now on changeButtonText takes the verify branch.
                                flag = true;

                            } else {

                                Toast.makeText(AddAnotherAccountActivity.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();

                                // Error code "1015" triggers token renewal, using the saved token,
                                // parentId and the customer's own mobileNo rather than the number
                                // being linked.
                                if (response.body().getErrCode().matches("1015")) {

                                    CustomerDetails loginCustomer = RetrofitClient.getRetrofit().create(CustomerDetails.class);

                                    loginCustomer.createNewToken(token, parentId, mobileNo).enqueue(new Callback<NewTokenResponse>() {
                                        @Override
                                        public void onResponse(Call<NewTokenResponse> call, Response<NewTokenResponse> response) {

                                            // A missing body is routed into onFailure, so it
                                            // produces the same "Server error" toast as a
                                            // transport failure.
                                            if (response.body() == null) {
                                                onFailure(call, new IOException(response.message()));
                                                return;
                                            }
                                            if (response.body().getStatus().matches("success")) {

                                                // commit writes synchronously, so the new token is
                                                // on disk before the restarted activity reads it in
                                                // setData.
                                                SharedPreferences pref = getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor edit = pref.edit();
                                                edit.putString("token", response.body().getToken());
                                                edit.commit();

                                                // The screen restarts with the renewed token.
                                                // Anything typed so far is lost because the new
                                                // instance starts empty.
                                                Intent intent = new Intent(AddAnotherAccountActivity.this, AddAnotherAccountActivity.class);
                                                startActivity(intent);
                                                finish();

                                            } else {

                                                // Renewal was refused, so the user must sign up or
                                                // log in again.
                                                Intent intent = new Intent(AddAnotherAccountActivity.this, SignUpActivity.class);
                                                startActivity(intent);
                                                finish();

                                            }

                                        }

                                        @Override
                                        public void onFailure(Call<NewTokenResponse> call, Throwable t) {

                                            Toast.makeText(AddAnotherAccountActivity.this, "Server error!!!", Toast.LENGTH_LONG).show();

                                        }
                                    });


                                }
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<SendOtpMsg> call, Throwable t) {

                        // This path covers transport errors such as no connection or a timeout.
                        // The button text and flag are left unchanged.
                        progress.dismiss();
                        Log.d("Error : ", t.toString());
                        Toast.makeText(AddAnotherAccountActivity.this, "Sign up failed !!!", Toast.LENGTH_LONG).show();

                    }
                });

            } else {

                // The caller showed the dialog before this method's checks, so it has to be closed
                // here. Each failing field adds its own toast, so several can queue up one after
                // another.
                progress.dismiss();

                if (nMobileNo.isEmpty() || nMobileNo.length() != 10) {
                    Toast.makeText(this, "Please enter your Mobile number", Toast.LENGTH_SHORT).show();
                }

                if (fName.isEmpty()) {
                    Toast.makeText(this, "Please enter your First Name", Toast.LENGTH_SHORT).show();
                }

                if (lName.isEmpty()) {
                    Toast.makeText(this, "Please enter your Last Name", Toast.LENGTH_SHORT).show();
                }

            }


        } else {

            // Reached only when a name fails the pattern. The dialog the caller opened is closed
            // before the toast.
            progress.dismiss();
            Toast.makeText(this, "Please enter a valid name", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Makes the same name check as sendOtp, then needs a 10-character mobile and a non-empty OTP;
     * the OTP length is not limited here. On success it opens AccountLinkSuccessActivity and
     * clears flag without finishing this activity. Token renewal on "1015" likewise restarts the
     * screen without finishing the current one.
     */
    public void verifyOtpMsg(OtpToLinkAccounts api, String nMobileNo, String fName, String lName, String msg) {

        if (edtFirstName.getText().toString().trim().matches("[a-zA-Z]+([ '-][a-zA-Z]+)*") &&
                edtLastName.getText().toString().trim().matches("[a-zA-Z]+([ '-][a-zA-Z]+)*")) {
            if (!nMobileNo.isEmpty() && nMobileNo.length() == 10 && !msg.isEmpty()) {


                // The server receives the names and number together with the OTP, so editing a
                // field after the send changes what is verified.
                api.verifyOtpMsg(token, parentId, nMobileNo, fName, lName, msg).enqueue(new Callback<VerifyOtpMsg>() {
                    @Override
                    public void onResponse(Call<VerifyOtpMsg> call, Response<VerifyOtpMsg> response) {

                        progress.dismiss();

                        if (response.isSuccessful()) {

                            if (response.body().getStatus().matches("success")) {

                                Toast.makeText(AddAnotherAccountActivity.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(AddAnotherAccountActivity.this, AccountLinkSuccessActivity.class);
                                startActivity(intent);
                                // flag is reset so a later changeButtonText click starts a new
                                // send.
                                flag = false;

                            } else {

                                Toast.makeText(AddAnotherAccountActivity.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();

                                // This uses the same renewal routine as the send paths, keyed on
                                // the identical error code.
                                if (response.body().getErrCode().matches("1015")) {

                                    CustomerDetails loginCustomer = RetrofitClient.getRetrofit().create(CustomerDetails.class);

                                    loginCustomer.createNewToken(token, parentId, mobileNo).enqueue(new Callback<NewTokenResponse>() {
                                        @Override
                                        public void onResponse(Call<NewTokenResponse> call, Response<NewTokenResponse> response) {

                                            if (response.body() == null) {
                                                onFailure(call, new IOException(response.message()));
                                                return;
                                            }
                                            if (response.body().getStatus().matches("success")) {

                                                SharedPreferences pref = getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor edit = pref.edit();
                                                edit.putString("token", response.body().getToken());
                                                edit.commit();


                                                Intent intent = new Intent(AddAnotherAccountActivity.this, AddAnotherAccountActivity.class);
                                                // No finish follows, so the old instance stays on
                                                // the back stack beneath the restarted one.
                                                startActivity(intent);


                                            } else {

                                                Intent intent = new Intent(AddAnotherAccountActivity.this, SignUpActivity.class);
                                                startActivity(intent);

                                            }

                                        }

                                        @Override
                                        public void onFailure(Call<NewTokenResponse> call, Throwable t) {

                                            Toast.makeText(AddAnotherAccountActivity.this, "Server error!!!", Toast.LENGTH_LONG).show();

                                        }
                                    });


                                }

                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<VerifyOtpMsg> call, Throwable t) {

                        // Any transport failure is reported as a wrong OTP, since this handler
                        // cannot tell the causes apart.
                        Toast.makeText(AddAnotherAccountActivity.this, "Please enter correct otp.", Toast.LENGTH_LONG).show();
                        progress.dismiss();
                    }
                });

            } else {

                progress.dismiss();
                // Each missing value gets its own toast, and the OTP message appears only when msg
                // is empty.
                if (nMobileNo.isEmpty() || nMobileNo.length() != 10) {
                    Toast.makeText(this, "Please enter your Mobile number.", Toast.LENGTH_SHORT).show();
                }

                if (fName.isEmpty()) {
                    Toast.makeText(this, "Please enter your First Name.", Toast.LENGTH_SHORT).show();
                }

                if (lName.isEmpty()) {
                    Toast.makeText(this, "Please enter your Last Name.", Toast.LENGTH_SHORT).show();
                }

                if (msg.isEmpty()) {
                    Toast.makeText(this, "Please enter otp.", Toast.LENGTH_SHORT).show();
                }
            }


        } else {

            progress.dismiss();
            Toast.makeText(this, "Please enter a valid name", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Asks the server for a new OTP with the current field values. It does no checks of its own
     * before showing the dialog, because sendOtp validates and dismisses. It goes through sendOtp,
     * so the resend link stays visible and no new timer starts. With no network, request code 102
     * replays it from onActivityResult.
     */
    public void resendOtp(View view) {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            String fname = edtFirstName.getText().toString().trim();
            String lname = edtLastName.getText().toString().trim();
            String mobile = edtMobileNo.getText().toString().trim();
            OtpToLinkAccounts apiFind = RetrofitClient.getRetrofit().create(OtpToLinkAccounts.class);

            progress.setTitle("Loading");
            progress.setMessage("Wait while loading...");
            progress.setCancelable(false);
            progress.show();
            sendOtp(apiFind, mobile, fname, lname);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Alert")
                    .setMessage("You need to turn on Internet to use this app")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            // Request code 102 is handled in onActivityResult in the same way as
                            // 100, by resending.
                            startActivityForResult(intent, 102);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Closes this screen and returns to the one below it; no request in flight is cancelled.
     */
    public void moveBack(View view) {
        finish();
    }

    /**
     * Runs when the user comes back from the wireless-settings screen opened by changeButtonText
     * or resendOtp. Here connectivity is judged by Utils.isNetworkAvailable rather than by
     * ConnectivityManager directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

/*
* Creating Retrofit instance for linking accounts.
*/

        OtpToLinkAccounts apiFind = RetrofitClient.getRetrofit().create(OtpToLinkAccounts.class);

    // The OTP is read here even for codes 100 and 102, where it goes unused.
    String msg = edtOtp.getText().toString().trim();
        final String fname = edtFirstName.getText().toString().trim();
        final String lname = edtLastName.getText().toString().trim();
        final String mobile = edtMobileNo.getText().toString().trim();

        // Each request code replays the action whose network check failed: 100 and 102 resend the
        // OTP, and 101 verifies it. Fields are reread here, so edits made in the meantime are
        // used. Settings returns no result, so each runs whenever the network is on again;
        // otherwise only a toast is shown.
        if (requestCode == 100) {
            if (Utils.isNetworkAvailable(mContext)) {
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false);
                progress.show();

                sendOtp(apiFind, mobile, fname, lname);


            } else
                Toast.makeText(this, "Turn on the internet", Toast.LENGTH_SHORT).show();
        }

        // Code 101 came from changeButtonText's verify phase, so it verifies the OTP read above.
        if (requestCode == 101) {
            if (Utils.isNetworkAvailable(mContext)) {
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false);
                progress.show();

                verifyOtpMsg(apiFind, mobile, fname, lname, msg);

            } else
                Toast.makeText(this, "Turn on the internet", Toast.LENGTH_SHORT).show();
        }

        if (requestCode == 102) {
            if (Utils.isNetworkAvailable(mContext)) {
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false);
                progress.show();

                sendOtp(apiFind, mobile, fname, lname);

            } else
                Toast.makeText(this, "Turn on the internet", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The send button's path. It needs a network and a passing validate() before it opens the
     * dialog and calls sendOtpNew. If validate fails, the field error it set is the only feedback.
     */
    public void validateAndSendOTP() {
        if (Utils.isNetworkAvailable(mContext)) {
            if (validate()) {

                OtpToLinkAccounts apiFind = RetrofitClient.getRetrofit().create(OtpToLinkAccounts.class);
                /*
                 * Set the title of loading dialog
                 */
                progress.setTitle("Loading");
                /*
                 * Set the message of loading dialog
                 */
                progress.setMessage("Wait while loading...");
                /*
                 * Make loading dialog uncancelable
                 */
                progress.setCancelable(false);
                /*
                 * Showing loading dialog
                 */
                progress.show();
                // The trimmed text is sent, while validate() checked the untrimmed text. So a
                // value only passes if it had no outer spaces anyway, and trimming changes nothing
                // in practice.
                sendOtpNew(apiFind, edtMobileNo.getText().toString().trim(), edtFirstName.getText().toString().trim(), edtLastName.getText().toString().trim());
            }
        } else
            Toast.makeText(this, "Turn on the internet", Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks first name, last name and mobile in that order and returns at the first failure, so
     * only one error shows at a time. It clears the error of each field that passed. Because it
     * reads untrimmed text, " Ana" fails the name pattern. The mobile check is on length alone, so
     * "98765-4321" passes.
     */
    private boolean validate() {
        if (edtFirstName.getText().toString().isEmpty() ||
                !edtFirstName.getText().toString().matches("[a-zA-Z]+([ '-][a-zA-Z]+)*")) {
            txtInputFirstName.setError("Please Enter Valid First Name");
            return false;
        } else {
            txtInputFirstName.setError(null);
            txtInputFirstName.setErrorEnabled(false);
        }

        if (edtLastName.getText().toString().isEmpty() ||
                !edtLastName.getText().toString().matches("[a-zA-Z]+([ '-][a-zA-Z]+)*")) {
            txtInputLastName.setError("Please Enter Valid Last Name");
            return false;
        } else {
            txtInputLastName.setErrorEnabled(false);
            txtInputLastName.setError(null);
        }

        // isEmpty is already covered by the length test; an empty string has length 0, which is
        // not 10.
        if (edtMobileNo.getText().toString().isEmpty() ||
                edtMobileNo.getText().toString().length() != 10) {
            txtInputMobile.setError("Please Enter Valid Mobile Number");
            return false;
        } else {
            txtInputMobile.setErrorEnabled(false);
            txtInputMobile.setError(null);
        }

        return true;
    }


    /**
     * Makes no checks of its own, so callers must validate the fields and show the dialog first.
     * On success it switches the screen to the verify stage: the send button is hidden and the OTP
     * field and verify button appear. From then on a second send is possible only through the
     * resend link once the timer has finished.
     */
    public void sendOtpNew(OtpToLinkAccounts api, String nMobileNo, String fName, String lName) {

        api.sendOtp(token, parentId, nMobileNo, fName, lName).enqueue(new Callback<SendOtpMsg>() {
            @Override
            public void onResponse(Call<SendOtpMsg> call, final Response<SendOtpMsg> response) {


                progress.dismiss();

                if (response.isSuccessful()) {

                    if (response.body().getStatus().matches("success")) {

                        Toast.makeText(AddAnotherAccountActivity.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();
                        // The label changes before the button is hidden, so it reads "CONTINUE"
                        // only if something shows the button again later.
                        button.setText("CONTINUE");
                        btnVerifyOtp.setVisibility(View.VISIBLE);
                        button.setVisibility(View.GONE);
                        edtOtp.setVisibility(View.VISIBLE);
                        // The OTP field is made focusable and given focus so the user can type the
                        // code straight away.
                        edtOtp.setFocusable(true);
                        edtOtp.requestFocus();
                        // Started only on a successful send, so txtResend appears 30 seconds after
                        // the OTP has gone out.
                        startResendTimer();
                        flag = true;

                    } else {

                        Toast.makeText(AddAnotherAccountActivity.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();

                        // Same renewal as in sendOtp: success restarts this screen with the new
                        // token and refusal opens SignUpActivity, and both finish this instance.
                        if (response.body().getErrCode().matches("1015")) {

                            CustomerDetails loginCustomer = RetrofitClient.getRetrofit().create(CustomerDetails.class);

                            loginCustomer.createNewToken(token, parentId, mobileNo).enqueue(new Callback<NewTokenResponse>() {
                                @Override
                                public void onResponse(Call<NewTokenResponse> call, Response<NewTokenResponse> response) {

                                    if (response.body() == null) {
                                        onFailure(call, new IOException(response.message()));
                                        return;
                                    }
                                    if (response.body().getStatus().matches("success")) {

                                        SharedPreferences pref = getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor edit = pref.edit();
                                        edit.putString("token", response.body().getToken());
                                        edit.commit();

                                        Intent intent = new Intent(AddAnotherAccountActivity.this, AddAnotherAccountActivity.class);
                                        startActivity(intent);
                                        finish();

                                    } else {

                                        Intent intent = new Intent(AddAnotherAccountActivity.this, SignUpActivity.class);
                                        startActivity(intent);
                                        finish();

                                    }

                                }

                                @Override
                                public void onFailure(Call<NewTokenResponse> call, Throwable t) {

                                    Toast.makeText(AddAnotherAccountActivity.this, "Server error!!!", Toast.LENGTH_LONG).show();

                                }
                            });


                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<SendOtpMsg> call, Throwable t) {

                // The form stays in the send stage, so the user can press send again.
                progress.dismiss();
                Log.d("Error : ", t.toString());
                Toast.makeText(AddAnotherAccountActivity.this, "Sign up failed !!!", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * The verify button's path. It needs a network, a passing validate() and an OTP of exactly 6
     * characters; for example "12345" is rejected and "123456" is accepted. When only the OTP
     * length fails, it returns without any message.
     */
    public void verifyOtpNew() {
        if (Utils.isNetworkAvailable(mContext)) {
            if (validate() && !edtOtp.getText().toString().isEmpty() && edtOtp.getText().toString().length() == 6) {

                OtpToLinkAccounts apiFind = RetrofitClient.getRetrofit().create(OtpToLinkAccounts.class);
                /*
                 * Set the title of loading dialog
                 */
                progress.setTitle("Loading");
                /*
                 * Set the message of loading dialog
                 */
                progress.setMessage("Wait while loading...");
                /*
                 * Make loading dialog uncancelable
                 */
                progress.setCancelable(false);
                /*
                 * Showing loading dialog
                 */
                progress.show();

                // This passes raw, untrimmed text, unlike validateAndSendOTP, which trims.
                // validate() has already rejected names with outer spaces.
                verifyOtpMsgNew(apiFind, edtMobileNo.getText().toString(), edtFirstName.getText().toString(), edtLastName.getText().toString(), edtOtp.getText().toString());
            }
        } else {
            Toast.makeText(this, "Turn on the internet", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the OTP together with the linking details. Success opens AccountLinkSuccessActivity
     * and finishes this screen. Error "1015" goes through the same token renewal as the send
     * paths, and any other failure status only shows the server's description.
     */
    public void verifyOtpMsgNew(OtpToLinkAccounts api, String nMobileNo, String fName, String lName, String msg) {


        api.verifyOtpMsg(token, parentId, nMobileNo, fName, lName, msg).enqueue(new Callback<VerifyOtpMsg>() {
            @Override
            public void onResponse(Call<VerifyOtpMsg> call, Response<VerifyOtpMsg> response) {

                progress.dismiss();

                if (response.isSuccessful()) {

                    if (response.body().getStatus().matches("success")) {

                        Toast.makeText(AddAnotherAccountActivity.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(AddAnotherAccountActivity.this, AccountLinkSuccessActivity.class);
                        startActivity(intent);
                        // This screen is finished so that Back from the success screen skips the
                        // completed form.
                        finish();
                        flag = false;

                    } else {

                        Toast.makeText(AddAnotherAccountActivity.this, response.body().getDescription(), Toast.LENGTH_SHORT).show();

                        if (response.body().getErrCode().matches("1015")) {

                            CustomerDetails loginCustomer = RetrofitClient.getRetrofit().create(CustomerDetails.class);

                            // Renewal is keyed on the saved customer's number, mobileNo, and not
                            // on the number being linked.
                            loginCustomer.createNewToken(token, parentId, mobileNo).enqueue(new Callback<NewTokenResponse>() {
                                @Override
                                public void onResponse(Call<NewTokenResponse> call, Response<NewTokenResponse> response) {

                                    if (response.body() == null) {
                                        onFailure(call, new IOException(response.message()));
                                        return;
                                    }
                                    if (response.body().getStatus().matches("success")) {

                                        SharedPreferences pref = getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor edit = pref.edit();
                                        edit.putString("token", response.body().getToken());
                                        edit.commit();


                                        Intent intent = new Intent(AddAnotherAccountActivity.this, AddAnotherAccountActivity.class);
                                        startActivity(intent);
                                        finish();


                                    } else {

                                        Intent intent = new Intent(AddAnotherAccountActivity.this, SignUpActivity.class);
                                        startActivity(intent);
                                        finish();

                                    }

                                }

                                @Override
                                public void onFailure(Call<NewTokenResponse> call, Throwable t) {

                                    Toast.makeText(AddAnotherAccountActivity.this, "Server error!!!", Toast.LENGTH_LONG).show();

                                }
                            });


                        }

                    }

                }
            }

            @Override
            public void onFailure(Call<VerifyOtpMsg> call, Throwable t) {

                // The dialog is dismissed after the toast. The OTP field stays visible, so the
                // user can correct it and press verify again.
                Toast.makeText(AddAnotherAccountActivity.this, "Please enter correct otp.", Toast.LENGTH_LONG).show();
                progress.dismiss();
            }
        });


    }

    /**
     * A 30000 ms countdown that ticks every 1000 ms does nothing on its ticks and makes txtResend
     * visible when it finishes. Every call starts a separate timer, and none is kept or cancelled.
     */
    public void startResendTimer(){

        // Shows the resend option after 30 seconds
        CountDownTimer countDownTimer = new CountDownTimer(30000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                txtResend.setVisibility(View.VISIBLE);

            }
        }.start();

    }

    /**
     * Validating name
     */
    private boolean validateName() {
        // Tests only that the trimmed first name is non-empty, not the name pattern. On failure it
        // focuses the field and forces the keyboard open.
        if (edtFirstName.getText().toString().trim().isEmpty()) {
            txtInputFirstName.setError("Enter valid First Name");
            requestFocus(edtFirstName);
            return false;
        } else {
            txtInputFirstName.setErrorEnabled(false);
        }

        return true;
    }


    /**
     * Clears the error on the TextInputLayout for the field it watches, so an error set by
     * validate disappears as soon as the user edits.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The view id chooses which layout to clear. Any view other than the three name and
            // mobile fields falls to default and is left alone.
            switch (view.getId()) {
                case R.id.edtFirstName:
                    txtInputFirstName.setError(null);
                    txtInputFirstName.setErrorEnabled(false);
                    break;
                case R.id.edtLastName:
                    txtInputLastName.setError(null);
                    txtInputLastName.setErrorEnabled(false);
                    break;
                case R.id.edtMobileNo:
                    txtInputMobile.setError(null);
                    txtInputMobile.setErrorEnabled(false);
                    break;

                default:
                    break;
            }
        }
    }


    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private boolean validateMobile() {
        // Tests only that the trimmed mobile is non-empty; unlike validate(), it does not require
        // 10 characters.
        if (edtMobileNo.getText().toString().trim().isEmpty()) {
            txtInputMobile.setError("Enter Valid Mobile Number");
            requestFocus(edtMobileNo);
            return false;
        } else {
            txtInputMobile.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Delegates both checks to Validations.validateName. The && short-circuit means the last name
     * is not checked, or marked, while the first name fails.
     */
    private boolean validations() {
        if (!Validations.validateName(edtFirstName, txtInputFirstName, mContext)) {
            return false;
        }
        return Validations.validateName(edtLastName, txtInputLastName, mContext);
    }

}
