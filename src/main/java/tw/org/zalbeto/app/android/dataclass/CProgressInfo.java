package tw.org.zalbeto.app.android.dataclass;

public class CProgressInfo {
    public String Type;             //  	String	ENDW:等候檢查、ARRI:檢查處、DOCW:已收檢、DOC:檢驗處、ENDS:檢查科別
    public String CurrentNo;        //	String	目前叫號號碼
    public String WaitingCount;     //	String	等待人數、進行中
    /**
     * Colour arrives as a "#RRGGBB" String and must be parsed before use.
     */
    public String Color;            //	String	#FF3200的RGB字串
}
