/*
 * Shows the customer's credit balance and a paged list of credit entries. onCreate checks the
 * stored session and the network, then chains two requests: the customer details for the balance,
 * then the first page of entries. One progress dialog stays up across both and is dismissed by the
 * second request or by any failure. The entries list is shared by the adapter and the load-more
 * listener. A null at its tail is the footer, and the next offset is the count of real entries. A
 * non-success status goes to onError, which renews the token on code 1015.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.pay1.grahakapp.activity.EarnCreditsActivity;
import in.pay1.grahakapp.activity.SignUpActivity;
import in.pay1.grahakapp.adapter.CreditHistoryAdapter;
import in.pay1.grahakapp.analytics.EventsConstant;
import in.pay1.grahakapp.model.CouponHistoryData;
import in.pay1.grahakapp.model.CouponHistoryResponse;
import in.pay1.grahakapp.model.CustomerDetailsResponse;
import in.pay1.grahakapp.model.NewTokenResponse;
import in.pay1.grahakapp.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The available credits and the credit entries, newest first, in pages of `limit`; a trailing null
 * entry is the load-more footer, as in HistoryActivity.
 */
public class CreditsActivity extends AppCompatActivity {
    private String token, parent_id, mobile;
    /**
     * This is the page size and also the test for more pages. A reply of exactly 10 adds the
     * footer, and a shorter one ends paging. For example, pages of 10, 10 and 3 use offsets 0, 10
     * and 20, then stop with 23 entries.
     */
    private int limit = 10;
    private ProgressDialog progress;
    private TextView txtAvailableCredits, txtNoEntries;
    private RecyclerView recyclerView;
    /**
     * Stays null until the first page has at least one entry.
     */
    private CreditHistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        txtAvailableCredits = findViewById(R.id.txtAvailableCredits);
        txtNoEntries = findViewById(R.id.txtNoEntries);
        recyclerView = findViewById(R.id.rvCreditEntries);
        findViewById(R.id.imgBack).setOnClickListener(v -> finish());
        findViewById(R.id.txtEarnCredits).setOnClickListener(v -> {
            EventsConstant.setSimpleEvent(EventsConstant.EARN_CREDITS_CLICKED_E);
            startActivity(new Intent(this, EarnCreditsActivity.class));
        });

        SharedPreferences prefs = getSharedPreferences("CustomerData", MODE_PRIVATE);
        // "NoToken" is the default that marks a missing session. Without a token the user is sent
        // to sign-up before any request.
        token = prefs.getString("token", "NoToken");
        parent_id = prefs.getString("parent_id", "");
        mobile = prefs.getString("mobile", "");

