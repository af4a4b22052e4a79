/*
 * Groups a Retailer, a Coupon and a Store into one record. Each one is held by reference and stays
 * null until it is set.
 */
package in.pay1.grahakapp.model;

public class CouponList {

    private Retailer retailer;

    private Coupon coupon;

    private Store store;

    public Coupon getCoupon() {
        return coupon;
    }

    public Retailer getRetailer() {
        return retailer;
    }

    public Store getStore() {
        return store;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    public void setRetailer(Retailer retailer) {
        this.retailer = retailer;
    }

    public void setStore(Store store) {
        this.store = store;
    }
}
