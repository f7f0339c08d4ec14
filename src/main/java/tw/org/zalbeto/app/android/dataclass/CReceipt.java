package tw.org.zalbeto.app.android.dataclass;

public class CReceipt {

    public String receiptNo;            //  收據號碼
    public String receiptCode;          //  收據號碼檢查碼
    /**
     * transTime uses year/month/day hour:minute:second.
     */
    public String transNo;              //  交易序號
    public String chartNo;              //  病歷號
    public String patientName;          //  病患姓名
    public String sex;                  //  性別
    public String patientClass;         //  病患身分
    public String receiptDate;          //  收據日期
    public String idNum;                //  身分證號碼
    public String payAmt;               //  繳費金額
    public String opdDate;              //  看診日期
    public String opdTimeName;          //  看診時段
    public String deptName;             //  科別名稱
    public String doctorName;           //  醫師姓名
    public String clinicNo;             //  診號
    public String insuranceInfo;        //  保險資訊
    public String transTime;            //	String	交易時間。年月日時分秒。西元年/月/日 時:分:秒	2000/01/01 12:00:00
    public String receiptTime;          //  人工開單時間

    /**
     * Holds CAccount entries and stays null until assigned.
     */
    public CAccount[] account;          //  收據帳目
    /**
     * idNum and idNum_hidden are separate fields, and both travel with the receipt.
     */
    public String idNum_hidden;         //  身份證加密
    public String birthday;
}
