/*
 * Shows the coupons for the saved city and lets the user narrow them by typing. onCreate binds the
 * views first. setData then reads the customer's saved preferences, shows a blocking progress
 * dialog and starts listCoupons. The response to that call builds a CouponsAdapter over mCoupons
 * and sets up paging. Later pages arrive through the adapter's load-more callback and are appended
 * to the same mCoupons list. Each text change runs filter over that list and passes the matches to
 * the adapter. If the server answers with error code 1015, a new token is requested and stored,
 * and the screen hands off to HomeActivity or SignUpActivity.
 */
package in.pay1.grahakapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.pay1.grahakapp.CouponListing;
import in.pay1.grahakapp.CustomerDetails;
import in.pay1.grahakapp.OnLoadMoreListener;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.RetrofitClient;
import in.pay1.grahakapp.adapter.CouponsAdapter;
import in.pay1.grahakapp.model.Coupon;
import in.pay1.grahakapp.model.CouponListResponse;
import in.pay1.grahakapp.model.NewTokenResponse;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity {

    private static final String TAG = "SearchActivity";
    private boolean permissionGranted;
    private Context mContext;
    private ImageView imgBack, imgClose;
    private String token;
    private String firstName, lastName, mobileNo;
    private String language, parent_id, city;
    private float lat, lon;

    /**
     * Holds every coupon loaded so far, in page order, plus a trailing null while another page may
     * still be requested. Both the paging code and filter read this list.
     */
    ArrayList<Coupon> mCoupons;

    private RecyclerView recyclerView, recyclerViewResults;
    private EditText edtSearchResult;
    private CouponsAdapter adapter;

    private ArrayList<Coupon> coupons;
    private ProgressDialog progress;
    /**
     * Page size. A page that returns exactly this many items is taken to mean that more may
     * follow.
     */
    private int limit = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Views must be bound first, because setData and registerListner both use them.
        generateID();
        setData();
        registerListner();
    }

    private void registerListner() {

        edtSearchResult.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button appears only while the field has text.
                if(editable.toString().length()>0){
                    imgClose.setVisibility(View.VISIBLE);
                }else{
                    imgClose.setVisibility(View.GONE);
                }
                // Runs on every edit, including the clear from imgClose. With empty text,
                // contains("") is true for every coupon, so all loaded non-null coupons are shown
                // again.
                filter(editable.toString());
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires afterTextChanged, which also re-filters with an empty
                // query.
                edtSearchResult.setText("");
                imgClose.setVisibility(View.GONE);
            }
        });
    }

    private void setData() {
        // mContext must be set before the ProgressDialog and the network callbacks use it.
        mContext = this;

        SharedPreferences prefs = getSharedPreferences("CustomerData", MODE_PRIVATE);
        parent_id = prefs.getString("parent_id", "");
        lat = prefs.getFloat("latitude", 200);
        lon = prefs.getFloat("longitude", 200);
        city = prefs.getString("city", "");
        // If a key is missing, these defaults are used, so a customer with no stored token is sent
        // as "NoToken".
        token = prefs.getString("token", "NoToken");
        mobileNo = prefs.getString("mobile", "");



        progress = new ProgressDialog(mContext);
        progress.setTitle(getString(R.string.str_loading));
        progress.setMessage(getString(R.string.str_wait_while_loading));
        progress.setCancelable(false);
        // The user cannot dismiss this dialog. Only the success or failure callbacks of
        // listCoupons close it.
        progress.show();

        mCoupons = new ArrayList<>();

        listCoupons(city);

    }

    private void generateID() {
        edtSearchResult = findViewById(R.id.edtSearchQuery);
        recyclerView = findViewById(R.id.recyclerResult);
        imgBack = findViewById(R.id.imgBack);
        imgClose = findViewById(R.id.imgClose);
    }

    private void listCoupons(String city) {
        CouponListing couponListing = RetrofitClient.getRetrofit().create(CouponListing.class);
        // The first page always starts at offset 0 and includes location and city. Later pages use
        // listCoupons5, which takes only token, parent id, limit and offset.
        Call<CouponListResponse> call = couponListing.listCouponsNew(token, parent_id, lat, lon, limit, 0, 50, city);
        call.enqueue(new Callback<CouponListResponse>() {
            @Override
            public void onResponse(Call<CouponListResponse> call, Response<CouponListResponse> response) {
                if (response.body() == null) {
                    // A missing body is routed to onFailure, so the dialog is still dismissed and
                    // an error toast is shown.
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                progress.dismiss();
                if (response.body().getStatus().matches("success")) {
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);
                    ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);

                    coupons = response.body().getData();

                    // b and offset are one-element arrays so the anonymous callbacks below can
                    // change them. b is also handed to the adapter and records whether another
                    // page may exist.
                    final boolean[] b = new boolean[1];

                    // With limit 10, a first page of 10 items sets b[0] true, while a page of 7
                    // sets it false and stops paging.
                    if (response.body().getData().size() == limit) {
                        b[0] = true;
                        for (int i = 0; i < limit; i++)
                            mCoupons.add(response.body().getData().get(i));
                    } else {
                        b[0] = false;
                        for (int i = 0; i < response.body().getData().size(); i++)
                            mCoupons.add(response.body().getData().get(i));
                    }

                    final int[] offset = {0};

                    recyclerView.setLayoutManager(layoutManager);

                    adapter = new CouponsAdapter(mContext, mCoupons, recyclerView, SearchActivity.this, b, false, false);
                    recyclerView.setAdapter(adapter);

                    // Nested scrolling is turned off on the list.
                    ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                    recyclerView.setHasFixedSize(true);

                    //set load more listener for the RecyclerView adapter
                    adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            // Acts only while b[0] is true. It drops the last entry and uses the
                            // remaining size as the offset of the next page. It then appends a
                            // null placeholder, which filter skips. For example, with 20 coupons
                            // followed by a null, the null is removed and offset 20 is sent.
                            if(b[0]) {
                                mCoupons.remove(mCoupons.size() - 1);
                                offset[0] = mCoupons.size();
                                mCoupons.add(null);
                                CouponListing couponListing = RetrofitClient.getRetrofit().create(CouponListing.class);
                                Call<CouponListResponse> call = couponListing.listCoupons5(token, parent_id, limit, offset[0]);
                                call.enqueue(new Callback<CouponListResponse>() {
                                    @Override
                                    public void onResponse(Call<CouponListResponse> call, Response<CouponListResponse> response) {
                                        if (response.body() == null) {
                                            onFailure(call, new IOException(response.message()));
                                            return;
                                        }
                                        adapter.setLoaded(false);
                                        if (response.body().getStatus().matches("success")) {

                                            // Removes the null placeholder that was added before
                                            // the request.
                                            mCoupons.remove(mCoupons.size() - 1);

                                            if (response.body().getData().size() == limit) {
                                                b[0] = true;
                                                for (int i = 0; i < limit; i++) mCoupons.add(response.body().getData().get(i));

                                                // After a full page the list again ends in a null,
                                                // so the next onLoadMore has a placeholder to
                                                // remove.
                                                mCoupons.add(null);
                                            }else{
                                                // A short page turns b[0] off, so further onLoadMore
                                                // calls do nothing.
                                                b[0] = false;
                                                for (int i = 0; i < response.body().getData().size(); i++)
                                                    mCoupons.add(response.body().getData().get(i));
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<CouponListResponse> call, Throwable t) {
                                        // b[0] is set back to true and the placeholder stays at
                                        // the end. The next onLoadMore therefore removes it and
                                        // requests the same offset again.
                                        adapter.setLoaded(true);
                                        b[0] = true;
                                        Toast.makeText(mContext, getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });

                } else {
                    Toast.makeText(mContext, response.body().getDescription(), Toast.LENGTH_LONG).show();

                    // Only error code 1015 leads to token renewal. Any other error just shows the
                    // server's description.
                    if (response.body().getErrCode().matches("1015")) {
                        CustomerDetails customerDetails = RetrofitClient.getRetrofit().create(CustomerDetails.class);
                        Call<NewTokenResponse> createTokenCall = customerDetails.createNewToken(token, parent_id, mobileNo);
                        createTokenCall.enqueue(new Callback<NewTokenResponse>() {
                            @Override
                            public void onResponse(Call<NewTokenResponse> call, Response<NewTokenResponse> response) {

                                if (response.body() == null) {
                                    onFailure(call, new IOException(response.message()));
                                    return;
                                }

                                if (response.body().getStatus().matches("success")) {


                                    SharedPreferences prefs = getSharedPreferences("CustomerData", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();

                                    editor.putString("token", response.body().getToken());
                                    token = response.body().getToken();
                                    // commit writes synchronously, so the stored token is updated
                                    // before the activity switch below.
                                    editor.commit();


                                    Intent mainIntent = new Intent(mContext, HomeActivity.class);
                                    startActivity(mainIntent);
                                    finish();

                                } else {

                                    // Any non-success renewal answer sends the user back to sign
                                    // up and closes this screen.
                                    Intent mainIntent = new Intent(mContext, SignUpActivity.class);
                                    startActivity(mainIntent);
                                    finish();
                                }
                            }

                            @Override
                            public void onFailure(Call<NewTokenResponse> call, Throwable t) {
                                Toast.makeText(mContext, getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<CouponListResponse> call, Throwable t) {
                // Closes the loading dialog on both network errors and empty bodies passed in from
                // onResponse.
                progress.dismiss();
                Toast.makeText(mContext, getString(R.string.str_server_error), Toast.LENGTH_LONG).show();
                Log.d("Error", t.toString());
            }
        });

    }

    /**
     * Matches the text as a case-insensitive substring of either the coupon name or the store
     * name, skips null placeholders and keeps the mCoupons order. Before the first page arrives,
     * adapter is null and typing has no visible effect.
     */
    private void filter(String text) {
        ArrayList<Coupon> temp = new ArrayList<>();
        for (Coupon d : mCoupons) {
            if (d != null && (d.getName().toLowerCase().contains(text.toLowerCase()) || d.getStore_name().toLowerCase().contains(text.toLowerCase()))) {
                temp.add(d);
            }
        }
        if (adapter != null)
            adapter.filterList(temp);
    }
}
