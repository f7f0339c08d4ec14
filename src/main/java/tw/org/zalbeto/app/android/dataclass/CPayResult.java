/*
 * Payment reply: isSuccess Y or N, the bank's return code, message and transaction number, plus an
 * error message.
 */
package tw.org.zalbeto.app.android.dataclass;

public class CPayResult {

    public String isSuccess;        //  Response.Result	Y：執行成功 N：執行失敗
    public String bankRc;           //  Response.Rc
    public String bankMsg;          //  Response.Msg
    public String transNo;          //  Response.TransNo
    public String errorMessage;
}
