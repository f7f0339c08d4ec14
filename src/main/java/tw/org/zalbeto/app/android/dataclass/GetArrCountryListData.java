package tw.org.zalbeto.app.android.dataclass;

import java.util.ArrayList;

/**
 * A country, zone or village list: isSuccess "Y" with its Cities, or "N" with the message.
 */
public class GetArrCountryListData {
    private String isSuccess;
    private String message;
    private ArrayList list = new ArrayList();

    public String getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(String isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ArrayList getList() {
        return list;
    }
}
