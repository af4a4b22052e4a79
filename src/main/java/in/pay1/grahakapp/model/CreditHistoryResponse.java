package in.pay1.grahakapp.model;

import java.util.ArrayList;

/**
 * Envelope of a page of the customer's coupons with their credits and status.
 */
public class CreditHistoryResponse {

    private String status;
    private String errCode;
    private String description;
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
}
