/*
 * Gson-mapped response. The JSON member GetOPDProcessUrlJsonWithPostResult maps to result, whose
 * FinishDateTime, Remark and Url members map to the inner fields by the SerializedName values, not
 * by the Java names.
 */
package tw.org.zalbeto.app.android.dataclass;

import com.google.gson.annotations.SerializedName;

public class CGetOPDProcessUrlJsonWithPost extends ApiResponse {

    @SerializedName(value = "GetOPDProcessUrlJsonWithPostResult")
    private ProcessUrlResult result;

    public ProcessUrlResult getResult() {
        return result;
    }

    public void setResult(ProcessUrlResult result) {
        this.result = result;
    }

    /**
     * Declared as a non-static inner class, so code that constructs one needs an outer instance,
     * as in outer.new ProcessUrlResult().
     */
    public class ProcessUrlResult{
        @SerializedName(value = "FinishDateTime")
        private String finishDateTime;
        @SerializedName(value = "Remark")
        private String remark;
        @SerializedName(value = "Url")
        private String url;

        public String getFinishDateTime() {
            return finishDateTime;
        }

        public String getRemark() {
            return remark;
        }

        public String getUrl() {
            return url;
        }

        public void setFinishDateTime(String finishDateTime) {
            this.finishDateTime = finishDateTime;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
