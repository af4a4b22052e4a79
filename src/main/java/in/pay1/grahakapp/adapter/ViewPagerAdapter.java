/*
 * Supplies a ViewPager with one page per drawable in the fixed images array, five in all.
 * instantiateItem inflates a page, loads the drawable into its ImageView with Glide, adds the page
 * to the pager and returns the view itself as the page key. isViewFromObject then matches pages by
 * identity, and destroyItem removes that same view.
 */
package in.pay1.grahakapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import in.pay1.grahakapp.R;

public class ViewPagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private Integer[] images = {R.drawable.ic_img_one, R.drawable.ic_img_two, R.drawable.ic_img_three,
    R.drawable.ic_img_four, R.drawable.ic_img_five};

    public ViewPagerAdapter(Context ctx){
        this.context = ctx;
    }

    @Override
    public int getCount() {
        // The page count comes from the array length, so positions 0 to 4 are all valid indexes
        // into images.
        return images.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {


        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout parameters on the XML root are not applied.
        View view = layoutInflater.inflate(R.layout.viewpager_custom_layout, null);

        ImageView imageView = view.findViewById(R.id.imageView);
        Glide.with(context).load(images[position]).into(imageView);

        ViewPager vp = (ViewPager) container;
        vp.addView(view, 0);
        return view;

    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        ViewPager vp = (ViewPager) container;
        View view = (View) object;
        vp.removeView(view);
    }

}
