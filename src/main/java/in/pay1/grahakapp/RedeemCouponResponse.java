package in.pay1.grahakapp;

/**
 * Reply to redeeming a coupon with the code scanned at the store.
 */
public class RedeemCouponResponse {

    private String status;
    private String errCode;
    private String description;

    public String getStatus() {
        return status;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getDescription() {
        return description;
    }
}
