package tw.org.zalbeto.app.android.dataclass;

public class CMyNotices {
    //-- Result -------
    //    欄位	名稱     	NULL	型別	格式
    //    Id	Id			Int
    //    IdentityId	使用者Id			String[25]
    //    Message	通知訊息內容	N	String[50]	不得為null
    //    DateTime	通知時間	N	String[19]	yyyy-MM-dd HH:mm:ss
    //    HospitalID	醫院代號		    String[2]
    public String hospitalID;
    /**
     * All fields are Strings, although the table lists its Id as Int.
     */
    public String alarmID;
    public String noticesMessage;
    public String noticesDateTime;
}
