/*
 * Four string values for a QR code: the token, customer id, coupon id and store name. The only
 * constructor takes all four, so code can build it only with every value supplied, although the
 * setters can change each one afterwards.
 */
package in.pay1.grahakapp.model;

public class QRData {

    private String token;
    private String customerId;
    private String couponId;
    private String storeName;

    /**
     * The values are stored as given, with no null or format checks.
     */
    public QRData(String token, String customerId, String couponId, String storeName) {
        this.token = token;
        this.customerId = customerId;
        this.couponId = couponId;
        this.storeName = storeName;
    }

    public String getToken() {
        return token;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCouponId() {
        return couponId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }
}
