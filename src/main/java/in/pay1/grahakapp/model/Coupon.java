package in.pay1.grahakapp.model;

import java.io.Serializable;

/**
 * One coupon as the lists, the details call and the history hand it over. The field names follow
 * the underscored keys and every value is kept as a String. Status is "1" active, "2" redeemed and
 * "3" expired. Serializable, so it travels in the "data" extra.
 */
public class Coupon implements Serializable {

    private String coupon_id;
    private String customer_coupon_id;
    private String coupon_code;
    private String store_id;
    private String store_name;
    private String store_latitude;
    private String store_longitude;
    private String name;
    private String title;
    private String sub_title;
    private String offer;
    private String color;
    private String coupon_pic_url;
    private String end_date;
    private String expiry_date;
    private String distance;
    private String credits;
    private String status;
    private String updated_at;

    public String getCoupon_id() {
        return coupon_id;
    }

    public String getCustomer_coupon_id() {
        return customer_coupon_id;
    }

    public String getCoupon_code() {
        return coupon_code;
    }

    public String getStore_id() {
        return store_id;
    }

    public String getStore_name() {
        return store_name;
    }

    public String getStore_latitude() {
        return store_latitude;
    }

    public String getStore_longitude() {
        return store_longitude;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getSub_title() {
        return sub_title;
    }

    public String getOffer() {
        return offer;
    }

    public String getColor() {
        return color;
    }

    public String getCoupon_pic_url() {
        return coupon_pic_url;
    }

    public String getEnd_date() {
        return end_date;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public String getDistance() {
        return distance;
    }

    public String getCredits() {
        return credits;
    }

    public String getStatus() {
        return status;
    }

    public String getUpdated_at() {
        return updated_at;
    }
}
