package tw.org.zalbeto.app.android.dataclass;

public class CDoctorODP {
    //-- Parameter -------
    //    醫院代號	HospitalID	N	String[2]
    //    科別分類	Classify	N	String[2]: 全部:99；內科類:01；外科類:02；婦科類:03；兒科類:04；眼科類:05；牙科類:06；五官科類:07；特別門診:08；健康促進門診:09；分院:110
    //    班表日期	OPDDate	N	String[8]: YYYYMMDD
    //    醫師姓名	DoctorName	N	String[10]: 醫師姓名或代診資訊
    //    科別	DeptCode	Y	String[8]: 新生兒科:4009
    //-- Result -------
    //    掛號科別	DeptCode	Y(看診科別與通知代碼一組)	String[8]：新生兒科:4009；看診科別:4099
    //    通知科別	DeptNameEN	Y	String[20:	新生兒科:Neonatology；看診科別:Department
    //    科別	DeptNameCHT	Y	String[20]: 新生兒科:新生兒科(Neon)；看診科別:看診科別(xx)
    //    看診地點	RoomCName	Y	String[20]: 甲後門診
    //    看診醫師代碼	DoctorID	Y	String[8]
    //    看診醫師姓名	DoctorName	Y	String[10]
    //    班表時段ID	OPDTimeID	N	String[1]: 上午A，下午B，晚上C
    //    代理醫師代碼	SubDoctorID	Y	String[8]: 依本院邏輯而定
    //    代理醫師姓名	SubDoctorCName	Y	String[10]: 依本院邏輯而定
    //    是否額滿	IsFull	N	String[1]: Y：額滿；N：還有名額
    //    是否開診	IsTakePlace	Y	String[1]: Y：掛號科別與通知科別一致；N：掛號科別與通知科別不一致
    //    看診科別是否可掛號	IsAvailable	Y	String[1]: Y：可掛號 N：不可掛號
    //    班表類別	Classify	Y	String[20]: 上午 、下午 、晚上 、二部上午 、二部下午 、二部晚上(依看診科別而定)；特別門診:未掛號
    //    班表狀態代碼	StatusType	Y(依不同情況回傳)	String[10]: E：問診；O：後送項目；A：床位；T：行動診；DOC：醫師已下診；PRO：醫師看診中；DEL：醫師停診；
    //    班表狀態註解	StatusComment	Y(依不同情況回傳)	String[20]: 醫師已下診，醫師看診中，自行寫入註解
    //    代理醫師英文姓名	SubDoctorEName	Y	String[50]: 依本院邏輯而定
    //    看診地點英文	RoomEName	Y	String[50]: 依本院邏輯而定
    //    記錄科別	DeptGroup	N	String[30]: 依本院邏輯而定
    //    科別備註	DeptNote	Y	String[60]: 依本院邏輯而定
    //    看診地點	RoomLocation	Y	String[20]: 依本院邏輯而定
    //    按鈕文字	ButtonString	Y	String[10]: 依本院邏輯而定

    public String Classify;
    /**
     * Classify is listed both as a request parameter and as a result above. This one field carries
     * whichever was set.
     */
    public String DeptCode;
    public String DeptNameCHT;
    public String DeptNameEN;
    public String OPDDate;
    public String DeptGroup;
    public String roomCName;
    public String DoctorID;
    public String DoctorName;
    public String OPDTimeID;
    public String IsAvailable;
    /**
     * IsAvailable, IsTakePlace and isFull hold "Y" or "N" as text, not booleans.
     */
    public String IsTakePlace;
    public String StatusType;
    public String DeptNote;
    public String roomLocation;
    public String roomID;
    public String roomEName;
    public String ButtonString;

    /**
     * status is separate from StatusType and is not in the table above. roomID is not listed there
     * either.
     */
    public String status;
    public String isFull;
    public String subDoctorID;
    public String subDoctorCName;
    public String subDoctorEName;
    public String StatusComment;

}
