package tw.org.zalbeto.app.android.dataclass;

import com.google.gson.annotations.SerializedName;

public class CGetPersonSecurityUrlJsonWithPost extends ApiResponse {

    /**
     * The personal data page's URL, under the JSON key named here.
     */
    @SerializedName(value = "GetPersonSecurityUrlJsonWithPostResult")
    private String result;

    public String getResult() {
        return result;
    }
}
