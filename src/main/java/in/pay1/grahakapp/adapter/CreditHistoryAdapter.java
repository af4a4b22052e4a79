/*
 * Shows a credit history list in a RecyclerView: each non-null CouponHistoryData becomes a row,
 * and a null entry becomes a progress-bar footer. The constructor adds a scroll listener to the
 * given RecyclerView. When the last visible position holds that null entry and no load is under
 * way, the listener sets isSwipedUp[0] and calls the OnLoadMoreListener, then blocks further calls
 * until setLoaded changes isLoading. The list is shared with the caller, who appends pages or the
 * null footer. Each row takes its day, month header and credit sign from the coupon fields.
 */
package in.pay1.grahakapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.pay1.grahakapp.OnLoadMoreListener;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.activity.CreditStatusActivity;
import in.pay1.grahakapp.model.CouponHistoryData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CreditHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; any value
     * other than VIEW_TYPE_COUPON inflates the loading row.
     */
    private final int VIEW_TYPE_COUPON = 0, VIEW_TYPE_LOADING = 1;

    private OnLoadMoreListener onLoadMoreListener;

    private Context mContext;
    private List<CouponHistoryData> objects;
    private Map<String, Integer> map;
    private Activity mActivity;
    /**
     * lastVisibleItem and totalItemCount are refreshed on every scroll event; only lastVisibleItem
     * is read afterwards.
     */
    private int limit = 3, lastVisibleItem, totalItemCount;
    /**
     * True from the moment the footer row is scrolled into view until the caller passes false to
     * setLoaded; while true, reaching the footer again does not call onLoadMore.
     */
    private boolean isLoading;
    private static final String TAG = "CreditHistoryAdapter";

    /**
     * isSwipedUp is a one-element array so the caller can read the flag that the scroll listener
     * sets; it is cleared here. The RecyclerView must already have a LinearLayoutManager, because
     * the cast is done once and reused by every scroll event.
     */
    public CreditHistoryAdapter(Context mContext, List<CouponHistoryData> couponsList, RecyclerView mRecyclerView, final boolean[] isSwipedUp) {

        this.mContext = mContext;
        this.mActivity = mActivity;
        this.objects = couponsList;
        isSwipedUp[0] = false;

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // Position 0 and -1 (nothing visible) are skipped, and a position equal to the
                // list size is never indexed. couponsList is the same list as objects, so entries
                // the caller appends are seen here.
                if (lastVisibleItem > 0 && lastVisibleItem != couponsList.size() && couponsList.get(lastVisibleItem) == null) {
                    if (!isLoading && onLoadMoreListener != null) {
                        isSwipedUp[0] = true;
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so a listener added later will not
                    // fire until setLoaded(false) is called.
                    isLoading = true;
                }
            }
        });

    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Stores the value as isLoading directly, so the caller passes false after a page arrives to
     * allow the next load.
     */
    public void setLoaded(boolean loaded){
        this.isLoading = loaded;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;

        if(viewType == VIEW_TYPE_COUPON){
            View mView = LayoutInflater.from(mContext).inflate(R.layout.item_credit_history, parent, false);
            vh = new ViewHolder(mView);
        }else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_loading, parent, false);
            vh = new LoadingViewHolder(view);
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {

        // a null entry stands for the loading footer
        return objects.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_COUPON;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Coupon rows are bound here; the else branch only starts the footer's spinner.
        if(holder instanceof ViewHolder){
            ViewHolder cHistHolder = (ViewHolder) holder;
            final CouponHistoryData coupon = objects.get(position);

            cHistHolder.txtDescription.setText(coupon.getCouponName());
            if(coupon.getRedeemTime() != null){
                cHistHolder.txtDate.setText(getDateFromString(coupon.getUpdatedAt()));
            }else {
                cHistHolder.txtDate.setText(getDateFromString(coupon.getUpdatedAt()));
            }

            // An unredeemed credit shows in the redeemed colour with a plus sign, a green dot and
            // its type text. Every other entry, including a redeemed credit, shows a minus sign, a
            // red dot and the word Claimed.
            if(coupon.getType().equals("credit") && coupon.getRedeemed() == 0) {
                cHistHolder.txtCreditCount.setTextColor(ContextCompat.getColor(mContext, R.color.colorRedeemed));
                cHistHolder.txtCreditCount.setText("+" + coupon.getCredits());
                Glide.with(mContext).load(R.drawable.green_dot).into(cHistHolder.imgAction);
                cHistHolder.txtAction.setText(coupon.getType());
            }else {
                cHistHolder.txtCreditCount.setTextColor(ContextCompat.getColor(mContext, R.color.colorExpired));
                cHistHolder.txtCreditCount.setText("-" + coupon.getCredits());
                Glide.with(mContext).load(R.drawable.red_dot).into(cHistHolder.imgAction);
                cHistHolder.txtAction.setText("Claimed");
            }

            // The first row always reads "Latest". Later rows show a month header only when the
            // redeem month differs from the row above, e.g. "Mar" under "Apr". The header shows
            // again first, as a recycled row may have hidden it.
            cHistHolder.txtMonth.setVisibility(View.VISIBLE);
            if(position == 0){
                cHistHolder.txtMonth.setText("Latest");

            }else if(!getMonthFromDate(coupon.getRedeemTime()).equals(getMonthFromDate(objects.get(position - 1).getRedeemTime()))){
                cHistHolder.txtMonth.setText(getMonthFromDate(coupon.getRedeemTime()));
            }else {
                cHistHolder.txtMonth.setVisibility(View.GONE);
            }

            // The listener captures this row's coupon and passes it to CreditStatusActivity under
            // the "details" key.
            cHistHolder.rlCreditHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, CreditStatusActivity.class);
                    intent.putExtra("details", coupon);
                    mContext.startActivity(intent);
                }
            });

        }else {

            LoadingViewHolder loadingViewHolder =(LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any data arrives.
        return objects == null ? 0 : objects.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView txtDate, txtCreditCount, txtAction, txtDescription, txtMonth;
        private ImageView imgAction;
        private RelativeLayout rlCreditHistory;

        public ViewHolder(View itemView) {
            super(itemView);

            txtDate = itemView.findViewById(R.id.txtDate);
            txtCreditCount = itemView.findViewById(R.id.txtcreditcount);
            txtAction = itemView.findViewById(R.id.txtCreditDebit);
            txtDescription = itemView.findViewById(R.id.txtDescription);
            imgAction = itemView.findViewById(R.id.imgActionColor);
            rlCreditHistory = itemView.findViewById(R.id.rlCreditHistory);
            txtMonth = itemView.findViewById(R.id.txtMonth);
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder{

        public ProgressBar progressBar;

        public LoadingViewHolder(View view){
            super(view);
            progressBar = view.findViewById(R.id.progressbar);
        }
    }

    /**
     * Parses the leading yyyy-MM-dd part of the string, then returns the two-digit day, a line
     * break and the short month name in the device locale, such as 05 above Mar. Any exception
     * thrown while parsing or splitting is caught, and the result is then an empty string.
     */
    private String getDateFromString(String date){

        String s_date = "";

        try {
            Date date1 = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            String getDTMinusTZ = new SimpleDateFormat("MMM/dd/yyyy").format(date1);

            String arr [] = getDTMinusTZ.split("/");
            s_date = arr[1].trim() + "\n" + arr[0];

        }catch (Exception ex){

        }
        return s_date;
    }

    /**
     * Uses the same parsing as getDateFromString but returns only the short month name. Rows whose
     * dates cannot be parsed all give an empty string, so they compare equal and show no month
     * header between them.
     */
    private String getMonthFromDate(String date){

        String s_date = "";

        try {
            Date date1 = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            String getDTMinusTZ = new SimpleDateFormat("MMM/dd/yyyy").format(date1);

            String arr [] = getDTMinusTZ.split("/");
            s_date = s_date + arr[0];

        }catch (Exception ex){

        }
        return s_date;
    }

}
