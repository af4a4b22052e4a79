/*
 * Holds the event names and parameter keys the app reports, plus static helpers that put
 * properties into a String-to-Object map and pass it to Pay1Analytics, which forwards it to
 * Firebase and the Facebook logger. Pay1Analytics.init must run first; until then both of its
 * backend fields are null, so these helpers send nothing.
 */
package in.pay1.grahakapp.analytics;

import java.util.HashMap;

public class EventsConstant {
    public static final String HOMESCREEN_VIEWED_E = "homescreen_viewed";
    public static final String OTP_REQUESTED_E ="otp_requested";
    public static final String SIGNUP_COMPLETED_E ="signup_completed";
    public static final String COLLECTED_VIEWED_E ="collected_viewed";
    public static final String SHOW_EXPIRED_CLICKED_E ="show_expired_clicked";
    public static final String COUPONS_CLICKED_E ="coupons_clicked";
    public static final String COUPONS_COLLECTED_E ="coupons_collected";
    public static final String SEARCH_CLICKED_E ="search_clicked";
    public static final String EARN_CREDITS_CLICKED_E ="earn_credits_clicked";
    public static final String HELP_SUPPORT_CLICKED_E ="help_support_clicked";
    public static final String ABOUT_US_CLICKED_E ="about_us_clicked";
    public static final String LETS_START_CLICKED_E ="lets_start_clicked";

    //Param for Coupn use
    public static final String COUPON_TYPE_EP ="coupon_type";
    public static final String RETAILER_ID_EP ="retailer_id";
    public static final String COUPON_EP ="coupon";
    public static final String CREDIT_UP ="credit";

    /**
     * Logs the event with an empty map, so the Bundle each backend receives has no parameters.
     */
    public static void setSimpleEvent(String eventName) {
        Pay1Analytics.logEvents(eventName, new HashMap<>());
    }
    /**
     * Wraps the single pair in a map; a null value makes toString throw inside
     * Pay1Analytics.updateUserProperties, where its catch prints the exception and no property is
     * set.
     */
    public static void setUserProperty(String name,String value) {
        HashMap<String,Object> properties = new HashMap<>();
        properties.put(name, value );
        Pay1Analytics.updateUserProperties(properties);
    }
    /**
     * Sends coupons_clicked with the coupon name, type and retailer id under the three coupon
     * parameter keys; couponCollected below builds the identical map but logs coupons_collected.
     */
    public static void couponClicked(String couponName,String type,String retailerId){
        HashMap<String,Object> properties = new HashMap<>();
        properties.put(EventsConstant.COUPON_EP, couponName );
        properties.put(EventsConstant.COUPON_TYPE_EP, type );
        properties.put(EventsConstant.RETAILER_ID_EP, retailerId );
        Pay1Analytics.logEvents(EventsConstant.COUPONS_CLICKED_E, properties);
    }
    public static void couponCollected(String couponName,String type,String retailerId){
        HashMap<String,Object> properties = new HashMap<>();
        properties.put(EventsConstant.COUPON_EP, couponName );
        properties.put(EventsConstant.COUPON_TYPE_EP, type );
        properties.put(EventsConstant.RETAILER_ID_EP, retailerId );
        Pay1Analytics.logEvents(EventsConstant.COUPONS_COLLECTED_E, properties);
    }
}
