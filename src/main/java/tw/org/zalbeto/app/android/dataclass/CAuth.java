package tw.org.zalbeto.app.android.dataclass;

/**
 * Every field is a String; isSuccess holds "Y" or "N", not a boolean.
 */
public class CAuth {
//    -- Response  ------------------------------------------------------------------
//    <isSuccess> 執行結果(Y/N)
//    <eqptNo>    智能卡設備序號
//    <memberID>  會員ID
    public String isSuccess;              //  執行結果(Y/N)
    public String eqptNo;                 //  智能卡設備序號
    public String memberID;               //  會員ID
    public String errorMessage;
}
