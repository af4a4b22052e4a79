/*
 * Shows the user's collected coupons. onCreate reads saved customer data, logs a view event and
 * starts a Retrofit fetch. The callback refills mCoupons with the response and arrTempCoupons with
 * a status-filtered subset, then builds a CouponsAdapter over the subset. The expired switch
 * rebuilds the adapter from mCoupons with no new request. A failure status shows a toast, and
 * error code 1015 also requests a new token and relaunches either the home or the sign-up screen.
 * A redemption reported through UpdateListCallBack triggers a refetch.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.pay1.grahakapp.CouponListing;
import in.pay1.grahakapp.CustomerDetails;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.RetrofitClient;
import in.pay1.grahakapp.activity.HomeActivity;
import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.adapter.CouponsAdapter;
import in.pay1.grahakapp.analytics.EventsConstant;
import in.pay1.grahakapp.model.Coupon;
import in.pay1.grahakapp.model.CouponListResponse;
import in.pay1.grahakapp.model.NewTokenResponse;
import in.pay1.grahakapp.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementing UpdateListCallBack lets another component ask for a refetch after a redemption;
 * updateProfile does nothing here.
 */
public class FragmentCollectedCoupons extends Fragment implements UpdateListCallBack {
private static final String TAG = "FragCollectedCoupons";

    private RecyclerView recyclerView;
    /**
     * Compared with the response size: exactly this many coupons sets flag[0] to true.
     */
    private int limit = 10;
    private CouponsAdapter adapter;
    private String parent_id, token, language, mobileNo, firstName, lastName,city;
    private float lon, lat;
    private Context mContext;
    private ProgressDialog progress;
    /**
     * Every coupon from the last response, expired ones included; the switch reads its lists from
     * here.
     */
    ArrayList<Coupon> mCoupons = new ArrayList<>();
    /**
     * Default list from the last response: status 2 coupons, plus status 1 coupons for which
     * Utils.compareToDay returns 0 on the expiry date; status 3 is never added.
     */
    private ArrayList<Coupon> arrTempCoupons;
    private ArrayList<Coupon> coupons;

    private UpdateListCallBack updateListCallBack;
    private boolean permissionGranted;
    private TextView txtNoCouponsFound;

    /**
     * A one-element array, so every CouponsAdapter built here holds a reference to the same
     * boolean that each response overwrites.
     */
    final boolean[] flag = new boolean[1];
    private Switch switchExpired;
    private LinearLayout llShowExpired;
    /**
     * Reset to false before each response is scanned and set when any coupon has status 3.
     */
    private boolean hasExpiredCoupons = false;

    /**
     * Used by newInstance; updateListCallBack stays null and permissionGranted false.
     */
    public FragmentCollectedCoupons() {
    }

    public FragmentCollectedCoupons(UpdateListCallBack updateListCallBack) {
        this.updateListCallBack = updateListCallBack;
    }

    /**
     * setData fetches the same way whether or not this flag is set.
     */
    public FragmentCollectedCoupons(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
    }

    public static FragmentCollectedCoupons newInstance() {
        FragmentCollectedCoupons fragment = new FragmentCollectedCoupons();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventsConstant.setSimpleEvent(EventsConstant.COLLECTED_VIEWED_E);

        mContext = getActivity();
        // Request fields come from the CustomerData preferences; missing keys read as empty
        // strings, 200 for both coordinates and NoToken for the token.
        SharedPreferences prefs = getActivity().getSharedPreferences("CustomerData", Context.MODE_PRIVATE);
        parent_id = prefs.getString("parent_id", "");
        lat = prefs.getFloat("latitude", 200);
        lon = prefs.getFloat("longitude", 200);
        city = prefs.getString("city", "");
        mobileNo = prefs.getString("mobile", "");
        token = prefs.getString("token", "NoToken");

        // Built before setData runs just below, because setData shows it; the response or failure
        // callback dismisses it.
        progress = new ProgressDialog(getActivity());
        progress.setTitle(getString(R.string.str_loading));
        progress.setMessage(getString(R.string.str_wait_while_loading));
        progress.setCancelable(false);

        arrTempCoupons = new ArrayList<Coupon>();

        setData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_coupons, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerViewCoupons);
        switchExpired = view.findViewById(R.id.switchExpired);
        txtNoCouponsFound = view.findViewById(R.id.txtNoCouponsFound);
        llShowExpired = view.findViewById(R.id.llShowExpired);

