package tw.org.zalbeto.app.android.dataclass;

public class CRegisterion {
    /**
     * The State code is text. Negative codes such as "-3" must be compared as Strings or parsed
     * first. Zero means no schedule that day.
     */
    public String status;                   //  Response.State	0: 當日沒有排班 1: 掛號成功 2: 科別名稱與診別名稱 3: 已經掛號 -1:沒有此科別號碼 -2: 未到看診時段 -3: 班次已額滿 -4: 醫師停診
    public String roomID;                   //  看診地點代碼
    public String roomEName;                //  看診地點英文
    public String roomLocation;             //  看診地點
    public String OPDTimeID;                //  班表時段ID
    public String OPDDate;                  //  看診日期  YYYYMMDD
    public String doctorEName;              //  醫信姓名英文
    public String subDoctorEName;           //  代理醫師英文姓名
    public String doctorCName;              //  醫信姓名中文
    public String subDoctorCName;           //  代理醫師中文姓名
    public String calledNumber;             //  鈴號
    public String doctorID;
    public String roomCName;                //  科別名稱
    public String regCode;
    public String regNumber;
    public String divName;                  //  診別名稱
}
