/*
 * Lists the user's coupon transactions in a RecyclerView, with null entries in the shared
 * ArrayList standing for a progress-bar footer. A scroll listener set up in the constructor calls
 * the OnLoadMoreListener when the footer comes into view, and it makes no further calls until the
 * caller resets isLoading through setLoaded. Each coupon row is built from its offer and name, its
 * updated_at timestamp read at fixed character positions, and a status code. That code picks the
 * label, the colour and the screen opened on tap, and the date and 12-hour time worked out at bind
 * time are passed to that screen as extras.
 */
package in.pay1.grahakapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.pay1.grahakapp.ItemClickListener;
import in.pay1.grahakapp.OnLoadMoreListener;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.TransactionFailureActivity;
import in.pay1.grahakapp.TransactionPendingActivity;
import in.pay1.grahakapp.TransactionSuccessActivity;
import in.pay1.grahakapp.model.Coupon;

import java.util.ArrayList;

public class MyAdapter1 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Indexed by the month number minus one, so only months 01 to 12 give a valid index. The names
     * are shown as written, some short and some in full.
     */
    private String[] months = {"Jan", "Feb", "March", "April", "May", "June", "July", "Aug", "Sept", "Oct", "Nov", "Dec"};
    private Context context;
    private Activity activity;
    private ArrayList<Coupon> arrayList;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean isLoading;
    private int lastVisibleItem, totalItemCount;
    /**
     * Any view type other than VIEW_TYPE_CREDITS inflates the loading row.
     */
    private int VIEW_TYPE_LOADING = 1, VIEW_TYPE_CREDITS = 0;

    /**
     * The RecyclerView must use a LinearLayoutManager. The isSwipedUp array lets the caller read
     * the flag set on scroll, and it is cleared here.
     */
    public MyAdapter1(Context c, ArrayList<Coupon> a, RecyclerView mRecyclerView, Activity activity, final boolean[] isSwipedUp) {
        context = c;
        arrayList = a;
        this.activity = activity;
        isSwipedUp[0] = false;

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // -1 (no row visible, e.g. an empty list) has no entry to look at.
                if (lastVisibleItem >= 0 && arrayList.get(lastVisibleItem) == null) {
                    if (!isLoading && onLoadMoreListener != null) {
                        isSwipedUp[0] = true;
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even if no listener is registered, so nothing fires until
                    // setLoaded(false) is called.
                    isLoading = true;
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Stores the value as isLoading, so the caller passes false once new items arrive to allow the
     * next load.
     */
    public void setLoaded(boolean loaded){
        this.isLoading = loaded;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;

        if(viewType == VIEW_TYPE_CREDITS){
            View mView = LayoutInflater.from(context).inflate(R.layout.custom_layout1, parent, false);
            vh = new MyHolder(mView);

        }else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
            vh = new LoadingViewHolder(view);
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {

        // a null entry stands for the loading footer
        return arrayList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_CREDITS;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if(holder instanceof MyHolder){

            MyHolder mHolder = (MyHolder)holder;

            // Both strings are lowercased first, so camelCase only has to raise the first letter
            // of each word.
            mHolder.offer.setText(camelCase(arrayList.get(position).getOffer().toLowerCase()));
            mHolder.product.setText(camelCase(arrayList.get(position).getName().toLowerCase()));

            String date = arrayList.get(position).getUpdated_at();
            final String year, month, day, hour, min;
            int hours;
            String meridian;

            // The timestamp is read by position: year from 0 to 4, month 5 to 7, day 8 to 10, hour
            // 11 to 13 and minute 14 to 16, which fits a yyyy-MM-dd HH:mm layout. A shorter string
            // throws StringIndexOutOfBoundsException, and a non-digit field throws
            // NumberFormatException.
            year = date.substring(0, 4);
            day = date.substring(8, 10);
            hour =date.substring(11, 13);
            min = date.substring(14, 16);

            hours=Integer.parseInt(hour);

            int minutes=Integer.parseInt(min);

            // Converts to a 12-hour clock: hour 0 shows as 12 am, 12 as 12 pm, and 15 as 3 pm.
            if (hours >= 0 && hours < 12) {
                meridian = "am";
                if (hours == 0)
                    hours = 12;
            }
            else {
                if (hours > 12)
                    hours -= 12;
                meridian = "pm";
            }

            // A month field of 03 parses to 3 and selects months[2], March.
            month = months[Integer.parseInt(date.substring(5, 7))-1];

            final int finalHours = hours;
            final String finalMeridian = meridian;
            // Minutes stay a string, so 09:05 shows as 9:05 am: the hour loses its leading zero
            // through parseInt, while the minutes keep theirs.
            final String mins = min;

            mHolder.date.setText(day+" "+month+" "+year);
            mHolder.credits.setText(arrayList.get(position).getCredits());
            // matches on a plain digit tests the whole string for equality: 2 is Successful, 1 is
            // Pending, and any other code, including 3, is labelled Expired.
            if(arrayList.get(position).getStatus().matches("2")) {
                mHolder.status.setText("Successful");
                mHolder.status.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                mHolder.spent.setText("Spent Credits");
            }
            else if(arrayList.get(position).getStatus().matches("1")) {
                mHolder.status.setText("Pending");
                mHolder.status.setTextColor(ContextCompat.getColor(context, R.color.orange));
                mHolder.spent.setText("Burnt Credits");
            }
            else {
                mHolder.status.setText("Expired");
                mHolder.status.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                mHolder.spent.setText("Credits");
            }

            // The tag holds the Coupon bound now. The click handler reads ids from the tag but
            // checks the status through the list entry at this position.
            mHolder.itemView.setTag(arrayList.get(position));
            mHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Coupon tag = (Coupon) v.getTag();
                    // Only codes 2, 1 and 3 open a screen; any other status does nothing on tap.
                    // The success screen also receives the whole Coupon under "data" and the
                    // status code.
                    if(arrayList.get(position).getStatus().matches("2")){
                        Log.d("Redirected to", "TransactionSuccessActivity");
                        Intent intent = new Intent(context, TransactionSuccessActivity.class);
                        intent.putExtra("date", day + " " + month + " " + year);
                        intent.putExtra("time", finalHours + ":" + mins + " " + finalMeridian);
                        intent.putExtra("coupon_id", tag.getCoupon_id());
                        intent.putExtra("order_id", tag.getCustomer_coupon_id());
                        intent.putExtra("offer", tag.getOffer());
                        intent.putExtra("data", tag);
                        intent.putExtra("status", tag.getStatus());
                        context.startActivity(intent);
                    }
                    if(arrayList.get(position).getStatus().matches("1")){
                        Log.d("Redirected to", "TransactionPendingActivity");
                        Intent intent = new Intent(context, TransactionPendingActivity.class);
                        intent.putExtra("date", day + " " + month + " " + year);
                        intent.putExtra("time", finalHours + ":" + mins + " " + finalMeridian);
                        intent.putExtra("coupon_id", tag.getCoupon_id());
                        intent.putExtra("order_id", tag.getCustomer_coupon_id());
                        intent.putExtra("offer", tag.getOffer());
                        context.startActivity(intent);
                    }
                    if(arrayList.get(position).getStatus().matches("3")){
                        Log.d("Redirected to", "TransactionFailureActivity");
                        Intent intent = new Intent(context, TransactionFailureActivity.class);
                        intent.putExtra("date", day + " " + month + " " + year);
                        intent.putExtra("time", finalHours + ":" + mins + " " + finalMeridian);
                        intent.putExtra("coupon_id", tag.getCoupon_id());
                        intent.putExtra("order_id", tag.getCustomer_coupon_id());
                        intent.putExtra("offer", tag.getOffer());
                        context.startActivity(intent);
                    }
                }
            });
        }else {
            ((LoadingViewHolder)holder).progressBar.setIndeterminate(true);
        }




    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return arrayList == null ? 0 : arrayList.size();
    }

    /**
     * Uppercases the first letter of each word. Words are split only by spaces, and only ASCII a
     * to z can be raised; subtracting 32 maps a to A. A word starting with any other character
     * keeps the rest as it is: 1st offer becomes 1st Offer, and buy-one becomes Buy-one.
     */
    private String camelCase(String str){
        StringBuilder sb = new StringBuilder(str);

        boolean cap = true;
        char c;
        for(int i = 0; i< sb.length(); i++) {
            c = sb.charAt(i);
            if(cap && c>='a' && c<='z') {
                c = (char)(c-32);
                sb.setCharAt(i,c);
                cap = false;
            } else if(c==' ') {
                cap = true;
            } else {
                cap = false;
            }
        }
        str = sb.toString();
        return str;
    }


    public class MyHolder extends RecyclerView.ViewHolder
    {
        private ItemClickListener itemClickListener;
        /**
         * textView1 to textView6 hold, in order, the offer, product name, date, credits, credit
         * label and status.
         */
        private TextView offer, product, date, credits, spent, status;

        public MyHolder(View itemView) {
            super(itemView);

            offer = itemView.findViewById(R.id.textView1);
            product = itemView.findViewById(R.id.textView2);
            date = itemView.findViewById(R.id.textView3);
            credits = itemView.findViewById(R.id.textView4);
            spent = itemView.findViewById(R.id.textView5);
            status = itemView.findViewById(R.id.textView6);
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder{

        public ProgressBar progressBar;

        public LoadingViewHolder(View view){
            super(view);
            progressBar = view.findViewById(R.id.progressbar);
        }
    }

}
