package in.pay1.grahakapp.model;

/**
 * Reply to a token renewal: the new token on success.
 */
public class NewTokenResponse {

    private String status;
    private String errCode;
    private String description;
    private String token;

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
}
