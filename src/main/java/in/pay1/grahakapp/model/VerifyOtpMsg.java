package in.pay1.grahakapp.model;

/**
 * Reply to an OTP check. On success it carries the session token and the signed-in customer.
 */
public class VerifyOtpMsg {

    private String status;
    private String errCode;
    private String description;
    private String token;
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

    public String getToken() {
        return token;
    }

    public Customer getData() {
        return data;
    }
}
