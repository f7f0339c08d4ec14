/*
 * Progress query result: a place string plus an array of CProgressInfo entries, one per status.
 */
package tw.org.zalbeto.app.android.dataclass;

public class CQueryProgress {
    //    <IsSuccess>執行結果</IsSuccess>
    //    <ErrorMessage>錯誤訊息</ErrorMessage>
    public String Place;            //  	String	行動診看診科別
    public CProgressInfo[] queryInfo;
}
