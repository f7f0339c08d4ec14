/*
 * A display label with type and item strings for one static data entry.
 */
package tw.org.zalbeto.app.android.dataclass;

public class CStaticDataItem {
    public String display;      //  日期要顯示名稱
    public String type;
    public  String item;
}
