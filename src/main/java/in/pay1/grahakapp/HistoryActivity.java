/*
 * Shows the customer's coupon history in a RecyclerView, loading it in pages of limit records.
 * onCreate first checks for a stored token and then for a network. With a network it shows a
 * progress dialog and calls getCustomerCreditHistory for the first page at offset 0. Otherwise a
 * dialog offers wireless settings, and onActivityResult retries when the user returns. The records
 * list, the one-element flag array and the offset array are shared between the first-page
 * callback, the load-more listener and the adapter. A trailing null in records marks where the
 * next page is fetched from. Error code 1015 triggers the same token renewal and restart as the
 * help screen.
 */
package in.pay1.grahakapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.adapter.MyAdapter1;
import in.pay1.grahakapp.model.CreditHistoryResponse;
import in.pay1.grahakapp.model.Coupon;
import in.pay1.grahakapp.model.NewTokenResponse;
import in.pay1.grahakapp.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class HistoryActivity extends AppCompatActivity  {
    private RecyclerView recyclerView;
    private ArrayList<Coupon> arrLstHistory;
    /**
     * Page size. A response with exactly this many records is taken to mean more may follow; a
     * shorter one ends paging.
     */
    private int limit = 3;
    private String product[], date[], status[], credits[], spent[], offer[], customer_id, token, parent_id, language, mobileNo, firstName, lastName;
    private MyAdapter1 myAdapter1;
    private ProgressDialog progress;
    private TextView msg, textView1;
    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_history );
        recyclerView = findViewById ( R.id.recyclerView );
        msg = findViewById ( R.id.msg );
        textView1 = findViewById ( R.id.textView1);

        // The history request reads token and parent_id from these fields, which onResume reloads
        // after onCreate.
        SharedPreferences customerDetails = getSharedPreferences ( "CustomerData", Context.MODE_PRIVATE );
        token = customerDetails.getString ( "token", "NoToken" );
        parent_id = customerDetails.getString ( "parent_id", "" );
        language = customerDetails.getString ( "language", "" );
        // Read from the "mobile" key; this value is sent with a token-renewal request.
        mobileNo = customerDetails.getString ( "mobile", "" );

        // matches() needs a whole-string match, so only exactly "english" gets the English title.
        if ( language.matches ( "english" ) ) {
            textView1.setText ( "My Coupons" );
        } else {
            textView1.setText("Hindi My Coupons");
        }
        progress = new ProgressDialog( this );

        //Verifying if the user is registered or not
        if ( token.matches ( "NoToken" ) ) {
            final Intent intent = new Intent ( this, SignUpActivity.class );

            startActivity ( intent );
            finish ();
        } else {

            //Checking for an active network connection
            final ConnectivityManager connectivityManager = ( ConnectivityManager ) getSystemService ( CONNECTIVITY_SERVICE );
            // Only a null result counts as offline here; any active network info lets loading
            // begin.
            if ( connectivityManager.getActiveNetworkInfo () != null ) {
                progress.setTitle ( "Loading" );
                progress.setMessage ( "Wait while loading..." );
                progress.setCancelable ( false ); // disable dismiss by tapping outside of the dialog
                progress.show ();

                getCustomerCreditHistory ();
            } else {

                // OK opens wireless settings with request code 100, which onActivityResult
                // handles. Cancel only closes the dialog and leaves the list empty.
                new AlertDialog.Builder ( this ).setTitle ( "Alert" ).setMessage ( "You need to turn on Internet to use this app" ).setPositiveButton ( "OK", new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick ( final DialogInterface dialog, final int which ) {
                        final Intent intent = new Intent ( Settings.ACTION_WIRELESS_SETTINGS );
                        startActivityForResult ( intent, 100 );
                    }
                } ).setNegativeButton ( "Cancel", new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick ( final DialogInterface dialog, final int which ) {
                        dialog.dismiss ();
                    }
                } ).create ().show ();
            }

        }


    }
    private void getCustomerCreditHistory () {
        //creating retrofit object using RetrofitClient class
        Retrofit retrofit = RetrofitClient.getRetrofit ();

        //Now create an object of our api interface
        final CreditHistory historyApi = retrofit.create ( CreditHistory.class );

        // The first page always starts at offset 0; later offsets come from the size of records.
        Call<CreditHistoryResponse> call = historyApi.getCreditHistory(token, parent_id, limit,0);

        call.enqueue( new Callback<CreditHistoryResponse>() {
            @Override
            public void onResponse(Call<CreditHistoryResponse> call, Response<CreditHistoryResponse> response) {
                // Dismissed before the null check, so the dialog closes on every response; the
                // extra dismiss in onFailure then has no effect.
                progress.dismiss();
                if ( response.body () == null ) {
                    onFailure ( call, new IOException ( response.message () ) );
                    return;
                }

                if ( response.body ().getStatus ().matches ( "success" ) ){


                    final ArrayList<Coupon> records = new ArrayList<> ();

                    // An empty first page only shows the message view, and no adapter or load-more
                    // listener is set.
                    if ( response.body ().getData ().size () == 0 ) {
                        msg.setVisibility ( View.VISIBLE );
                    } else {

                        // One-element arrays let the anonymous listener and callbacks change the
                        // value, which a plain local they capture could not. The same array is
                        // passed to the adapter.
                        final boolean flag[] = new boolean[1];
                        // Example with limit 3: a first page of 3 records sets flag true so paging
                        // continues, while 2 records set it false.
                        if (response.body ().getData ().size () == limit) {
                            for(int i=0;i <  limit; i++) {
                                records.add ( response.body ().getData ().get ( i ) );
                            }
                            flag[0] = true;

                        } else {

                            for(int i=0;i <  response.body ().getData ().size (); i++) {
                                records.add ( response.body ().getData ().get ( i ) );
                            }
                            flag[0] = false;
                        }

                        // A null is appended after the first page whatever its size. onLoadMore
                        // removes this last element before counting records.
                        records.add(null);

                        final int offset[] = {0};

                        recyclerView.setLayoutManager ( new LinearLayoutManager ( HistoryActivity.this ) );

                        //  defining an adapter
                        myAdapter1 = new MyAdapter1 ( HistoryActivity.this, records, recyclerView,HistoryActivity.this, flag);

                        //  adding the adapter to recyclerview
                        recyclerView.setAdapter ( myAdapter1 );
                        myAdapter1.setOnLoadMoreListener ( new OnLoadMoreListener () {

                            @Override
                            public void onLoadMore () {
                                // When flag is false, the last page has already arrived and the
                                // call does nothing.
                                if ( flag[0] ) {

                                    // Removing the trailing null makes the offset count only real
                                    // records. Example: 3 records plus null gives size 4, and
                                    // after removal the offset is 3.
                                    records.remove ( records.size () - 1 );
                                    offset[0] = records.size ();

                                    Retrofit retrofit = RetrofitClient.getRetrofit ();

                                    //Now create an object of our api interface
                                    final CreditHistory historyApi = retrofit.create ( CreditHistory.class );


                                    Call<CreditHistoryResponse> call = historyApi.getCreditHistory ( token, parent_id, limit, offset[0] );

                                    call.enqueue ( new Callback<CreditHistoryResponse> () {
                                        @Override
                                        public void onResponse ( Call<CreditHistoryResponse> call, Response<CreditHistoryResponse> response ) {
                                            // Unlike the first page, any non-success status here
                                            // goes to onFailure, with no description toast and no
                                            // token renewal.
                                            if ( response.body () == null || !response.body ().getStatus ().matches ( "success" ) ) {
                                                onFailure ( call, new IOException ( response.message () ) );
                                                return;
                                            }
                                            // Called with false before appending; the failure path
                                            // calls it with true.
                                            myAdapter1.setLoaded ( false );
                                            // Example continuing from offset 3: 3 more records
                                            // give size 6 plus a new trailing null and flag true;
                                            // 2 records give size 5, no null, and flag false,
                                            // which stops further fetches.
                                            if ( response.body ().getData ().size () == limit ) {

                                                for ( int i = 0; i < limit; i++ ) {
                                                    records.add ( response.body ().getData ().get ( i ) );
                                                }
                                                flag[0] = true;
                                                records.add ( null );
                                            } else {
                                                for ( int i = 0; i < response.body ().getData ().size (); i++ ) {
                                                    records.add ( response.body ().getData ().get ( i ) );
                                                }
                                                flag[0] = false;
                                            }


                                            myAdapter1.notifyDataSetChanged ();
                                        }

                                        @Override
                                        public void onFailure ( Call<CreditHistoryResponse> call, Throwable t ) {
                                            myAdapter1.setLoaded ( true );
                                            // Setting flag to true lets a later onLoadMore request
                                            // again after a failure.
                                            flag[0] = true;
                                            Toast.makeText ( HistoryActivity.this, "Server Error!!!", Toast.LENGTH_SHORT ).show ();
                                        }
                                    } );

                                }
                            }
                        } );

                    }

                } else {

                    // The first page shows the server's description for any non-success status
                    // before the error code is checked.
                    Toast.makeText(HistoryActivity.this, response.body().getDescription(),Toast.LENGTH_SHORT).show();


                    // Only the error code exactly "1015" requests a new token; other errors end
                    // after the toast.
                    if ( response.body ().getErrCode ().matches ( "1015" ) ) {
                        // creating retrofit object using RetrofitClient class
                        Retrofit retrofit = RetrofitClient.getRetrofit ();
                        // Now create an object of our api interface
                        CustomerDetails createToken = retrofit.create ( CustomerDetails.class );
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
                                    // commit() stores the token synchronously, before the
                                    // restarted activity reads it in onCreate.
                                    editor.commit ();
                                    // Starting a fresh HistoryActivity reloads the first page with
                                    // the renewed token.
                                    final Intent intent = new Intent ( HistoryActivity.this, HistoryActivity.class );
                                    startActivity ( intent );
                                    finish ();
                                } else {
                                    // If renewal is refused, the user is sent to sign up.
                                    final Intent intent = new Intent ( HistoryActivity.this, SignUpActivity.class );
                                    startActivity ( intent );
                                    finish ();
                                }
                            }

                            @Override
                            public void onFailure ( Call<NewTokenResponse> call, Throwable t ) {
                                Toast.makeText ( HistoryActivity.this, "Server error!!!", Toast.LENGTH_SHORT ).show ();
                            }
                        } );
                    }
                }
            }

            @Override
            public void onFailure ( Call<CreditHistoryResponse> call, Throwable t ) {
                progress.dismiss();
                Toast.makeText ( HistoryActivity.this, "Server Error !!!", Toast.LENGTH_SHORT ).show ();

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences customerDetails = getSharedPreferences ( "CustomerData", Context.MODE_PRIVATE );
        parent_id = customerDetails.getString ( "parent_id", "" );
        // The default here is "" rather than "NoToken", so the sign-up redirect is decided only in
        // onCreate.
        token = customerDetails.getString ( "token", "" );
        firstName = customerDetails.getString ( "firstName", "" );
        lastName = customerDetails.getString ( "lastName", "" );
        mobileNo = customerDetails.getString( "mobile","");
    }

    /**
     * Each navigation handler finishes this activity, so it does not stay on the back stack.
     */
    public void moveBack(View v){
        finish ();
    }
    public void moveToHelpActivity(View v){
        Intent i = new Intent(this, HelpActivity.class);
        startActivity(i);
        finish ();
    }
    public void moveToTransactionSuccessActivity(View v){
        Intent i = new Intent(this, TransactionSuccessActivity.class);
        startActivity(i);
        finish ();
    }
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        // 100 is the request code used when opening wireless settings from the no-network dialog.
        // Settings returns no result, so loading starts whenever the network is on again.
        if ( requestCode == 100 ) {
            // When the network is back, this repeats onCreate's loading dialog and first-page
            // fetch; otherwise the list stays empty and a toast is shown.
            if ( Utils.isNetworkAvailable ( this ) ) {
                progress.setTitle ( "Loading" );
                progress.setMessage ( "Wait while loading..." );
                progress.setCancelable ( false ); // disable dismiss by tapping outside of the dialog
                progress.show ();

                getCustomerCreditHistory ();
            } else{
                Toast.makeText ( HistoryActivity.this, "Please turn on the Internet", Toast.LENGTH_SHORT ).show ();
            }
        }
    }
}
