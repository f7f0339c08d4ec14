/*
 * One receipt account line as strings: category name, self-pay amount, insurance amount;
 * CReceipt.account holds an array.
 */
package tw.org.zalbeto.app.android.dataclass;

import java.io.Serializable;

public class CAccount implements Serializable {
    public String Category;          //  科目名稱
    public String PatientOwnAmt;     //  自費報價
    public String NHIInsuranceAmt;   //  健保報價
}
