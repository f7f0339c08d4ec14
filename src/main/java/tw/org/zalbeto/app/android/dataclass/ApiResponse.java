package tw.org.zalbeto.app.android.dataclass;

/**
 * Base of the web API results: errMsg is set when the call failed.
 */
public class ApiResponse {
    private transient String errMsg;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
