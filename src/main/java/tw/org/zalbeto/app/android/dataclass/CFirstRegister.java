/*
 * Registration reply held as strings: isSuccess, the returned registration identifiers and patient
 * name, and on failure a status type, message and the already-registered doctor's ID and name.
 */
package tw.org.zalbeto.app.android.dataclass;

public class CFirstRegister {
    public String isSuccess;            //  執行結果(Y/N)
    public String OtherData;
    public String PatientName;
    public String ReplyNo;
    public String ChartNo;
    public String IDNo;
    public String StatusType;       //  失敗時顯示：F：已經掛號 SP：特定科別掛號時相關錯誤訊息
    public String StatusMessage;    //  失敗時顯示該錯誤訊息
    public String DoctorID;         //  失敗時顯示：當前已掛號醫師ID
    public String DoctorName;       //  失敗時顯示：當前已掛號醫師中文姓名
    public String SpecialFlag;      //  失敗時顯示：SP錯誤訊息（若有)
    public String regCode;          //  掛號號碼
    public String regNumber;        //  掛號NO.
    public String errorMessage;
}
