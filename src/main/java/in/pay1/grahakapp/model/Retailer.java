/*
 * Identifies a retailer by two string ids, the retailer's own id and a user id.
 */
package in.pay1.grahakapp.model;

public class Retailer {

    private String retailer_id;

    private String user_id;

    public String getRetailer_id() {
        return retailer_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setRetailer_id(String retailer_id) {
        this.retailer_id = retailer_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

}
