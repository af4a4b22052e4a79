/*
 * Body of a customer details request. It has the same status, errCode and description shape as
 * CouponListResponse, with a single Customer in data in place of a list.
 */
package in.pay1.grahakapp.model;

public class CustomerDetailsResponse {

    private String status;
    private String errCode;
    private String description;
    /**
     * The customer record. It can be null when the body has no data, so read status before using
     * it.
     */
    private Customer data;

    public String getStatus() {
        return status;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getDescription() {
        return description;
    }

    public Customer getData() {
        return data;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setData(Customer data) {
        this.data = data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }
}
