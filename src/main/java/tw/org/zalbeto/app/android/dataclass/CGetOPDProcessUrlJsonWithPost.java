package tw.org.zalbeto.app.android.dataclass;

import json.JsonName;

public class CGetOPDProcessUrlJsonWithPost extends ApiResponse {

    /**
     * The whole result is nested under the JSON key named here.
     */
    @JsonName(value = "GetOPDProcessUrlJsonWithPostResult")
    private ProcessUrlResult result;

    public ProcessUrlResult getResult() {
        return result;
    }

    public void setResult(ProcessUrlResult result) {
        this.result = result;
    }

    /**
     * Non-static inner class, so every instance needs an enclosing CGetOPDProcessUrlJsonWithPost
     * instance.
     */
    public class ProcessUrlResult{
        @JsonName(value = "FinishDateTime")
        private String finishDateTime;
        @JsonName(value = "Remark")
        private String remark;
        @JsonName(value = "Url")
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
