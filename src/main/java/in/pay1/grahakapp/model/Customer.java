/*
 * Profile of one customer, held as plain fields with getters and setters and no validation. Most
 * values, including ids and credit amounts, are strings, while child_count is an int and newParent
 * a boolean.
 */
package in.pay1.grahakapp.model;

public class Customer {

    private int child_count;

    private String gender;

    private String parent_id;

    private String last_name;

    private String first_name;

    private String profile_pic_url;

    /**
     * Its getter is isNewParent, following the boolean naming convention.
     */
    private boolean newParent;

    private String customer_id;

    /**
     * Credit amounts are strings, so any arithmetic needs parsing first, and an empty or
     * non-numeric value must be handled at that point.
     */
    private String available_credits;

    private String credit_spent;

    private String mobile;

    public int getChild_count() {
        return child_count;
    }

    public void setChild_count(int child_count) {
        this.child_count = child_count;
    }

    /**
     * getMobile and getMobileNo return the same field, and setMobile and setMobileNo both write
     * it, so either pair can be used.
     */
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isNewParent() {
        return newParent;
    }

    public void setNewParent(boolean newParent) {
        this.newParent = newParent;
    }

    public String getAvailable_credits() {
        return available_credits;
    }

    public void setAvailable_credits(String available_credits) {
        this.available_credits = available_credits;
    }

    public String getCredit_spent() {
        return credit_spent;
    }

    public void setCredit_spent(String credit_spent) {
        this.credit_spent = credit_spent;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setMobileNo(String mobile) {
        this.mobile = mobile;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCustomer_id() {
        return customer_id;
    }

    public String getMobileNo() {
        return mobile;
    }

    public String getGender() {
        return gender;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getProfile_pic_url() {
        return profile_pic_url;
    }

    public void setProfile_pic_url(String profile_pic_url) {
        this.profile_pic_url = profile_pic_url;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }
}
