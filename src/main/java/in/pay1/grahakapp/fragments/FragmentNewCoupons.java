/*
 * Shows a paged, vertically scrolling list of nearby coupons. onCreate reads the saved profile and
 * location from the "CustomerData" preferences and, when both a city and a location are stored,
 * calls setData, which shows a blocking progress dialog and starts listCoupons. The first response
 * builds the adapter over a list that ends in a null footer. Each load-more request asks for the
 * next page, starting at the number of coupons already held, and appends to that same list. A
 * failure status with error code 1015 requests a new token, then restarts HomeActivity on success
 * or opens SignUpActivity otherwise.
 */
package in.pay1.grahakapp.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.pay1.grahakapp.CouponListing;
import in.pay1.grahakapp.CustomerDetails;
import in.pay1.grahakapp.OnLoadMoreListener;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.RetrofitClient;
import in.pay1.grahakapp.activity.HomeActivity;
import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.adapter.CouponsAdapter;
import in.pay1.grahakapp.model.Coupon;
import in.pay1.grahakapp.model.CouponListResponse;
import in.pay1.grahakapp.model.NewTokenResponse;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentNewCoupons extends Fragment implements UpdateListCallBack {
    private RecyclerView recyclerView;
    private LinearLayout llShowExpired;
    /**
     * Read once in onCreate and sent, with the token and coordinates, on every coupon request and
     * on the token refresh.
     */
    private String parent_id;
    private CouponsAdapter adapter;
    /**
     * Each coordinate holds 200 when none is stored, but only lat is checked before loading.
     */
    private float lat,lon;
    /**
     * The token is replaced both here and in preferences after a successful refresh, and is
     * "NoToken" when none was saved.
     */
    private String token="", city="";
    /**
     * Created and shown in onCreate, before the view exists, and not cancelable, so the screen
     * stays blocked until the first list response or failure dismisses it.
     */
    private ProgressDialog progress;
    private String firstName, lastName, mobileNo;
    /**
     * Holds the first page exactly as returned, while the adapter works on a separate list built
     * in listCoupons.
     */
    private ArrayList<Coupon> coupons;
    private TextView txtNoCouponsFound;
    /**
     * Set only by the one-argument constructor, so it is false for instances made through
     * newInstance or the empty constructor.
     */
    private boolean permissionGranted;
    /**
     * Captured in onCreate so updateListAfterRedemption has a context for its toast.
     */
    private Context mContext;

    private static final String TAG = "FragmentNewCoupons";
    /**
     * Page size: a page with exactly this many coupons is taken to mean more may follow.
     */
    private int limit = 10;

    public FragmentNewCoupons() {
        // Required empty public constructor
    }

    /**
     * Android recreates fragments through the empty constructor, so a recreated instance loses
     * this flag and gets false.
     */
    public FragmentNewCoupons(boolean permission) {
        permissionGranted = permission;
    }

    public static FragmentNewCoupons newInstance() {
        FragmentNewCoupons fragmentNewCoupons = new FragmentNewCoupons();
        return fragmentNewCoupons;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        // Every read has a default, so a missing key gives an empty id, city or mobile, a
        // coordinate of 200 or the token "NoToken", never null.
        SharedPreferences getPrefs = getActivity().getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
        parent_id = getPrefs.getString("parent_id", "");
        lat = getPrefs.getFloat("latitude", 200);
        lon = getPrefs.getFloat("longitude", 200);
        city = getPrefs.getString("city", "");
        mobileNo = getPrefs.getString("mobile", "");
        token = getPrefs.getString("token", "NoToken");

        progress = new ProgressDialog(getActivity());
        progress.setTitle(getString(R.string.str_loading));
        progress.setMessage(getString(R.string.str_wait_while_loading));
        progress.setCancelable(false);
        progress.show();

        // 200 is the "no location stored" marker
        if (!"".equals(city) && lat != 200)
            setData();
        else
            progress.dismiss();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_coupons, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callbacks in listCoupons use these views, so they must be set by the time a response
        // arrives.
        recyclerView = view.findViewById(R.id.recyclerViewCoupons);
        llShowExpired = view.findViewById(R.id.llShowExpired);
        llShowExpired.setVisibility(View.GONE);
        txtNoCouponsFound = view.findViewById(R.id.txtNoCouponsFound);
    }

    /**
     * Fetches the first page of coupons for the given city and wires load-more paging onto the
     * adapter it creates.
     */
    private void listCoupons(String city) {

        final CouponListing couponListing = RetrofitClient.getRetrofit().create(CouponListing.class);

        // One-element arrays let the anonymous callbacks change these values, because captured
        // locals must be effectively final.
        final int[] offset = {0};

        // The list the adapter displays. Load-more callbacks change it in place, so it must stay
        // the same instance.
        final ArrayList<Coupon> mCoupons = new ArrayList<>();

        final boolean[] partial = new boolean[1];

        // The first request asks for limit coupons starting at offset 0.
        couponListing.listCouponsNew(token, parent_id, lat, lon,
                limit, 0, 50, city).enqueue(new Callback<CouponListResponse>() {
            @Override
            public void onResponse(Call<CouponListResponse> call, Response<CouponListResponse> response) {
                // A missing body, as with an HTTP error status, goes to this callback's onFailure,
                // which dismisses the dialog and shows a server error.
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                // Nothing to show, nor a dialog to dismiss, once the user has left the screen.
                if (getActivity() == null) {
                    return;
                }
                progress.dismiss();

                // matches here needs the whole status to be exactly "success", because the pattern
                // has no special characters.
                if (response.body().getStatus().matches("success")) {
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                    linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
                    coupons = response.body().getData();
                    if (coupons.size() > 0) {
                        txtNoCouponsFound.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        // A full page of 10 sets partial to true so that load-more fires, while a
                        // shorter page, say 7, sets it to false.
                        if (response.body().getData().size() == limit) {
                            partial[0] = true;
                            for (int i = 0; i < limit; i++) {
                                mCoupons.add(response.body().getData().get(i));
                            }
                        } else {
                            partial[0] = false;
                            for (int i = 0; i < response.body().getData().size(); i++) {
                                mCoupons.add(response.body().getData().get(i));
                            }
                        }

                        // trailing null is the load-more footer item
                        mCoupons.add(null);

                        recyclerView.setLayoutManager(linearLayoutManager);
                        // The adapter receives the same partial array, so later changes made in
                        // these callbacks show through its reference.
                        adapter = new CouponsAdapter(getActivity(), mCoupons,
                                recyclerView, getActivity(),
                                partial, false, false);
                        recyclerView.setAdapter(adapter);
                        adapter.setLoaded(false);

                        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                        recyclerView.setHasFixedSize(true);
                        // Load-more acts only while partial is true; otherwise the call does
                        // nothing.
                        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                if (partial[0]) {
                                    // The footer is removed before counting so the offset counts
                                    // only coupons. After a first page of 10 the list holds 10
                                    // coupons and the footer, so the offset becomes 10, and 20
                                    // after two pages.
                                    mCoupons.remove(mCoupons.size() - 1);
                                    offset[0] = mCoupons.size();
                                    mCoupons.add(null);
                                    final CouponListing couponListing =
                                            RetrofitClient.getRetrofit().create(CouponListing.class);

                                    // The same query as the first page, except for the starting
                                    // offset.
                                    couponListing.listCouponsNew(token, parent_id, lat, lon,
                                        limit, offset[0], 50, city).enqueue(new Callback<CouponListResponse>() {
                                        @Override
                                        public void onResponse(Call<CouponListResponse> call, Response<CouponListResponse> response) {
                                            if (response.body() == null) {
                                                onFailure(call, new IOException(response.message()));
                                                return;
                                            }
                                            adapter.setLoaded(false);
                                            if (response.body().getStatus().matches("success")) {
                                                // The footer is dropped before appending. After a
                                                // full page of 10 a new footer is added so paging
                                                // can continue, while a shorter page, say 4, leaves
                                                // no footer and clears partial, which stops further
                                                // load-more.
                                                mCoupons.remove(mCoupons.size() - 1);
                                                if (response.body().getData().size() == limit) {
                                                    partial[0] = true;
                                                    for (int i = 0; i < limit; i++) {
                                                        mCoupons.add(response.body().getData().get(i));
                                                    }
                                                    mCoupons.add(null);
                                                } else {
                                                    partial[0] = false;
                                                    for (int i = 0; i < response.body().getData().size(); i++) {
                                                        mCoupons.add(response.body().getData().get(i));
                                                    }
                                                }
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                        @Override
                                        public void onFailure(Call<CouponListResponse> call, Throwable t) {
                                            // partial is set back to true so a later scroll
                                            // retries. The footer is still in the list, so the
                                            // offset is worked out again to the same coupon count.
                                            adapter.setLoaded(true);
                                            partial[0] = true;
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            Toast.makeText(getActivity(), getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });

                    } else {
                        txtNoCouponsFound.setVisibility(View.VISIBLE);
                        txtNoCouponsFound.setText("\tOhh! In your area doesn't have any offer coupon yet.");
                        recyclerView.setVisibility(View.GONE);
                    }
                } else {
                    // Any non-success status shows the server's description, whatever the error
                    // code.
                    Toast.makeText(getActivity(), response.body().getDescription(), Toast.LENGTH_LONG).show();
                    // Error code 1015 starts a token refresh with the current token, parent id and
                    // mobile number.
                    if (response.body().getErrCode().matches("1015")) {
                        final CustomerDetails customerDetails = RetrofitClient.getRetrofit().create(CustomerDetails.class);
                        customerDetails.createNewToken(token, parent_id, mobileNo).enqueue(new Callback<NewTokenResponse>() {
                            @Override
                            public void onResponse(Call<NewTokenResponse> call, Response<NewTokenResponse> response) {
                                if (response.body() == null) {
                                    onFailure(call, new IOException(response.message()));
                                    return;
                                }
                                if (getActivity() == null) {
                                    return;
                                }
                                if (response.body().getStatus().matches("success")) {
                                    // commit writes synchronously, so the new token is saved
                                    // before the activity is restarted.
                                    SharedPreferences.Editor sp = getActivity().getSharedPreferences("CustomerData", Context.MODE_PRIVATE).edit();
                                    sp.putString("token", response.body().getToken());
                                    token = response.body().getToken();
                                    sp.commit();
                                    // Starting HomeActivity and finishing this activity reloads
                                    // the screen with the new token. A refused refresh sends the
                                    // user to SignUpActivity instead.
                                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                                    getActivity().startActivity(intent);
                                    getActivity().finish();
                                } else {
                                    Intent intent = new Intent(getActivity(), SignUpActivity.class);
                                    getActivity().startActivity(intent);
                                    getActivity().finish();
                                }
                            }
                            @Override
                            public void onFailure(Call<NewTokenResponse> call, Throwable t) {
                                if (getActivity() == null) {
                                    return;
                                }
                                Toast.makeText(getActivity(), getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
            @Override
            public void onFailure(Call<CouponListResponse> call, Throwable t) {
                // Once the fragment is detached there is no dialog or toast to show, so the
                // failure is dropped.
                if (getActivity() == null) {
                    return;
                }
                progress.dismiss();
                Toast.makeText(getActivity(), getString(R.string.str_server_error), Toast.LENGTH_LONG).show();
                Log.d("Error", t.toString());
            }
        });
    }

    /**
     * Public so that callers can reload. Whether or not permission was granted, it shows the
     * dialog and lists coupons for the stored city.
     */
    public void setData() {
        if (permissionGranted) {
            progress.setTitle(getString(R.string.str_loading));
            progress.setMessage(getString(R.string.str_wait_while_loading));
            progress.setCancelable(false);
            progress.show();
            listCoupons(city);
        } else {
            progress.setTitle(getString(R.string.str_loading));
            progress.setMessage(getString(R.string.str_wait_while_loading));
            progress.setCancelable(false);
            progress.show();
            listCoupons(city);
        }
    }

    @Override
    public void updateProfile() {
    }

    /**
     * This only shows a toast and leaves the displayed list unchanged.
     */
    @Override
    public void updateListAfterRedemption() {
        Toast.makeText(mContext, "New Interface called", Toast.LENGTH_LONG).show();
    }
}
