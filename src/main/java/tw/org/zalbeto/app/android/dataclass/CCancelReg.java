package tw.org.zalbeto.app.android.dataclass;

/**
 * Field meanings are listed below the class; isSuccess holds "Y" or "N" as text.
 */
public class CCancelReg {
    public String isSuccess;            //  執行結果(Y/N)
    public String ReplyNo;
    public String ChartNo;
    public String IDNo;
    public String PatientName;
    public String OtherData;
    public String errorMessage;
}
//                <result>    執行結果(Y：執行成功 N：執行失敗)
//                <ReplyNo>   掛號單號碼
//                <ChartNo>   Demo為病歷號
//                <IDNo>      壓碼原始字串
//                <PatientName>   病人姓名
//                <OtherData>     其他資料(無語言參數)
