package tw.org.zalbeto.app.android.dataclass;

public class CLongPX {

    /**
     * Dates here are raw Strings of up to ten characters. No format is enforced.
     */
    public String  ChartNo;             //  Response.String[10]: 病歷號
    public String  PatientName;         //  String[20]: 病患姓名
    public String  OrderDeptCode;       //  String[4]: 處方科別代號
    public String  OrderDeptName;       //  String[20]: 處方科別名稱
    public String  DeptTel;             //  String[20]: 科別連絡電話
    public String  DoctorName;          //  String[10]: 醫師姓名
    public String  Memo;                //  String[50]: 備註
    public String  OrderNumber;         //  String[20]: 處方編號
    public String  StartDate;           //  String[10]: 開始日期
    public String  EndDate;             //  String[10]: 結束日期
    public String  Frequency;           //  String[50]: 頻率
    public String  RegDate;             //  String[10]: 領藥日期
}
