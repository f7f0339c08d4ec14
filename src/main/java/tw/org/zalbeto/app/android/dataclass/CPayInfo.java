/*
 * Serializable payment entry for one patient and visit, held as strings. lockYN starts at "N" and
 * isCheck starts at true until they are changed.
 */
package tw.org.zalbeto.app.android.dataclass;

import java.io.Serializable;

public class CPayInfo implements Serializable {
    public String chartNo;              //  病歷號
    public String patientName;          //  病患姓名
    public String idNum;                //  身分證號碼
    public String payAmt;               //  繳費金額
    public String lockYN = "N";         //  是否鎖定(Y/N)
    public String birthday;
    public boolean isCheck = true;

    public String opdDate;              //  看診日期
    public String opdTimeName;          //  看診時段
    public String deptName;             //  科別名稱
    public String doctorName;           //  醫師姓名
    public String clinicNo;             //  診號
}
