/*
 * One exam item's code, name and body part, held by CPatientExam.ExamItem.
 */
package tw.org.zalbeto.app.android.dataclass;

public class CPatientExamItemClass {
    public String ExamCode;     //  檢查項目代碼
    public String ExamName;     //  檢查項目名稱
    public String ExamPart;     //  檢查項目部位
}
