/*
 * Body of the coupon list request used by FragmentNewCoupons. That fragment compares status with
 * "success", shows description when the request fails, checks errCode for 1015 to refresh the
 * token, and reads data as one page of coupons.
 */
package in.pay1.grahakapp.model;

import java.util.ArrayList;

public class CouponListResponse {

    private String status;
    private String description;
    private String errCode;
    /**
     * A page of at most the requested limit of coupons. FragmentNewCoupons calls size() on it
     * without a null check.
     */
    private ArrayList<Coupon> data;

    public String getStatus() {
        return status;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<Coupon> getData() {
        return data;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setData(ArrayList<Coupon> data) {
        this.data = data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }
}
