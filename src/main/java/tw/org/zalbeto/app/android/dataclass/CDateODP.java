package tw.org.zalbeto.app.android.dataclass;

public class CDateODP {
    //    醫院代號	HospitalID	N	String[2]
    //    科別分類	Classify	N	String[2]: 就診時段(醫療科別)：全部:99；內科類:01；外科類:02；婦科類:03；兒科類:04；眼科類:05；牙科類:06；五官科類:07； 特別門診:08；健康促進門診:09
    //    班表日期	OPDDate	N	String[8]: YYYYMMDD
    //    掛號科別	DeptCode	Y(看診科別與通知代碼一組)	String[8]：新生兒科:4009；看診科別:4099
    //    通知科別	DeptNameEN	Y	String[20:	新生兒科:Neonatology；看診科別:Department
    //    科別	DeptNameCHT	Y	String[20]: 新生兒科:新生兒科(Neon)；看診科別:看診科別(xx)
    //    科別等候人數	DeptGroup	Y	String[2]: 0 –N
    //    看診醫師代碼	DoctorID	Y	String[8]
    //    看診醫師姓名	DoctorName	Y	String[10]
    //    看診地點	RoomCName	Y	String[20]: 甲後門診
    //    上下午別	Classify	Y	String[20]: 上午 、下午 、晚上 、二部上午 、二部下午 、二部晚上(依看診科別而定)；特別門診:未掛號
    //    國際病房是否啟用	IsIPDEnabled	Y	String[1]: Y：可顯示；N：不可顯示
    //    支援科別	RealDeptNameCHT	Y	String[20]: 西醫診（XX科）
    //    支援科別	RealDeptNameEN	Y	String[20]: Western Medical Clinic （XX Dept）
    //    記錄科別	OrderFlag	N	String[30]: 依本院邏輯而定
    //    看診時刻
//    NoonType	N	String[2]: n0 上午，n1 下午，n2 晚上
    //    班表時段ID	OPDTimeID	N	String[1]: 上午A，下午B，晚上C
    //    是否額滿	IsFull	N	String[1]: Y：額滿；N：還有名額
    //    是否開診	IsTakePlace	Y	String[1]: Y：掛號科別與通知科別一致；N：掛號科別與通知科別不一致
    //    看診科別是否可掛號	IsAvailable	Y	String[1]: Y：可掛號 N：不可掛號
    //    掛號流程狀態代碼	StatusType	Y(依不同情況回傳)	String[10]: E：問診；O：後送項目；A：床位；T：行動診；DOC：醫師已下診；PRO：醫師看診中；DEL：醫師停診；
    //    掛號流程狀態註解	StatusComment	Y(依不同情況回傳)	String[20]: 醫師已下診，醫師看診中，自行寫入註解
    //    科別備註	DeptNote	Y	String[60]: 依本院邏輯而定
    //    代理醫師代碼	SubDoctorID	Y	String[8]: 依本院邏輯而定
    //    代理醫師姓名	SubDoctorCName	Y	String[10]: 依本院邏輯而定
    //    代理醫師英文姓名	SubDoctorEName	Y	String[50]: 依本院邏輯而定
    //    看診地點英文	RoomEName	Y	String[50]: 依本院邏輯而定

    public String OPDDate;
    /**
     * Classify appears twice in the table above, once as a category code and once as a time of
     * day. This single field holds whichever value was set.
     */
    public String Classify;
    public String DeptCode;
    public String DeptNameEN;
    public String DeptNameCHT;
    public String DeptGroup;
    public String DoctorID;
    public String DoctorName;
    public String roomCName;
    public String OPDTimeID;
    /**
     * IsTakePlace, IsAvailable and isFull are "Y"/"N" Strings, so compare them with equals.
     */
    public String IsTakePlace;
    public String IsAvailable;
    public String StatusType;
    public String StatusComment;
    public String DeptNote;
    public String roomEName;
    public String subDoctorID;
    public String subDoctorCName;
    public String subDoctorEName;
    public String roomLocation;
    public String roomID;
    public String DoctorName_Show;  //  主治醫師/代診
    public String isFull;
    public String status;
    public String doctoEName;
    public String doctorCName;
    /**
     * Java names are case-sensitive: doctorID and DoctorID are separate fields, and so are
     * doctorCName and DoctorName. Each one is set on its own.
     */
    public String doctorID;

}
