package tw.org.zalbeto.app.android.dataclass;

public class CODPDate {
    //    就診日期	OPDDate	YYYYMMDD
    //    就診日期顯示	OPDDateDisplay	YYYY/MM/DD
    //    星期	DayOfWeek	String[2]: 星期一: 1; 星期二: 2;星期三: 3;…;星期日: 7
    public String OPDDate;
    /**
     * Both fields hold the same date, one as YYYYMMDD and one as YYYY/MM/DD.
     */
    public String OPDDateDisplay;
    public String dayOfWeek;
}
