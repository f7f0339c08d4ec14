package tw.org.zalbeto.app.android.dataclass;

public class CPatientExam {
    //-- Result -------
    //    欄位	        名稱	                NULL	型別	            格式
    //    ExamDate	    檢察日期			                String[8]:	    YYYYMMDD
    //    ExamDay	    檢察星期			                String[20]:
    //    ExamTime	    檢查報到時間			            String[8]: YYYYMMDD HH:mm:ss
    //    DeptTel	    科別			              N	    String[20]:
    //    ExamLocation    檢察地點			            String[10]:
    //    CheckTimeAndNote 檢查時間說明			    N	    String[30]:
    //    其他簡列	    OrderName	    檢查名稱			String[30]:
    //    OrderNumber	處方代號			               	String[20]: 檢查代號
    //    DoctorName	醫師姓名			                String[10]:
    //    Memo	                        String	        String[20]: Message type: $0, $1, 為檢查中的訊息
    //    見json	    ExamItem        org	                ExamItemClass:  檢查項目

    public CPatientExamItemClass ExamItem;

    /**
     * ExamDate is YYYYMMDD text, and ExamTime also carries a time of day.
     */
    public String ExamDate;
    public String ExamDay;
    public String ExamTime;
    public String DeptTel;
    public String ExamLocation;
    public String CheckTimeAndNote;

    /**
     * The fields from here on are not described in the table above.
     */
    public String PatientName;
    public String ChartNo;
    public String ExamDeptName;	        //科別名稱
    public String ExamDeptCode;         //科別代碼
    public String OrderNumber;	        //檢查代號
    public String OrderName;	        //檢查名稱
    public String DoctorName;	        //醫師姓名
    public String Memo;                 //Memo	1'毛細超音波，3'望遠系統，4'放射線非平面X光，5'磁振
    public String ExamFromType;         // 檢查type


}
