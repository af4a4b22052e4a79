package in.pay1.grahakapp.model;

/**
 * Reply to an OTP request: status "success" or not, with the server's description.
 */
public class SendOtpMsg {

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