        if (token.matches("NoToken")) {
            startActivity(new Intent(this, SignUpActivity.class));
            finish();
        } else if (Utils.isNetworkAvailable(this)) {
            progress = new ProgressDialog(this);
            progress.setTitle(getString(R.string.str_loading));
            progress.setMessage(getString(R.string.str_wait_while_loading));
            progress.setCancelable(false);
            progress.show();
            getCustomerDetails();
        } else {
            // When offline, only a toast is shown. Neither the balance nor the entries are
            // requested.
            Toast.makeText(this, getString(R.string.str_internet_permission), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The entries are asked for only after the credits have arrived, so an expired token is renewed
     * once.
     */
    private void getCustomerDetails() {
        CustomerDetails customerDetails = RetrofitClient.getRetrofit().create(CustomerDetails.class);
        customerDetails.getCustomerDetails(token, parent_id).enqueue(new Callback<CustomerDetailsResponse>() {
            @Override
            public void onResponse(Call<CustomerDetailsResponse> call, Response<CustomerDetailsResponse> response) {
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                if (response.body().getStatus().matches("success")) {
                    // The balance string is trimmed before display. The dialog stays up because
                    // the entries request follows.
                    txtAvailableCredits.setText(response.body().getData().getAvailable_credits().trim());
                    getCreditEntries();
                } else {
                    // The dialog is dismissed here because getCreditEntries will not run on this
                    // path.
                    progress.dismiss();
                    onError(response.body().getDescription(), response.body().getErrCode());
                }
            }

            @Override
            public void onFailure(Call<CustomerDetailsResponse> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(CreditsActivity.this, getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getCreditEntries() {
        final CreditHistory creditHistory = RetrofitClient.getRetrofit().create(CreditHistory.class);
        // The first page always starts at offset 0.
        creditHistory.getCreditEntries(token, parent_id, limit, 0).enqueue(new Callback<CouponHistoryResponse>() {
            @Override
            public void onResponse(Call<CouponHistoryResponse> call, Response<CouponHistoryResponse> response) {
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                // The dialog is dismissed before the status check, so both the error and success
                // paths leave it closed.
                progress.dismiss();
                if (!response.body().getStatus().matches("success")) {
                    onError(response.body().getDescription(), response.body().getErrCode());
                    return;
                }
                // The entries are copied into a mutable list because footers are added and removed
                // and later pages are appended. The adapter and the listener both work on this
                // same list.
                final ArrayList<CouponHistoryData> entries = new ArrayList<>(response.body().getData());
                // An empty first page shows only the "no entries" label. No adapter or listener is
                // installed in that case.
                if (entries.isEmpty()) {
                    txtNoEntries.setVisibility(View.VISIBLE);
                    return;
                }
                // A full page may have more behind it: the null footer asks for them when shown.
                final boolean[] more = {entries.size() == limit};
                if (more[0]) {
                    entries.add(null);
                }
                recyclerView.setLayoutManager(new LinearLayoutManager(CreditsActivity.this));
                adapter = new CreditHistoryAdapter(CreditsActivity.this, entries, recyclerView, new boolean[1]);
                recyclerView.setAdapter(adapter);
                adapter.setOnLoadMoreListener(() -> {
                    // After a short page, further load-more calls do nothing.
                    if (!more[0]) {
                        return;
                    }
                    // The footer is dropped before the request, so entries.size() counts only real
                    // entries and serves as the offset. For example, 10 entries plus a footer
                    // become 10, so the request asks from offset 10.
                    entries.remove(entries.size() - 1);
                    creditHistory.getCreditEntries(token, parent_id, limit, entries.size()).enqueue(new Callback<CouponHistoryResponse>() {
                        @Override
                        public void onResponse(Call<CouponHistoryResponse> call, Response<CouponHistoryResponse> response) {
                            // A non-success status is treated like a transport failure here. It is
                            // not passed to onError, so no token renewal happens while paging.
                            if (response.body() == null || !response.body().getStatus().matches("success")) {
                                onFailure(call, new IOException(response.message()));
                                return;
                            }
                            adapter.setLoaded(false);
                            entries.addAll(response.body().getData());
                            // Whether more pages exist is decided from this page's size alone,
                            // even if earlier pages were full.
                            more[0] = response.body().getData().size() == limit;
                            if (more[0]) {
                                entries.add(null);
                            }
                            // A full refresh is used because the footer was removed and items were
                            // appended in one step.
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(Call<CouponHistoryResponse> call, Throwable t) {
                            // The footer comes back so that a later scroll tries again.
                            entries.add(null);
                            adapter.setLoaded(false);
                            Toast.makeText(CreditsActivity.this, getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                });
            }

            @Override
            public void onFailure(Call<CouponHistoryResponse> call, Throwable t) {
                // If the first page fails, the balance may already be showing, but the list stays
                // empty with no retry.
                progress.dismiss();
                Toast.makeText(CreditsActivity.this, getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the server's description. Error code 1015 gets a new token, which is saved, and then
     * this screen is opened again; a refused renewal sends the user to sign-up.
     */
    private void onError(String description, String errCode) {
        Toast.makeText(this, description, Toast.LENGTH_SHORT).show();
        // Any other error code ends with the toast alone.
        if (!errCode.matches("1015")) {
            return;
        }
        CustomerDetails customerDetails = RetrofitClient.getRetrofit().create(CustomerDetails.class);
        customerDetails.createNewToken(token, parent_id, mobile).enqueue(new Callback<NewTokenResponse>() {
            @Override
            public void onResponse(Call<NewTokenResponse> call, Response<NewTokenResponse> response) {
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                if (response.body().getStatus().matches("success")) {
                    SharedPreferences.Editor editor = getSharedPreferences("CustomerData", Context.MODE_PRIVATE).edit();
                    editor.putString("token", response.body().getToken());
                    // commit writes synchronously, so the new screen reads the new token in its
                    // onCreate.
                    editor.commit();
                    // This screen needs no extras, so a fresh intent is enough to reload both
                    // requests with the new token.
                    startActivity(new Intent(CreditsActivity.this, CreditsActivity.class));
                } else {
                    startActivity(new Intent(CreditsActivity.this, SignUpActivity.class));
                }
                // Finishing in both branches keeps the instance that holds the old token off the
                // back stack.
                finish();
            }

            @Override
            public void onFailure(Call<NewTokenResponse> call, Throwable t) {
                // A failed renewal leaves this screen as it is, with no retry.
                Toast.makeText(CreditsActivity.this, getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
