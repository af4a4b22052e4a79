/*
 * Shows the help text in the user's language and fetches the customer's available credits for
 * display. onCreate reads stored customer data from the "CustomerData" preferences. Without a
 * stored token it sends the user to sign up; otherwise getCustomerDetails enqueues an asynchronous
 * request and its callback fills the credits view. When the server answers with error code 1015, a
 * second request asks for a new token, saves it and restarts this activity so the fetch runs
 * again. If that request is refused, the user goes to sign up instead.
 */
package in.pay1.grahakapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.pay1.grahakapp.activity.MessageUsActivity;
import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.analytics.EventsConstant;
import in.pay1.grahakapp.model.CustomerDetailsResponse;
import in.pay1.grahakapp.model.NewTokenResponse;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class HelpActivity extends AppCompatActivity {
    /**
     * Filled from preferences in onCreate and reloaded in onResume, which runs after onCreate, so
     * the network callbacks read the onResume values.
     */
    private String token, parent_id, language, mobileNo, firstName, lastName;
    private ProgressDialog progress;
    private TextView textView1, credits;
    private Button btnMessageUs;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        // Logged on every creation, including when the activity restarts itself after a token
        // renewal.
        EventsConstant.setSimpleEvent("help_support_clicked");
        setContentView( R.layout.activity_help );
        btnMessageUs = findViewById ( R.id.btnMessageUs );
        btnMessageUs.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                Intent i = new Intent ( HelpActivity.this, MessageUsActivity.class );
                startActivity ( i );
                // Finishing here means Back from the message screen does not return to this one.
                finish ();
            }
        } );

        // getting storage
        SharedPreferences customerDetails = getSharedPreferences ( "CustomerData", Context.MODE_PRIVATE );
        token = customerDetails.getString ( "token", "NoToken" );
        parent_id = customerDetails.getString ( "parent_id", "" );
        language = customerDetails.getString ( "language", "" );
        mobileNo = customerDetails.getString ( "mobileNo", "" );
        credits = findViewById ( R.id.credits );
        textView1 = findViewById ( R.id.textView1 );

        // matches() needs the whole string to match, so only the exact value "english" selects
        // English; anything else, including an empty string, selects the Hindi text.
        if (language.matches ( "english" )){
            textView1.setText ( R.string.help );
        } else{
            textView1.setText ( R.string.helpHindi );
        }

        // onCreate never shows this dialog and the callbacks only dismiss it; dismissing a dialog
        // that is not showing has no effect.
        progress = new ProgressDialog( this );

        if ( token.matches("NoToken")) {
            startActivity(new Intent(this, SignUpActivity.class));
            // Finishing makes the sign-up screen replace this one rather than sit on top of it.
            finish();
        } else {
            getCustomerDetails();
        }
    }
    /**
     * Builds the CustomerDetails API from the shared Retrofit client and enqueues the call, so the
     * result arrives later in the callbacks on the main thread rather than blocking onCreate.
     */
    private void getCustomerDetails() {
        // creating retrofit object using RetrofitClient class
        Retrofit retrofit = RetrofitClient.getRetrofit();

        // Now create an object of our api interface

        CustomerDetails getCustomerDetails = retrofit.create(CustomerDetails.class);

        Call<CustomerDetailsResponse> call = getCustomerDetails.getCustomerDetails ( token, parent_id );

        call.enqueue( new Callback<CustomerDetailsResponse>() {
            @Override
            public void onResponse(Call<CustomerDetailsResponse> call, Response<CustomerDetailsResponse> response) {
                // Retrofit leaves the body null for unsuccessful HTTP responses, so these are
                // passed to onFailure with the HTTP message and end in the same toast.
                if ( response.body () == null ) {
                    onFailure ( call, new IOException ( response.message () ) );
                    return;
                }
                progress.dismiss();

                // Only the exact status "success" counts; any other status is treated as an error
                // carrying a description and an error code.
                if (response.body().getStatus().matches ( "success" )) {
                    credits.setText ( response.body ().getData ().getAvailable_credits ().trim () );
                } else {
                    Toast.makeText ( HelpActivity.this, response.body ().getDescription (), Toast.LENGTH_SHORT ).show ();

                    // Only the error code exactly equal to "1015" starts a token renewal; any
                    // other error code stops after the toast.
                    if ( response.body ().getErrCode ().matches ( "1015" ) ) {
                        // creating retrofit object using RetrofitClient class
                        Retrofit retrofit = RetrofitClient.getRetrofit ();
                        // Now create an object of our api interface
                        CustomerDetails createToken = retrofit.create ( CustomerDetails.class );
                        // Sends the current token, parent_id and mobileNo fields; after onResume,
                        // mobileNo holds the "mobile" preference, not "mobileNo".
                        Call<NewTokenResponse> call1 = createToken.createNewToken ( token, parent_id, mobileNo );
                        call1.enqueue ( new Callback<NewTokenResponse>() {
                            @Override
                            public void onResponse ( Call<NewTokenResponse> call, Response<NewTokenResponse> response ) {
                                if ( response.body () == null ) {
                                    onFailure ( call, new IOException ( response.message () ) );
                                    return;
                                }
                                if ( response.body ().getStatus ().matches ( "success" ) ) {
                                    SharedPreferences customerDetails = getSharedPreferences ( "CustomerData", Context.MODE_PRIVATE );
                                    SharedPreferences.Editor editor = customerDetails.edit ();
                                    editor.putString ( "token", response.body ().getToken () );
                                    token = response.body ().getToken ();
                                    // commit() writes synchronously, so the new token is stored
                                    // before the restarted activity reads it in onCreate.
                                    editor.commit ();
                                    // Starting a fresh HelpActivity and finishing this one repeats
                                    // the whole fetch with the renewed token.
                                    final Intent intent = new Intent ( HelpActivity.this, HelpActivity.class );
                                    startActivity ( intent );
                                    finish ();
                                } else {
                                    // A refused renewal leaves no usable token, so the user is
                                    // sent to sign up.
                                    final Intent intent = new Intent ( HelpActivity.this, SignUpActivity.class );
                                    startActivity ( intent );
                                    finish ();
                                }
                            }

                            @Override
                            public void onFailure ( Call<NewTokenResponse> call, Throwable t ) {
                                // A failed renewal request only shows a toast, and the credits
                                // view stays unfilled.
                                Toast.makeText ( HelpActivity.this, "Server error!!!", Toast.LENGTH_SHORT ).show ();
                            }
                        } );
                    }
                }
            }

            @Override
            public void onFailure ( Call<CustomerDetailsResponse> call, Throwable t ) {
                progress.dismiss();
                Toast.makeText( HelpActivity.this, "No Customer Details response received", Toast.LENGTH_LONG).show();

            }

        } );
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences customerDetails = getSharedPreferences ( "CustomerData", Context.MODE_PRIVATE );
        parent_id = customerDetails.getString ( "parent_id", "" );
        // The default here is "" rather than "NoToken", so the sign-up check happens only in
        // onCreate.
        token = customerDetails.getString ( "token", "" );
        firstName = customerDetails.getString ( "firstName", "" );
        lastName = customerDetails.getString ( "lastName", "" );
        mobileNo = customerDetails.getString( "mobile","");
    }

    public void moveToCreditActivity ( View v ) {
        startActivity ( new Intent ( this, CreditsActivity.class ) );
        finish ();
    }

    public void moveBack ( View v ) {
        finish ();
    }

    /**
     * Finishes directly without calling super, so Back simply closes this screen.
     */
    @Override
    public void onBackPressed () {
        finish ();
    }

    /**
     * Results from started activities are ignored.
     */
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {}
}
