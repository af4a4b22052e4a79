/*
 * Holds the status, errCode, description and list of CouponHistoryData entries read from a
 * credit-history reply; the getters return the stored fields unchanged.
 */
package in.pay1.grahakapp.model;

import java.util.ArrayList;

/**
 * Envelope of a page of credit entries.
 */
public class CouponHistoryResponse {

    private String status;
    private String errCode;
    private String description;
    private ArrayList<CouponHistoryData> data;

    public String getStatus() {
        return status;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<CouponHistoryData> getData() {
        return data;
    }
}
