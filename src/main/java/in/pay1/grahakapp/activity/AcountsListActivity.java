/*
 * Lists the child accounts linked to the stored parent account and lets the user unlink one.
 * onCreate wires the add-account and back buttons, then fetches the list using the token and
 * parent_id saved in the "CustomerData" preferences. A successful JSON reply fills arrChildAccouts
 * and attaches a new adapter built on that list. The adapter reports removals through
 * onRemoveAccount, which asks for confirmation before unLinkAccount calls the server. On success,
 * the customer is dropped from the shared list and the adapter is refreshed. The token read during
 * the fetch is reused by the unlink request.
 */
package in.pay1.grahakapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import in.pay1.grahakapp.AddAnotherAccountActivity;
import in.pay1.grahakapp.CustomerDetails;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.RetrofitClient;
import in.pay1.grahakapp.UnlinkAccountsResponse;
import in.pay1.grahakapp.adapter.AcountListAdapter;
import in.pay1.grahakapp.model.Customer;
import in.pay1.grahakapp.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AcountsListActivity extends AppCompatActivity implements AcountListAdapter.RemoveAccountListener {
    private RecyclerView recyclerViewAccountsList;
    private RelativeLayout rlAddAnotherAccount;
    private ImageView imgBack;
    private String token, parent_id;

    /**
     * The adapter holds this same list, so removing an entry and calling notifyDataSetChanged
     * updates what is shown.
     */
    private ArrayList<Customer> arrChildAccouts;
    /**
     * This stays null until a list reply has been parsed successfully.
     */
    private AcountListAdapter adapter;

    private ProgressDialog progress;
    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acounts_list);
        mContext = this;
        recyclerViewAccountsList = findViewById(R.id.rlAcountsList);
        imgBack = findViewById(R.id.imgBack);

        rlAddAnotherAccount = findViewById(R.id.rlAddAnotherAccount);
        rlAddAnotherAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AcountsListActivity.this, AddAnotherAccountActivity.class));
                // Closes this list once the add-account screen opens, so it is not left on the
                // back stack.
                finish();
            }
        });
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progress = new ProgressDialog(this);
        // The list is created once here, and getAccoutnList appends to it without clearing it
        // first.
        arrChildAccouts = new ArrayList<Customer>();

        getAccoutnList();


    }

    private void getAccoutnList() {
        progress.setTitle(getString(R.string.str_loading));
        progress.setMessage(getString(R.string.str_wait_while_loading));
        // The dialog cannot be dismissed by the user; only onResponse or onFailure closes it.
        progress.setCancelable(false);

        progress.show();
        SharedPreferences sharedPreferences = getSharedPreferences("CustomerData", Context.MODE_PRIVATE);


        // Falls back to "" and "NoToken" when nothing has been saved; these values are sent to the
        // server as they are.
        parent_id = sharedPreferences.getString("parent_id", "");
        token = sharedPreferences.getString("token", "NoToken");
        CustomerDetails apiInterface = RetrofitClient.getRetrofit().create(CustomerDetails.class);

        Call<JsonElement> res = apiInterface.getChildAccountList(token, parent_id);
        // The call runs asynchronously, and Retrofit on Android delivers the callbacks on the main
        // thread, so the views and dialog can be touched directly inside them.
        res.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // An empty body, such as from an error status, is routed to onFailure so that the
                // dialog is still dismissed and a toast is shown.
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                // The dialog is dismissed before parsing, so a parse error caught below still
                // leaves it closed.
                progress.dismiss();
                try


                {
                    JSONObject rootObject = new JSONObject(response.body().toString());
                    Log.d("log", response.body().toString());
                    String status = rootObject.getString("status");
                    // Any status other than "success" (compared ignoring case) leaves the list
                    // empty and no adapter attached.
                    if (status.equalsIgnoreCase("success")) {

                        // Each entry needs all five keys. getString throws JSONException for a
                        // missing key, and the catch below ends parsing: entries already added
                        // stay in the list, but no adapter is set.
                        JSONArray dataObject = rootObject.getJSONArray("data");
                        for (int i = 0; i < dataObject.length(); i++) {
                            JSONObject arryAccouts = dataObject.getJSONObject(i);
                            Customer customer = new Customer();
                            customer.setCustomer_id(arryAccouts.getString("customer_id"));
                            customer.setFirst_name(arryAccouts.getString("first_name"));
                            customer.setLast_name(arryAccouts.getString("last_name"));
                            customer.setParent_id(arryAccouts.getString("parent_id"));
                            customer.setMobile(arryAccouts.getString("mobile"));
                            arrChildAccouts.add(customer);
                        }

                        adapter = new AcountListAdapter(AcountsListActivity.this, arrChildAccouts, AcountsListActivity.this);
                        recyclerViewAccountsList.setAdapter(adapter);
                        recyclerViewAccountsList.setLayoutManager(new LinearLayoutManager(AcountsListActivity.this));
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                progress.dismiss();
                Toast toast = Toast.makeText(AcountsListActivity.this, "No Customer Details response received", Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    public void onRemoveAccount(final int position) {
        // The account is unlinked only when the positive button is pressed; cancelling does
        // nothing.
        Utils.showMessageOKCancel(this, "Are You Sure You Want To Remove This Your account?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unLinkAccount(position);
            }
        });

    }

    public void unLinkAccount(final int position) {
        CustomerDetails apiInterface = RetrofitClient.getRetrofit().create(CustomerDetails.class);
        // Reads the account at the position captured when the dialog opened, and removes that same
        // account once the server answers, wherever it has moved by then.
        final Customer customer = arrChildAccouts.get(position);
        // The request identifies the account by the parent id, customer id and mobile number of
        // the chosen entry, with the token loaded during the list fetch.
        Call<UnlinkAccountsResponse> res = apiInterface.unlinkAccount(token, arrChildAccouts.get(position).getParent_id(), arrChildAccouts.get(position).getCustomer_id(), arrChildAccouts.get(position).getMobileNo());
        res.enqueue(new Callback<UnlinkAccountsResponse>() {
            @Override
            public void onResponse(Call<UnlinkAccountsResponse> call, Response<UnlinkAccountsResponse> response) {
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }
                // matches treats "success" as a whole-string pattern, so only that exact lowercase
                // word counts. The list fetch, by contrast, ignores case.
                if (response.body().getStatus().matches("success")) {
                    Toast.makeText(mContext, getString(R.string.str_account_removed_successfully), Toast.LENGTH_SHORT).show();
                    // Removes by object rather than by index, so earlier changes to the list do
                    // not shift which entry is taken out.
                    arrChildAccouts.remove(customer);
                    adapter.notifyDataSetChanged();
                } else {
                    // On any other status, the server's description is shown and the list is left
                    // unchanged.
                    Toast.makeText(mContext, response.body().getDescription(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UnlinkAccountsResponse> call, Throwable t) {
                // No progress dialog is used in this flow, so only a toast reports the failure.
                Toast.makeText(mContext, getString(R.string.str_server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
