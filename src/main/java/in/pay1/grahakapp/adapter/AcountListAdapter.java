/*
 * Shows a list of customers by first and last name, one row each with a remove icon. A tap on the
 * icon only passes the row's position to the RemoveAccountListener. The adapter never changes the
 * list itself, so the listener's owner must remove the entry and notify the adapter.
 */
package in.pay1.grahakapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.pay1.grahakapp.R;
import in.pay1.grahakapp.model.Customer;

import java.util.List;
import java.util.Map;

public class AcountListAdapter extends RecyclerView.Adapter<AcountListAdapter.ViewHolder> {
    private List<Customer> objects;
    private Context mContext;
    private Activity mActivity;
    public RemoveAccountListener removeAccountListener;
    private Map<String, Integer> map;

    /**
     * The screen that owns the list implements this to learn the adapter position of the row whose
     * remove icon was tapped.
     */
    public interface RemoveAccountListener{
        void onRemoveAccount(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView txtName;
        private ImageView imageRemove;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtAcountHolderName);
            imageRemove = itemView.findViewById(R.id.imgRemoveAccount);
        }
    }

    public AcountListAdapter(Context mContext, List<Customer> objects, RemoveAccountListener removeAccountListener) {
        this.mContext = mContext;
        this.mActivity = mActivity;
        // The list is kept by reference, so getItemCount and binding see any changes the owner
        // makes to that same List.
        this.objects = objects;
        this.removeAccountListener = removeAccountListener;
    }

    @NonNull
    @Override
    public AcountListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(mContext).inflate(R.layout.item_acount_list, parent, false);
        return new ViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position ) {
        holder.txtName.setText( objects.get(position).getFirst_name() + " " + objects.get(position).getLast_name() );

        holder.imageRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the position captured when this row was bound, so the listener indexes
                // objects with the value that held at the last bind.
                removeAccountListener.onRemoveAccount(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the list's size on each call rather than caching it.
        return objects.size();
    }
}
