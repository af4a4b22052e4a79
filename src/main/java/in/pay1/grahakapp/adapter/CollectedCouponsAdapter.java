/*
 * Shows coupons in a RecyclerView that loads more as the user scrolls, using null entries in data
 * as loading-footer rows. A scroll listener added in the constructor calls onLoadMore when the
 * footer becomes the last visible row. After that, isLoading blocks further calls until the caller
 * calls setLoaded(false). Each coupon row gets a rounded gradient background, taken from the
 * coupon's hex color or else from the image's one-pixel average, with lighter() making the second
 * color stop. Text is tidied by camelCase, the end date is spelled out, and tapping a row opens
 * CouponsActivity for that coupon.
 */
package in.pay1.grahakapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import in.pay1.grahakapp.CouponsActivity;
import in.pay1.grahakapp.OnLoadMoreListener;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.model.Coupon;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectedCouponsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Coupon> data;
    private Context context;
    private Activity activity;
    private int visibleThreshold = 2;
    private boolean isLoading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Coupon and loading-footer view types, returned by getItemViewType and switched on in
     * onCreateViewHolder.
     */
    private final int VIEW_TYPE_COUPON = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private int lastVisibleItem, totalItemCount;
    /**
     * Indexed by month number minus one, so month 01 maps to January.
     */
    private String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    private HashMap<Integer,Drawable> bitmapHashSet=new HashMap<>();

    /**
     * loadMoreFlag is a one-element array shared with the caller. It is reset to false here and
     * set to true each time the scroll listener asks for more, so the caller can read whether a
     * load-more has been requested.
     */
    public CollectedCouponsAdapter(Context context, final ArrayList<Coupon> data, RecyclerView recyclerView, Activity activity, final boolean[] loadMoreFlag) {
        this.context = context;
        this.data = data;
        this.activity = activity;
        loadMoreFlag[0]=false;

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // A null entry at the last visible position is the loading footer
                if (lastVisibleItem > 0) {
                    // lastVisibleItem above 0 skips position 0 and the -1 returned when nothing is
                    // visible. isLoading stays true after one request until setLoaded(false), so
                    // further scrolls over the footer do not call onLoadMore again.
                    if (data.get(lastVisibleItem) == null && !isLoading) {
                        if (onLoadMoreListener != null) {
                            loadMoreFlag[0]=true;
                            onLoadMoreListener.onLoadMore();
                        }
                        // This is set even when no listener is attached, so a listener added later
                        // is not called until setLoaded(false).
                        isLoading = true;
                    }
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_COUPON) {
            View view = LayoutInflater.from(context).inflate(R.layout.custom_layout, parent, false);
            return new CollectedCouponsAdapter.MyHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
        return new CollectedCouponsAdapter.LoadingViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries in data are shown as the loading footer, and any other entry as a coupon.
        return data.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_COUPON;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int pos) {
        if (holder1 instanceof CollectedCouponsAdapter.MyHolder) {
            CollectedCouponsAdapter.MyHolder holder = (CollectedCouponsAdapter.MyHolder) holder1;
            Coupon model = data.get(pos);
            // Glide loads the coupon image into the row's ImageView in the background and shows
            // fortune2 while loading and on failure. setResource runs once the bitmap is ready.
            Glide.with(context).asBitmap().load(model.getCoupon_pic_url()).placeholder(R.drawable.fortune2).error(R.drawable.fortune2).into(new BitmapImageViewTarget(holder.imageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    super.setResource(resource);
                    // The coupon's own image has arrived: the gradient below, made from the
                    // placeholder, takes its color instead.
                    if (resource != null && model.getColor() == null && holder.linearLayout.getBackground() instanceof GradientDrawable) {
                        int color = getDominantColor(resource);
                        ((GradientDrawable) holder.linearLayout.getBackground()).setColors(new int[]{color, lighter(color, 0.5f)});
                    }
                }
            });
            Drawable  mBitmap=holder.imageView.getDrawable();
            // Mostly the placeholder until the image arrives above. The cast expects the view to
            // hold a BitmapDrawable when this line runs.
            int color = getDominantColor(((BitmapDrawable) mBitmap).getBitmap());
            // One color resource is used for all three text views, whichever gradient is chosen.
            int Fivepercent = ContextCompat.getColor(context, R.color.defaultBackgroundColor);
            // The second gradient stop is the first color blended halfway toward white.
            int LitteLighter = lighter(color, 0.5f);
            GradientDrawable gd;
            // A server color is a hex string without the leading #, so FF8800 gives opaque orange,
            // and it takes priority over the image color. Color.parseColor throws
            // IllegalArgumentException on a malformed value.
            if (model.getColor() != null) {
                Log.d("color", (model.getColor()));
                int s = Color.parseColor("#" + (model.getColor()));
                Log.d("int val",Integer.toString(s));
                int s1 = lighter(s, 0.5f);
                gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{s, s1});
                gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                // Both branches share the same top-left to bottom-right direction, gradient center
                // and 30-pixel corner radius. Only the two colors differ.
                gd.setGradientCenter(0.9166f, 0.7f);
                gd.setCornerRadius(30);
            } else {
                gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{color, LitteLighter});
                gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                gd.setGradientCenter(0.9166f, 0.7f);
                gd.setCornerRadius(30);
            }
            holder.linearLayout.setBackground(gd);
            holder.txtStoreName.setTextColor(Fivepercent);
            holder.txtOffer.setTextColor(Fivepercent);
            holder.txtProductName.setTextColor(Fivepercent);

            String endDate = model.getEnd_date();
            // endDate is read by fixed positions in the form yyyy-MM-dd: the year from characters
            // 0 to 3, the month from 5 to 6 and the day from 8 to 9. A month of 03 gives
            // months[2], March, shown after the day and before the year. A string shorter than ten
            // characters throws.
            String date = endDate.substring(8, 10);
            String year = endDate.substring(0, 4);
            int indexOfMonth = Integer.parseInt(endDate.substring(5, 7));
            String month = months[indexOfMonth - 1];

            // Each text is lowercased first so camelCase capitalizes only word starts, so BIG SALE
            // becomes Big Sale.
            holder.txtStoreName.setText(camelCase((model.getStore_name().toLowerCase())));
            holder.txtOffer.setText(camelCase(model.getOffer().toLowerCase()));
            holder.txtProductName.setText(camelCase(model.getName().toLowerCase()));
            holder.txtEndDate.setText(date + " " + month + " " + year);
            // A distance without km gets the unit appended, so 1.5 becomes 1.5 km. One that
            // already contains km is shown as it is, and null clears the text so a recycled row
            // shows no old value.
            if (model.getDistance() != null) {
                if (model.getDistance().indexOf("km") == -1) {
                    holder.txtDistance.setText(model.getDistance() + " km");
                } else {
                    holder.txtDistance.setText((model.getDistance()));
                }
            } else {
                holder.txtDistance.setText("");
            }
            // The tag carries this row's Coupon, so the click handler reads whichever coupon is
            // bound to the view when it is tapped.
            holder.itemView.setTag(model);
            // Status "2" shows the redeemed overlay, and any other status hides it. A null status
            // throws.
            if (model.getStatus().equals("2")){
                holder.rlExpired.setVisibility(View.VISIBLE);
                holder.txtStatus.setText("Reddemed");
                holder.txtStatus.setTextColor(ContextCompat.getColor(context, R.color.colorRedeemed));
            } else {
                holder.rlExpired.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Coupon coupon = (Coupon) view.getTag();
                    // CouponsActivity receives the coupon id, distance and store id as extras
                    // under these keys.
                    Intent i = new Intent(context, CouponsActivity.class);
                    i.putExtra("coupon_id", coupon.getCoupon_id());
                    i.putExtra("distance", coupon.getDistance());
                    i.putExtra("store_id", coupon.getStore_id());
                    context.startActivity(i);
                }
            });
        } else {
            CollectedCouponsAdapter.LoadingViewHolder holder = (CollectedCouponsAdapter.LoadingViewHolder) holder1;
            // Loading rows carry no data and only show an indeterminate spinner.
            holder.progressBar.setIndeterminate(true);
        }
    }
    /**
     * Scaling to one pixel with filtering folds the image into one color close to its average. The
     * scaled copy is recycled at once, since only its pixel value is needed.
     */
    public static int getDominantColor(Bitmap bitmap) {
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        final int color = newBitmap.getPixel(0, 0);
        newBitmap.recycle();
        return color;
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView txtOffer, txtStoreName, txtProductName, txtDistance, txtEndDate;
        /**
         * This is the cardView frame whose background receives the gradient in onBindViewHolder.
         */
        private FrameLayout linearLayout;
        private RelativeLayout rlExpired;
        private TextView txtStatus;

        public MyHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.imageView);
            txtStoreName = view.findViewById(R.id.txtStoreName);
            txtOffer = view.findViewById(R.id.txtOffer);
            txtProductName = view.findViewById(R.id.txtProductName);
            txtEndDate = view.findViewById(R.id.txtEndDate);
            txtDistance = view.findViewById(R.id.txtDistance);
            linearLayout = view.findViewById(R.id.cardView);
            linearLayout.setDrawingCacheEnabled(true);
            rlExpired = view.findViewById(R.id.rlExpired);
            txtStatus = view.findViewById(R.id.txtStatus);
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        }
    }

    /**
     * The caller passes false after a page has been added, so the next scroll onto the footer can
     * request more.
     */
    public void setLoaded(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Capitalizes only ASCII a to z at the start of the text or after a space. Any other character
     * after a space, such as a digit, ends the word start, so 2nd deal becomes 2nd Deal.
     */
    private String camelCase(String str) {
        boolean space = true;
        StringBuilder builder = new StringBuilder(str); // String cannot be changed

        // Traverse the string character by character:
        for (int i = 0; i < builder.length(); i++) {
            // If previous character is space and current
            // character is a lowercase letter then it's a word beginning
            char currentChar=builder.charAt(i);
            if (space && currentChar >= 'a'
                    && currentChar <= 'z') {
                builder.setCharAt(i, (char)(currentChar - 'a' + 'A'));
                space = false;
            }
            // Else If the current character is a space
            else if (builder.charAt(i) == ' ')
                space = true;
                // Else the current character is not space
            else
                space = false;
        }

        // Convert StringBuilder to String
        return builder.toString();
    }

    /**
     * Blends each RGB channel toward white by factor and keeps alpha, so a channel c becomes
     * c(1-f)+255f. With factor 0.5, a red of 100 gives 0.196 plus 0.5, times 255, which is 177.5,
     * truncated to 177. Factor 0 keeps the color and 1 gives white.
     */
    public int lighter(int color, float factor) {
        float r = ((color >> 16) & 0xff) * (1 - factor) / 255;
        float g = ((color >> 8) & 0xff) * (1 - factor) / 255;
        float b = ((color >> 0) & 0xff) * (1 - factor) / 255;

        float r1 = (r + factor) * 255.0f;
        float g1 = (g + factor) * 255.0f;
        float b1 = (b + factor) * 255.0f;

        return Color.argb(Color.alpha(color), (int) r1, (int) g1, (int) b1);
    }
}
