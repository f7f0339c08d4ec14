package tw.org.zalbeto.app.android.dataclass;

public class CPatientIsFirst {
    //    -- Result 執行結果(Y/N)
    //    <IsFirst>   是否為初診病患(Y/N)
    //    -- Demo
    //    <ChartNo>	病歷號
    //    <PatientName>	病患姓名
    //    欄位	 注意事項
    //    IsFirst	(1) 我方表格僅需顯示欄位
    //    (2) 請顯示給病患『病患姓名、病歷號、HospitalCode、是否為初診、ReMark、Memo』這＋７Os 資料！（網頁也請顯示）
    //    ChartNo	由於「病歷號」乃病患個資，我方務必顯示
    //    PatientName	由於「病患姓名」乃病患個資，我方務必顯示
    //    HospitalCode	「分院代碼」之重要性為一般病患是不會理解的，所以我方收到此欄位後，會再對應顯示「分院名稱」顯示於我方表格中與網頁上
    //    HospitalCode	Y	StringType(length=10)	醫院代碼	HospitalCode
    //            　測試機:100, 測試區分點:200　，教研:300,
    //
    //    分院名稱	為我方對應之名稱
    //    Memo	顯示對照的結果	見下文


    public String IsFirst;            //  是否為初診病患(Y/N)
    public String ChartNo;
    public String PatientName;   //  病患姓名
    public String HospitalCode;   //  醫院代碼
    //  Memo from json
    public String ReMark;         //  Remark
    public String Memo;
}
