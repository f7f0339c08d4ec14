package tw.org.zalbeto.app.android.dataclass;

public class CPatientAggregate {
    //-- Result -------
    //    欄位	    名稱	NULL	型別	        格式
    //    RegCount	今日看診人數		    Int
    //    ExamCount	檢查室		        Int
    //    ToothCount	牙科診間		    Int
    //    LongPXCount	慢性處方領藥人數	Int
    //    ScheduleBedCount	排到床人數	    Int
    //    Memo		                        String[30]:	$0測試正負數，$1測試簡短，$2測試長，$3測試hospitalID不合格，$?測試allAmt正負值
    public String RegCount;
    /**
     * The table lists these counts as Int, but they are stored as Strings. Parse them before
     * comparing or summing.
     */
    public String ExamCount;
    public String ToothCount;
    public String LongPXCount;
    public String ScheduleBedCount;
    public String Memo;
}
