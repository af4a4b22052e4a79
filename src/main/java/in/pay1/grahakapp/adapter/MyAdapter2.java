/*
 * Lists the customer accounts linked to the user and lets each one be removed after a confirmation
 * dialog. onBindViewHolder formats the name and gives the row's holder a click listener. The
 * holder forwards each tap with its current adapter position, which the dialog passes to
 * unLinkAccount. That method sends the stored token and the customer's parent id, customer id and
 * mobile number through Retrofit asynchronously. It then shows the server's description as a toast
 * and, on success, opens AcountsListActivity.
 */
package in.pay1.grahakapp.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import in.pay1.grahakapp.CustomerDetails;
import in.pay1.grahakapp.ItemClickListener;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.RetrofitClient;
import in.pay1.grahakapp.activity.AcountsListActivity;
import in.pay1.grahakapp.UnlinkAccountsResponse;
import in.pay1.grahakapp.model.Customer;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.MyHolder>
{
    private Context context;
    private String token;
    private ArrayList<Customer> customers;

    /**
     * The token is kept for every later unlink request. The list must not be null, because
     * getItemCount reads its size directly.
     */
    public MyAdapter2(Context c, ArrayList<Customer> arrayList, String token) {
        context = c;
        customers = arrayList;
        this.token = token;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_layout2, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, final int position) {
        // Only the first character is uppercased, and the rest is kept as given. An empty name
        // stays empty.
        final String first_name = customers.get(position).getFirst_name().isEmpty() ? "" : customers.get(position).getFirst_name().substring(0, 1).toUpperCase()+customers.get(position).getFirst_name().substring(1);
        final String last_name = customers.get(position).getLast_name().isEmpty() ? "" : customers.get(position).getLast_name().substring(0, 1).toUpperCase()+customers.get(position).getLast_name().substring(1);
        holder.name.setText(first_name+" "+last_name);

        // The listener is replaced only while the row view is visible; a hidden row keeps whatever
        // listener its holder already had.
        if (holder.rootView.getVisibility() == View.VISIBLE) {
            holder.setItemClickListener(new ItemClickListener() {
                @Override
                public void onClick(View view, int position) {

                    new AlertDialog.Builder(context)
                            .setTitle("Alert")
                            .setMessage("Are you sure you want to remove account "+first_name+" "+last_name+" ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    unLinkAccount(position);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();

                }
            });
        }
    }

    public void unLinkAccount(int pos) {
        CustomerDetails service = RetrofitClient.getRetrofit().create(CustomerDetails.class);
        // All three ids are read from the entry at pos when the call is built, before the request
        // is queued.
        Call<UnlinkAccountsResponse> call = service.unlinkAccount(token, customers.get(pos).getParent_id(), customers.get(pos).getCustomer_id(), customers.get(pos).getMobileNo());

        call.enqueue(new Callback<UnlinkAccountsResponse>() {
            @Override
            public void onResponse(Call<UnlinkAccountsResponse> call, Response<UnlinkAccountsResponse> response) {
                // Retrofit leaves the body null for non-2xx responses, so those responses are
                // routed to onFailure with the HTTP message and show the same error toast.
                if (response.body() == null) {
                    onFailure(call, new IOException(response.message()));
                    return;
                }

                // On success the app opens AcountsListActivity rather than removing the row from
                // this list. The server's description is shown either way.
                if(response.body().getStatus().matches("success")){
                    Toast.makeText(context, response.body().getDescription(), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, AcountsListActivity.class);
                    context.startActivity(intent);
                }else {
                    Toast.makeText(context, response.body().getDescription(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UnlinkAccountsResponse> call, Throwable t) {
                // Called on network failure, when the response cannot be read, or on an HTTP error
                // status.
                Toast.makeText(context, "Server Error !!!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public int getItemCount() {
        return customers.size();
    }

    public class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ItemClickListener itemClickListener;
        private TextView name;
        private View rootView;

        public MyHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            name = itemView.findViewById(R.id.name);

            itemView.setOnClickListener(this);
        }

        public void setItemClickListener(ItemClickListener ic){
            itemClickListener = ic;
        }

        @Override
        public void onClick(View v) {
            // Forwards every tap to the listener set in onBindViewHolder, along with the holder's
            // current adapter position.
            itemClickListener.onClick(v,getAdapterPosition());

        }
    }
}
