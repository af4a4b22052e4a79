package in.pay1.grahakapp.model;

/**
 * Envelope of one coupon, as in CouponListResponse, with data a single Coupon.
 */
public class CouponResponse {

    private String status;
    private String errCode;
    private String description;
    private Coupon data;

    public String getStatus() {
        return status;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getDescription() {
        return description;
    }

    public Coupon getData() {
        return data;
    }
}
