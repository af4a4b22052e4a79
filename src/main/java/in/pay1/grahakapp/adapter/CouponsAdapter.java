/*
 * Binds a list of coupons into a RecyclerView, where null entries show as a loading footer and
 * real entries as cards with a gradient background, text, end date, distance and a status overlay.
 * The card gradient uses the coupon's hex color when it has one. Otherwise it uses the dominant
 * color of the card image: first the drawable shown at bind time, then the loaded image through a
 * Glide callback. Unless built for collected coupons, a scroll listener asks the
 * OnLoadMoreListener for more rows when the footer becomes the last visible row, and blocks
 * further requests until setLoaded(false) re-arms it. Tapping a card routes by status and expiry
 * to TransactionSuccessActivity or CouponsActivity, finishing a hosting CouponsActivity.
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
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import in.pay1.grahakapp.CouponsActivity;
import in.pay1.grahakapp.OnLoadMoreListener;
import in.pay1.grahakapp.R;
import in.pay1.grahakapp.TransactionSuccessActivity;
import in.pay1.grahakapp.model.Coupon;
import in.pay1.grahakapp.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows come from data by position: a null element is the loading footer, any other element is a
 * coupon card.
 */
public class CouponsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<Coupon> data;
    private Activity activity;
    /**
     * When set, cards also show an "Expired" overlay for status "3" and for active coupons past
     * expiry; the "Redeemed" overlay is shown either way.
     */
    private boolean showExpiredFlag;
    private ArrayList<Coupon> tempCoupons;
    /**
     * Guards the load-more trigger: true from the moment a load is requested until the caller
     * passes false to setLoaded.
     */
    private boolean isLoading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Refreshed from the layout manager on every scroll event before the load-more check reads
     * them.
     */
    private int lastVisibleItem,totalItemCount;
    private int visibleThreshold = 2;
    /**
     * Returned by getItemViewType and checked in onCreateViewHolder to pick the card or the footer
     * layout.
     */
    private final int VIEW_TYPE_COUPON = 0,VIEW_TYPE_LOADING = 1;
    /**
     * Indexed by month number minus one, so a month field of "03" in an end date selects "March".
     */
    private String[] months={
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"
    };
    /**
     * Filled by SetPalletTask, keyed by the adapter position the drawable was built for.
     */
    private HashMap<Integer, Drawable> bitmapHashSet=new HashMap<>();
    /**
     * When true, no scroll listener is added, so the list never asks for more pages; the value is
     * also sent to CouponsActivity on click.
     */
    private Boolean collectedFlag=false;

    /**
     * flag is a one-element array shared with the caller: it is reset to false here and set to
     * true when a load-more request fires, so the caller can tell a paged load from the first one.
     */
    public CouponsAdapter(Context context, ArrayList<Coupon> data, RecyclerView recyclerView, Activity activity,boolean flag[], boolean showExpiredFlag, boolean collectedCoupons) {
        this.context = context;
        this.data = data;
        this.activity=activity;
        flag[0]=false;
        this.showExpiredFlag = showExpiredFlag;
        tempCoupons = new ArrayList<>();
        this.collectedFlag = collectedCoupons;

        // The RecyclerView must already have a LinearLayoutManager, or this cast fails; the
        // listener below keeps this reference to find the last visible row.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if(!collectedCoupons) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Reads the field, so after filterList this checks the list now shown. A
                    // null entry marks the loading footer. A load is requested only when that
                    // footer is the last visible row and no load is pending. `lastVisibleItem > 0`
                    // also rules out `NO_POSITION` (-1) on an empty list.
                    if (lastVisibleItem > 0 && CouponsAdapter.this.data.get(lastVisibleItem) == null && !isLoading) {
                        if (onLoadMoreListener != null) {
                            flag[0]=true;
                            onLoadMoreListener.onLoadMore();
                            // here load more call
                        }
                        // Set even when no listener is registered, so without one the trigger
                        // stays blocked until setLoaded(false) is called.
                        isLoading = true;
                    }
                }
            });
        }

    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
        this.onLoadMoreListener=onLoadMoreListener;
    }

    /**
     * Stores the value directly into isLoading: passing false re-arms the scroll trigger, passing
     * true blocks it.
     */
    public void setLoaded(boolean loaded){
        this.isLoading=loaded;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any type other than VIEW_TYPE_COUPON gets the footer layout with a progress bar.
        if (viewType == VIEW_TYPE_COUPON) {
            View v = LayoutInflater.from(context).inflate(R.layout.custom_layout, viewGroup, false);
            return new MyHolder(v);
        }else{
            View v = LayoutInflater.from(context).inflate(R.layout.item_loading, viewGroup, false);
            return new LoadingViewHolder(v);

        }
    }

    @Override
    public int getItemViewType(int position) {
        // The null check is what makes a null list element render as the loading footer instead of
        // a card.
        return data.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_COUPON;
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int i) {
        if(viewHolder instanceof MyHolder) {
            final MyHolder myHolder = (MyHolder) viewHolder;
            Coupon coupon = data.get(i);
            RequestOptions options = new RequestOptions()
                .transforms(new CenterCrop(),new RoundedCorners(15));
            // The RequestOptions crop the image to the view and round its corners by 15 pixels;
            // the same placeholder covers both loading and failure.
            Glide.with(context).asBitmap().load(coupon.getCoupon_pic_url()).apply(options)
                    .placeholder(R.drawable.fortune2)
                    .error(R.drawable.fortune2).into(new BitmapImageViewTarget(myHolder.imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            super.setResource(resource);
                            // The coupon's own image has arrived: the gradient below, made from
                            // the placeholder, takes its color instead.
                            if (resource != null && coupon.getColor() == null && myHolder.cardParent.getBackground() instanceof GradientDrawable) {
                                int colorInt = getDominantColor(resource);
                                ((GradientDrawable) myHolder.cardParent.getBackground()).setColors(new int[]{colorInt, lighter(colorInt, 0.5f)});
                            }
                        }
                    });

            // Glide loads asynchronously, so this reads whatever drawable the ImageView holds at
            // bind time, mostly the placeholder until the image arrives above. The cast requires
            // it to be a BitmapDrawable.
            int colorInt=getDominantColor(((BitmapDrawable)myHolder.imageView.getDrawable()).getBitmap());

            // Used for all three text views below so the text stays readable over either gradient.
            int defaultTextColor = ContextCompat.getColor(context, R.color.defaultBackgroundColor);

            int colorInt2=lighter(colorInt,0.5f);
            GradientDrawable mDrawable2;
            // A coupon color from the server wins over the image color, and the Glide callback
            // also skips recoloring in that case.
            if (coupon.getColor() !=null) {
                Log.d("color", coupon.getColor() );
                // getColor() must be six or eight hex digits without the leading "#", since
                // parseColor rejects anything else with an exception.
                int val = Color.parseColor("#" + coupon.getColor());
                Log.d("int val", Integer.toString(val));
                // lighter with 0.5 moves each channel halfway to 255, giving the pale end of the
                // gradient.
                int colorInt3 = lighter(val, 0.5f);
                mDrawable2 = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{val, colorInt3});
                mDrawable2.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                mDrawable2.setGradientCenter(0.9166f, 0.7f);
                mDrawable2.setCornerRadius(30);
            }
            else {
                mDrawable2 = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{colorInt,colorInt2});
                mDrawable2.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                mDrawable2.setGradientCenter(0.9166f, 0.7f);
                mDrawable2.setCornerRadius(30);
            }
            // The Glide callback later recolors this same drawable through getBackground(), so the
            // background must stay a GradientDrawable for that step to run.
            myHolder.cardParent.setBackground(mDrawable2);
            myHolder.txtStoreName.setTextColor(defaultTextColor);
            myHolder.txtOffer.setTextColor(defaultTextColor);
            myHolder.txtProductName.setTextColor(defaultTextColor);

            // end_date must start with a yyyy-MM-dd prefix: characters 0–3 give the year, 5–6 the
            // month and 8–9 the day. A shorter string or a month outside 01–12 throws.
            String s = coupon.getEnd_date();
            String day=s.substring(8,10);
            String Year=s.substring(0,4);
            String Month=months[Integer.parseInt(s.substring(5,7))-1];
            // Lowercasing first lets camelCase produce title case, so "BIG BAZAAR" becomes "Big
            // Bazaar".
            myHolder.txtStoreName.setText(camelCase(coupon.getStore_name().toLowerCase()));
            myHolder.txtOffer.setText(camelCase(coupon.getTitle().toLowerCase()));
            myHolder.txtProductName.setText(camelCase(coupon.getSub_title().toLowerCase()));
            myHolder.txtEndDate.setText(day+" "+Month+" "+Year);
            if(coupon.getDistance()!=null)
            {
                // Appends the unit only when the text lacks "km", so "3.2" shows as "3.2 km" while
                // "3.2 km" is left unchanged.
                if (coupon.getDistance().indexOf("km") == -1)
                    myHolder.txtDistance.setText(coupon.getDistance() + " km");
                else
                    myHolder.txtDistance.setText(coupon.getDistance());
            }
            else
                myHolder.txtDistance.setText("");
            // The click listener reads the coupon back from this tag, so a recycled row always
            // acts on the coupon bound last.
            myHolder.itemView.setTag(coupon);

            // Status codes: "3" expired, "2" redeemed, "1" active. An active coupon past its
            // expiry date (compareToDay == 1) is flagged expired only when showExpiredFlag is set.
            // getStatus() must not be null here. The overlay starts hidden, as a recycled row may
            // still show the last coupon's.
            myHolder.rlExpired.setVisibility(View.GONE);
            if(showExpiredFlag) {
                if (coupon.getStatus().equals("3")) {
                    myHolder.rlExpired.setVisibility(View.VISIBLE);
                    myHolder.txtStatus.setText("Expired");
                    myHolder.txtStatus.setTextColor(ContextCompat.getColor(context,R.color.color_white));
                    myHolder.txtStatus.setBackground(ContextCompat.getDrawable(context,R.drawable.redeem_button));
                }
                else if(coupon.getStatus().equals("1")){
                    if(Utils.compareToDay(coupon.getExpiry_date())==1){
                        myHolder.rlExpired.setVisibility(View.VISIBLE);
                        myHolder.txtStatus.setText("Expired");
                        myHolder.txtStatus.setTextColor(ContextCompat.getColor(context,R.color.color_white));
                        myHolder.txtStatus.setBackground(ContextCompat.getDrawable(context,R.drawable.redeem_button));
                    }

                }
            }


            // Redeemed is checked after the expiry branch and outside showExpiredFlag, so status
            // "2" always shows the overlay with "Redeemed".
            if (coupon.getStatus().equals("2")) {
                myHolder.rlExpired.setVisibility(View.VISIBLE);
                myHolder.txtStatus.setText("Redeemed");
                myHolder.txtStatus.setTextColor(ContextCompat.getColor(context,R.color.color_white));
                myHolder.txtStatus.setBackground(ContextCompat.getDrawable(context,R.drawable.redeem_button));
            }
            // Routing order: redeemed ("2") and expired ("3") open the success screen. A non-null
            // expiry date that compareToDay reports as past also opens it, as expired. Everything
            // else opens CouponsActivity with the coupon code.
            myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Coupon coupon = (Coupon) v.getTag();
                    if (coupon.getStatus().equals("2")) {
                        Intent intent = new Intent(context, TransactionSuccessActivity.class);
                        intent.putExtra("coupon_id", coupon.getCoupon_id());
                        intent.putExtra("offer", coupon.getOffer());
                        intent.putExtra("store_id", coupon.getStore_id());
                        intent.putExtra("date", coupon.getUpdated_at());
                        intent.putExtra("time", coupon.getUpdated_at());
                        intent.putExtra("data", coupon);
                        intent.putExtra("status", coupon.getStatus());
                        context.startActivity(intent);
                        // finish removes the current CouponsActivity from the back stack, so the
                        // new screen replaces it instead of sitting on top of it.
                        if (context instanceof CouponsActivity) ((Activity) context).finish();
                    } else if(coupon.getStatus().equals("3")){
                        Intent intent = new Intent(context, TransactionSuccessActivity.class);
                        intent.putExtra("coupon_id", coupon.getCoupon_id());
                        intent.putExtra("distance", coupon.getDistance());
                        intent.putExtra("store_id", coupon.getStore_id());
                        intent.putExtra("data", coupon);
                        intent.putExtra("status", coupon.getStatus());
                        context.startActivity(intent);
                        if (context instanceof CouponsActivity) ((Activity) context).finish();

                    } else if(Utils.isStringNotNull(coupon.getExpiry_date())){
                        if(Utils.compareToDay(coupon.getExpiry_date())==1){
                            Intent intent = new Intent(context, TransactionSuccessActivity.class);
                            intent.putExtra("coupon_id", coupon.getCoupon_id());
                            intent.putExtra("distance", coupon.getDistance());
                            intent.putExtra("store_id", coupon.getStore_id());
                            intent.putExtra("data", coupon);
                            // Forced to "3" so the success screen treats an active coupon past its
                            // expiry as expired, even though its own status field is not "3".
                            intent.putExtra("status", "3");
                            context.startActivity(intent);
                            if (context instanceof CouponsActivity) ((Activity) context).finish();
                        }else{

                            // Only this route and the no-expiry route below pass collectedFlag and
                            // the coupon code.
                            Intent intent = new Intent(context, CouponsActivity.class);
                            intent.putExtra("coupon_id", coupon.getCoupon_id());
                            intent.putExtra("distance", coupon.getDistance());
                            intent.putExtra("store_id", coupon.getStore_id());
                            intent.putExtra("collectedFlag", collectedFlag);
                            intent.putExtra("couponCode", coupon.getCoupon_code());
                            context.startActivity(intent);
                            if (context instanceof CouponsActivity) ((Activity) context).finish();

                        }
                    }else {
                        Intent intent = new Intent(context, CouponsActivity.class);
                        intent.putExtra("coupon_id", coupon.getCoupon_id());
                        intent.putExtra("distance", coupon.getDistance());
                        intent.putExtra("store_id", coupon.getStore_id());
                        intent.putExtra("collectedFlag", collectedFlag);
                        intent.putExtra("couponCode", coupon.getCoupon_code());
                        context.startActivity(intent);
                        if (context instanceof CouponsActivity) ((Activity) context).finish();
                    }

                }
            });
        }
        else{
            ((LoadingViewHolder)viewHolder).progressBar.setIndeterminate(true);
        }


    }

    /**
     * Scaling to a single pixel with filtering on reduces the bitmap to one color that getPixel
     * reads back. The scaled copy is recycled at once because only that color value is kept.
     */
    public static int getDominantColor(Bitmap bitmap) {
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        final int color = newBitmap.getPixel(0, 0);
        newBitmap.recycle();
        return color;
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return data == null ? 0 : data.size();
    }

    /**
     * Upper-cases an ASCII letter a–z at the start or right after a space and leaves everything
     * else alone. "2nd offer" becomes "2nd Offer" and "co-op deal" becomes "Co-op Deal", since
     * only spaces start a new word.
     */
    private String camelCase(String str){
        StringBuilder sb = new StringBuilder(str);

        // use a boolean for whether the last char is a space.
        boolean lastSpace = true;
        for(int i = 0; i < sb.length(); i++) {
            char ch = sb.charAt(i);
            // A character that is not a lowercase letter still clears lastSpace, so a word
            // starting with a digit or symbol keeps its next letter lowercase.
            if(lastSpace && ch >= 'a' && ch <= 'z') {
                // deal with character to capitalize
                ch += ('A' - 'a');
                sb.setCharAt(i, ch);
                lastSpace = false;
            }
            else if(ch == ' ')
                lastSpace = true;
            else
                lastSpace = false;
        }

        return sb.toString();
    }

    /**
     * Looks up every view of one coupon card once, so binding only sets values. cardParent carries
     * the gradient, and rlExpired with txtStatus forms the status overlay.
     */
    public class MyHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView txtStoreName,txtOffer,txtProductName,txtEndDate,txtDistance, txtStatus,txtValidTill;
        private RelativeLayout rlExpired, rlParent;
        private FrameLayout linearLayout;
        private CardView cardParent;
        public MyHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.imageView);
            txtStoreName=(TextView) v.findViewById(R.id.txtStoreName);
            txtOffer=(TextView) v.findViewById(R.id.txtOffer);
            txtProductName=(TextView) v.findViewById(R.id.txtProductName);
            txtEndDate=(TextView) v.findViewById(R.id.txtEndDate);
            txtDistance=(TextView) v.findViewById(R.id.txtDistance);
            linearLayout = (FrameLayout) v.findViewById(R.id.cardView);
            // linearLayout is the FrameLayout with id cardView, and it is the view whose
            // background SetPalletTask replaces.
            linearLayout.setDrawingCacheEnabled(true);

            rlExpired = (RelativeLayout) v.findViewById(R.id.rlExpired);
            txtStatus = (TextView) v.findViewById(R.id.txtStatus);
            rlParent = (RelativeLayout) v.findViewById(R.id.rlParent);
            txtValidTill = (TextView) v.findViewById(R.id.txtValidTill);
            cardParent = (CardView) v.findViewById(R.id.cardParent);
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder{
        public ProgressBar progressBar;
        public LoadingViewHolder(View v){
            super(v);
            progressBar=(ProgressBar)v.findViewById(R.id.progressbar);
        }
    }

    /**
     * Blends each RGB channel toward white by factor and keeps alpha. With factor 0.5, a red
     * channel of 100 becomes (100·0.5/255 + 0.5)·255 ≈ 177. A factor of 0 keeps the color and 1
     * gives white.
     */
    public int lighter(int color, float factor) {
        float red = (float) Color.red(color) * (1 - factor) / 255;
        float green = (float) Color.green(color) * (1 - factor) / 255;
        float blue = (float) Color.blue(color) * (1 - factor) / 255;
        return Color.argb(Color.alpha(color),
                (int) ((red + factor) * 255),
                (int) ((green + factor) * 255),
                (int) ((blue + factor) * 255));
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show here. The
     * scroll listener reads this field, so load-more checks follow the new list.
     */
    public void filterList(ArrayList<Coupon> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Builds a card gradient from the image's vibrant Palette swatch off the UI thread, then
     * applies it and the text color on the UI thread.
     */
    private class SetPalletTask extends AsyncTask<MyHolder, Void, Drawable> {

        private MyHolder myHolder = null;

        @Override
        protected Drawable doInBackground(MyHolder... myHolders) {
            // The holder is stored here because onPostExecute has no other way to reach it.
            myHolder = myHolders[0];
            Palette palette = Palette.from(((BitmapDrawable) myHolder.imageView.getDrawable()).getBitmap()).generate();
            // Fallback colors used when the bitmap has no vibrant swatch. With a swatch, the
            // background takes the swatch color and the text takes the light resource color.
            int defaultBackgroundColor = ContextCompat.getColor(context, R.color.defaultBackgroundColor);
            defaultTextColor = ContextCompat.getColor(context, R.color.defaultTextColor);
            Palette.Swatch swatch = palette.getVibrantSwatch();
            if (swatch != null) {
                defaultBackgroundColor = swatch.getRgb();
                defaultTextColor = ContextCompat.getColor(context, R.color.defaultBackgroundColor);
            }
            int colorInt2 = lighter(defaultBackgroundColor, 0.5f);
            GradientDrawable mDrawable2 = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{defaultBackgroundColor, colorInt2});
            mDrawable2.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            mDrawable2.setGradientCenter(0.9166f, 0.7f);
            mDrawable2.setCornerRadius(30);
            // getAdapterPosition() can be NO_POSITION (-1) if the holder is no longer bound, and
            // then the drawable is stored under -1.
            bitmapHashSet.put(myHolder.getAdapterPosition(),mDrawable2);
            return mDrawable2;
        }

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes writes from the
         * background step visible to the UI-thread step.
         */
        private int defaultTextColor;

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            // Runs on the UI thread, so changing the views is allowed here but not in
            // doInBackground.
            myHolder.linearLayout.setBackground(drawable);
            myHolder.txtStoreName.setTextColor(defaultTextColor);
            myHolder.txtOffer.setTextColor(defaultTextColor);
            myHolder.txtProductName.setTextColor(defaultTextColor);
        }

        public int lighter(int color, float factor) {
            float red = (float) Color.red(color) * (1 - factor) / 255;
            float green = (float) Color.green(color) * (1 - factor) / 255;
            float blue = (float) Color.blue(color) * (1 - factor) / 255;
            return Color.argb(Color.alpha(color),
                    (int) ((red + factor) * 255),
                    (int) ((green + factor) * 255),
                    (int) ((blue + factor) * 255));
        }
    }
}
