/*
 * Bank lookup result held as strings; bankFee reads "0" until a value is assigned.
 */
package tw.org.zalbeto.app.android.dataclass;

public class CBank {
    public String isSuccess;            //  執行結果(Y/N)
    public String bankNa;                   //  銀行名稱
    public String bankNo;         //  銀行代碼
    public String bankFee = "0";    //  服務費
    public String errorMessage;
}
