/*
 * Runs an onboarding pager with one indicator dot per page, a caption and a background that follow
 * the current page. onCreate builds the dots from the adapter's page count and marks the first as
 * active. A page-change listener recolours the dots and calls update for the caption and
 * background. The start button stores an onboarding flag in the "OnboardingData" preferences, then
 * opens CongratulationsActivity and finishes.
 */
package in.pay1.grahakapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import in.pay1.grahakapp.activity.CongratulationsActivity;
import in.pay1.grahakapp.adapter.ViewPagerAdapter;
import in.pay1.grahakapp.analytics.EventsConstant;

public class IntroActivity extends AppCompatActivity {
    ViewPagerAdapter adapter;
    private ViewPager viewPager;
    private LinearLayout sliderDotspanel;
    private int dotscount;
    private ImageView[] dots;
    private TextView tv;
    private RelativeLayout relativeLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        tv = ( TextView ) findViewById(R.id.tv);
        relativeLayout = ( RelativeLayout ) findViewById(R.id.relativeLayout);
        viewPager = findViewById(R.id.viewpager);
        sliderDotspanel = ( LinearLayout ) findViewById(R.id.sliderDots);
        adapter = new ViewPagerAdapter( this );
        viewPager.setAdapter( adapter );
        // The dot count comes from the adapter, so adding pages adds dots without other changes
        // here.
        dotscount = adapter.getCount();
        dots = new ImageView[dotscount];

        for (int i = 0; i < dotscount; i++) {

            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.inactive_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the spacing does not scale with screen density.
            params.setMargins(8, 0, 8, 0);

            sliderDotspanel.addView(dots[i], params);

        }

        // The pager needs at least one page; with zero pages, dots[0] throws
        // ArrayIndexOutOfBoundsException.
        dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

        // Only new parents reach the intro: it is shown once, then they get their welcome credits.
        findViewById(R.id.btnLetsStart).setOnClickListener(v -> {
            EventsConstant.setSimpleEvent(EventsConstant.LETS_START_CLICKED_E);
            SharedPreferences.Editor onboarding = getSharedPreferences("OnboardingData", MODE_PRIVATE).edit();
            onboarding.putBoolean("onboardingFlag", true);
            // commit() stores the flag synchronously before the next screen starts.
            onboarding.commit();
            startActivity(new Intent(IntroActivity.this, CongratulationsActivity.class));
            finish();
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called on every scroll frame. position is the page at the left edge, so during a
                // swipe back the caption already shows the earlier page.
                update(position);
            }

            @Override
            public void onPageSelected(int position) {

                // Every dot is reset first, so only the selected page's dot stays active.
                for (int i = 0; i < dotscount; i++) {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.inactive_dot));
                }

                dots[position].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
                update(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                update(viewPager.getCurrentItem());
            }

            public void update(int position){
                // Even pages share one background and odd pages another. Captions: page 0 and page
                // 2 each have their own text and other even pages such as 4 share a third; page 1
                // has its own and other odd pages such as 3 share one.
                if( position%2 == 0){
                    relativeLayout.setBackgroundColor(0xff4dccc3);

                    if(position == 0){
                        tv.setText("Get Offer By SMS");
                    }else if( position == 2 ){
                        tv.setText("Avail This Offer At A Store Near You");
                    } else{
                        tv.setText("Stay Happy With Smart Shopping");
                    }

                }else{
                    relativeLayout.setBackgroundColor(0xffeb1538);

                    if( position == 1 ){
                        tv.setText("Select Your Offers");
                    }else{
                        tv.setText("Show Your Offer QR Code To Retailer For Redeem");
                    }
                }
            }
        });


    }
}
