package tw.org.zalbeto.app.android.dataclass;

/*
    typedef struct
	{
		[Result]
		public string DeptCode, DeptNameEN, DeptNameCHT, Hospital,
			Classify, DeptNote, RoomCName, RoomEName,
			DoctoEName, DoctorCName, SubDoctorID, SubDoctorCName,
			SubDoctorEName, OPDDate, OPDTimeID, RoomID,
			RoomLocation, IsFull, IsTakePlace, IsAvailable,
			StatusType, StatusComment, DeptGroup, ButtonString;
	} SScheAttr;
 */
public class CSchedule {
    /**
     * Names follow the struct above, including doctoEName.
     */
    public String DeptCode;         //  掛號科別
    public String DeptNameEN;       //  通知科別英文
    public String DeptNameCHT;      //  通知科別中文
    public String Hospital;         //  醫院代號
    public String Classify;         //  上下午別
    public String DeptNote;         //  科別備註
    public String roomCName;         //  看診地點中文
    public String roomEName;         //  看診地點英文
    public String doctoEName;        //  看診醫師英文
    public String doctorCName;       //  看診醫師中文
    public String subDoctorID;       //  代理醫師代碼
    public String subDoctorCName;    //  代理醫師中文姓名
    public String subDoctorEName;    //  代理醫師英文姓名
    public String OPDDate;          //  班表日期
    public String OPDTimeID;        //  班表時段ID
    public String roomID;            //  看診地點ID
    public String roomLocation;      //  看診地點
    /**
     * isFull, IsTakePlace and IsAvailable hold "Y" or "N" as text.
     */
    public String isFull;            //  是否額滿
    public String IsTakePlace;      //  是否開診
    public String IsAvailable;      //  看診科別是否可掛號
    public String StatusType;       //  掛號流程狀態代碼
    public String StatusComment;    //  掛號流相狀態註解
    public String DeptGroup;        //  科別等候人數
    public String ButtonString;     //  按鈕大字文字
    /**
     * The five fields from here down are extra to the struct above.
     */
    public String DoctorName_Show;  //  主治醫師/代診
    public String NetRegShowOnly;
    public String status;
    public String DoctorID;
    public String DoctorName;       //  看診醫師姓名

}