        // Each toggle rebuilds the adapter from coupons already loaded, without a new request,
        // then logs show_expired_clicked.
        switchExpired.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showExpiredCoupons(isChecked);

                EventsConstant.setSimpleEvent(EventsConstant.SHOW_EXPIRED_CLICKED_E);
            }
        });
    }

    /**
     * Fetches the coupons and rebuilds the adapter. expirdFalg is passed to it unchanged. mCoupons
     * and arrTempCoupons are refilled from each response.
     */
    private void listCoupons(boolean expirdFalg,String city) {
        CouponListing api = RetrofitClient.getRetrofit().create(CouponListing.class);
        Call<CouponListResponse> call = api.listCollectedCoupons(
                token,
                parent_id,
                1,
                0,
                50,
                city,
                lat,
                lon
        );

        call.enqueue(new Callback<CouponListResponse>() {

            @Override
            public void onResponse(Call<CouponListResponse> call, Response<CouponListResponse> response) {
                // A missing body goes through onFailure, so the dialog is dismissed and the server
                // error toast shown just as for a network failure.
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                // Nothing to show, nor a dialog to dismiss, once the user has left the screen.
                if (getActivity() == null) {
                    return;
                }
                if (progress != null) {
                    progress.dismiss();
                }

                final String status = response.body().getStatus();
                // matches with this literal pattern needs the whole status to equal success.
                if (status.matches("success")) {
                    final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

                    coupons = response.body().getData();
                    // Both lists and the expired flag are reset so a refetch, such as after a
                    // redemption, does not keep entries from the previous response.
                    mCoupons.clear();
                    arrTempCoupons.clear();
                    hasExpiredCoupons = false;
                    if (coupons.size() > 0) {
                        txtNoCouponsFound.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        // Example: 10 coupons set flag[0] true and copy all 10; 7 or 50 coupons
                        // set it false and copy every one.
                        if (response.body().getData().size() == limit) {
                            flag[0] = true;
                            for (int i = 0; i < limit; i++) {
                                mCoupons.add(response.body().getData().get(i));
                            }
                        } else {
                            flag[0] = false;
                            for (int i = 0; i < response.body().getData().size(); i++) {
                                mCoupons.add(response.body().getData().get(i));
                            }
                        }

                        int currentPage[] = {0};
                        recyclerView.setLayoutManager(layoutManager);

                        // Null entries are skipped, and statuses other than 1, 2 and 3 are
                        // dropped. Example: statuses 1 (compareToDay 0), 2, 3 and 4 leave two
                        // coupons and set hasExpiredCoupons.
                        for (int i = 0; i < response.body().getData().size(); i++) {
                            if (response.body().getData().get(i) != null) {
                                if (!response.body().getData().get(i).getStatus().equals("3")) {
                                    //If coupoin is for today
                                    //It should be active, Enabled either complete status
                                    String couponStatus = response.body().getData().get(i).getStatus();
                                    if (couponStatus.equals("1")) {
                                        if (Utils.compareToDay(response.body().getData().get(i).getExpiry_date()) == 0) {
                                            arrTempCoupons.add(response.body().getData().get(i));
                                        }
                                    } else if (couponStatus.equals("2")) {
                                        arrTempCoupons.add(response.body().getData().get(i));
                                    }
                                }else{
                                    hasExpiredCoupons = true;
                                }
                            }
                        }

                        // Every call to listCoupons passes false for expirdFalg.
                        adapter = new CouponsAdapter(getActivity(),arrTempCoupons, recyclerView, getActivity(), flag,expirdFalg,true);
                        recyclerView.setAdapter(adapter);
                        recyclerView.setHasFixedSize(true);
                        adapter.setLoaded(false);

                        // The switch is the only way to the expired coupons, so it shows when there are some.
                        if(hasExpiredCoupons){
                            llShowExpired.setVisibility(View.VISIBLE);
                        }
                    } else {
                        txtNoCouponsFound.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        llShowExpired.setVisibility(View.GONE);
                    }

                } else {

                    Toast.makeText(getActivity(),
                            response.body().getDescription(),
                            Toast.LENGTH_LONG).show();

                    // Only this error code starts a token refresh; any other failure status just
                    // shows the description toast.
                    if (response.body().getErrCode().matches("1015")) {
                        CustomerDetails api = RetrofitClient.getRetrofit().create(CustomerDetails.class);
                        Call<NewTokenResponse> tokenCall = api.createNewToken(
                                token,
                                parent_id,
                                mobileNo
                        );

                        tokenCall.enqueue(new Callback<NewTokenResponse>() {
                            @Override
                            public void onResponse(Call<NewTokenResponse> call, Response<NewTokenResponse> response) {
                                if (response.body() == null) {
                                    onFailure(call, new IOException(response.message()));
                                    return;
                                }
                                // Checked after the null body test so a detached fragment neither
                                // writes preferences nor starts activities.
                                if (getActivity() == null) {
                                    return;
                                }
                                if (response.body().getStatus().matches("success")) {
                                    SharedPreferences pref = getActivity().getSharedPreferences("CustomerData", Context.MODE_PRIVATE); // 0 - for private mode
                                    SharedPreferences.Editor editor = pref.edit();
                                    // The field is updated too, though the activity restarts right
                                    // after.
                                    editor.putString("token", response.body().getToken());

                                    token = response.body().getToken();

                                    // commit writes synchronously, so the new token is saved
                                    // before the next activity starts.
                                    editor.commit();

                                    // On success the home screen is started and this activity
                                    // finishes; a failed refresh sends the user to SignUpActivity
                                    // instead.
                                    Intent newActivity = new Intent(getActivity(), HomeActivity.class);
                                    getActivity().startActivity(newActivity);
                                    getActivity().finish();
                                } else {
                                    Intent newActivity = new Intent(getActivity(), SignUpActivity.class);
                                    getActivity().startActivity(newActivity);
                                    getActivity().finish();
                                }

                            }

                            @Override
                            public void onFailure(Call<NewTokenResponse> call, Throwable t) {
                                if (getActivity() == null) {
                                    return;
                                }
                                Toast.makeText(getActivity(),
                                        getString(R.string.str_server_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<CouponListResponse> call, Throwable t) {
                // Returns before touching the dialog or the toast once the fragment has no
                // activity.
                if (getActivity() == null) {
                    return;
                }
                if (progress != null) {
                    progress.dismiss();
                }
                Toast.makeText(getActivity(), getString(R.string.str_server_error), Toast.LENGTH_LONG).show();
                Log.d("Error", t.toString());
            }
        });

    }

    /**
     * Both branches show the dialog and fetch with the expired flag false, so permissionGranted
     * does not change the request.
     */
    public void setData() {
        if (permissionGranted) {
            progress.setTitle(getString(R.string.str_loading));
            progress.setMessage(getString(R.string.str_wait_while_loading));
            progress.setCancelable(false);
            progress.show();

            listCoupons(false,city);
        } else {
            progress.setTitle(getString(R.string.str_loading));
            progress.setMessage(getString(R.string.str_wait_while_loading));
            progress.setCancelable(false);
            progress.show();

            listCoupons(false,city);
        }

    }

    public void showExpiredCoupons(boolean expiredLimit){

        // The old adapter is detached before a new one is built from the loaded mCoupons.
        recyclerView.setAdapter(null);

        ArrayList<Coupon> coupons = new ArrayList<>();

        // Unchecked reapplies the status filter used in listCoupons; checked shows every coupon in
        // mCoupons, status 3 included, and hands expiredLimit to the adapter as its expired flag.
        if(!expiredLimit) {
            for (int i = 0; i < mCoupons.size(); i++) {
                if (mCoupons.get(i) != null) {
                    Utils.compareToDay(mCoupons.get(i).getExpiry_date());

                    if (!mCoupons.get(i).getStatus().equals("3")) {
                        //If coupoin is for today

                        //It should be active, Enabled either complete status

                        String status = mCoupons.get(i).getStatus();

                        if (status.equals("1")) {
                            if (Utils.compareToDay(mCoupons.get(i).getExpiry_date()) == 0) {
                                coupons.add(mCoupons.get(i));
                            }
                        } else if (status.equals("2")) {
                            coupons.add(mCoupons.get(i));
                        }
                    }
                }
            }
            adapter = new CouponsAdapter(getActivity(), coupons, recyclerView, getActivity(), flag,expiredLimit,true);
        }else{
            // The adapter receives mCoupons itself, not a copy, so a later response clearing and
            // refilling mCoupons changes the list this adapter holds.
            adapter = new CouponsAdapter(getActivity(), mCoupons, recyclerView, getActivity(), flag,expiredLimit,true);
        }

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void updateListAfterRedemption() {
        Log.e(TAG,"Called");
        listCoupons(false,city);
    }

    @Override
    public void updateProfile() {

    }
}
