/*
 * Gson fills the status, error code and description of an unlink reply. The class only reads them
 * back.
 */
package in.pay1.grahakapp;

/**
 * Reply to unlinking a child account.
 */
public class UnlinkAccountsResponse {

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
