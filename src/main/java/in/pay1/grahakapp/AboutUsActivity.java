/*
 * Shows the customer's available credits on an about screen, using the token, parent_id and mobile
 * saved in the "CustomerData" preferences. onCreate reads those values, sends the user to sign-up
 * when no token is stored, and otherwise calls getCustomerDetails, which fetches the details
 * asynchronously through Retrofit. When the details call fails with error code 1015, a second call
 * asks for a new token, saves it and opens a fresh copy of this screen so the lookup runs again.
 * onResume reloads the stored fields, so later calls use whatever the preferences hold then.
 */
package in.pay1.grahakapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.activity.TermsAndConditionActivity;
import in.pay1.grahakapp.analytics.EventsConstant;
import in.pay1.grahakapp.model.CustomerDetailsResponse;
import in.pay1.grahakapp.model.NewTokenResponse;
import in.pay1.grahakapp.utils.Utils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AboutUsActivity extends AppCompatActivity{

    ProgressDialog progress;
    private String firstName,lastName,mobile,parent_id,token,language;

    private TextView credits,tv1,txtTersmAndCondition;
    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_us);
        EventsConstant.setSimpleEvent("about_us_clicked");

        SharedPreferences sharedPreferences = getSharedPreferences("CustomerData", MODE_PRIVATE);

        parent_id = sharedPreferences.getString("parent_id", "");
        // "NoToken" is a marker default, so the check below can tell a missing token apart from a
        // stored one.
        token = sharedPreferences.getString("token", "NoToken");
        mobile = sharedPreferences.getString("mobile", "");
        language = sharedPreferences.getString("language", "");

        credits = findViewById(R.id.credits);
        tv1=findViewById(R.id.textView1);
        txtTersmAndCondition=findViewById(R.id.txtTermsAndConditions);
        mContext=this;

        txtTersmAndCondition.setText(Utils.getColoredString(
                getString(R.string.str_terms_of_service_and_privacy_policy), mContext));

        progress = new ProgressDialog(this);

        // matches treats its argument as a regular expression, but "NoToken" has no special
        // characters, so this is a whole-string equality test.
        if(token.matches("NoToken")){

            startActivity(new Intent(this, SignUpActivity.class));
        } else {
            getCustomerDetails();
        }

        txtTersmAndCondition.setOnClickListener(view -> {
            startActivity(new Intent(AboutUsActivity.this,TermsAndConditionActivity.class));
        });


    }

    private void getCustomerDetails(){

        // The same service object is reused below for the token renewal call.
        CustomerDetails customerDetails = RetrofitClient.getRetrofit().create(CustomerDetails.class);

        retrofit2.Call<CustomerDetailsResponse> call = customerDetails.getCustomerDetails(token,parent_id);
        call.enqueue(new Callback<CustomerDetailsResponse>() {
            @Override
            public void onResponse(retrofit2.Call<CustomerDetailsResponse> call, Response<CustomerDetailsResponse> response) {
                // Retrofit leaves the body null for unsuccessful HTTP responses, so this sends
                // that case to onFailure, which dismisses the dialog and shows a toast instead of
                // crashing on the calls below.
                if(response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }

                progress.dismiss();
                if(response.body().getStatus().matches("success")) {
                    credits.setText(response.body().getData().getAvailable_credits().trim());

                }else{
                    Toast.makeText(AboutUsActivity.this,
                            response.body().getDescription(),
                            Toast.LENGTH_SHORT).show();

                    String errCode=response.body().getErrCode();

                    // Only error code 1015 starts token renewal; any other error stops after the
                    // toast.
                    if(errCode.matches("1015")) {

                        // Renewal sends the current token with parent_id and mobile.
                        retrofit2.Call<NewTokenResponse> callNewToken = customerDetails.createNewToken(token, parent_id, mobile);

                        callNewToken.enqueue(new Callback<NewTokenResponse>() {
                            @Override
                            public void onResponse(retrofit2.Call<NewTokenResponse> call, Response<NewTokenResponse> response) {
                                if (response.body() == null) {
                                    onFailure(call, new IOException(response.message()));
                                    return;
                                }
                                if (response.body().getStatus().matches("success")) {

                                    SharedPreferences sharedPreferences = getSharedPreferences("CustomerData", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();

                                    editor.putString("token", response.body().getToken());
                                    // commit writes synchronously, so the new token is saved
                                    // before the screen started next reads it in onCreate.
                                    editor.commit();

                                    // Starts a new copy of this screen, which reads the new token
                                    // and repeats the details lookup; this instance is not
                                    // finished.
                                    Intent intent = new Intent(AboutUsActivity.this, AboutUsActivity.class);
                                    startActivity(intent);
                                } else {

                                    // A renewal reply without success status sends the user to
                                    // sign up again.
                                    Intent intent = new Intent(AboutUsActivity.this, SignUpActivity.class);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onFailure(retrofit2.Call<NewTokenResponse> call, Throwable t) {

                                Toast.makeText(AboutUsActivity.this,
                                        getString(R.string.str_server_error),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

            }

            @Override
            public void onFailure(retrofit2.Call<CustomerDetailsResponse> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(AboutUsActivity.this,
                        "No Customer Details response received",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("CustomerData", MODE_PRIVATE);
        parent_id = sharedPreferences.getString("parent_id", "");
        // The default here is an empty string, not the "NoToken" marker used in onCreate, so an
        // absent token reads as "" after resume.
        token = sharedPreferences.getString("token", "");
        firstName = sharedPreferences.getString("firstName", "");
        lastName = sharedPreferences.getString("lastName", "");
        mobile = sharedPreferences.getString("mobile", "");
    }

    public void moveBack(View view){

        finish();
    }

    public void moveToCreditActivity(View view){

        Intent intent = new Intent(AboutUsActivity.this, CreditsActivity.class);
        startActivity(intent);
        // Finishing after the start means back from the credits screen does not return here.
        finish();
    }

    @Override
    public void onBackPressed(){
        // Back closes the screen directly instead of using the default handling.
        finish();
    }
}
