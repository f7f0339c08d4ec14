package tw.org.zalbeto.app.android.dataclass;

public class CParking {
    //    由系統商代入入場時間與入場儲存格名稱
    //    由我們後台回傳停費之URL
    public String UIMessage;//String Response.UIMessage 使用系統商輸入的UIMessage
    public String Url;//String Response.Url 使用系統商的Url
    public String Name;//String Response.Products.Name 一樣帶回Name，這邊與購買商品無關

    // typedef struct _ParkingBackUrl
    // {
    //     string ErrorMessage, Status, UIMessage, Url, Name;
    //     int Count;
    // }ParkingBackUrl;

    public String ErrorMessage;//String Response.ErrorMessage 後台非預期錯誤訊息 如欄位型別格式有錯
    /**
     * Status is text, so success means it equals "0".
     */
    public String Status;//String Response.Status 若為 0 表示成功呼叫；非0則為失敗
    /**
     * A String here, although the struct above declares Count as int. Parse it before any
     * arithmetic.
     */
    public String Count;
}
