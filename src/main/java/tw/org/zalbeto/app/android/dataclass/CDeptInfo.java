package tw.org.zalbeto.app.android.dataclass;

/*
    <NewDataSet xmlns="http://tempuri.org/Medclinic.xsd">
        <Table>
            <DeptCode>1001</DeptCode>
            <DeptNameCHT>精神科</DeptNameCHT>
            <DeptNameEN>Department of Psychiatry</DeptNameEN>
        </Table>
    </NewDataSet>
 */

public class CDeptInfo {
    /**
     * Base class of COPDSeq, which inherits these three fields.
     */
    public String DeptCode;
    public String DeptNameCHT;
    public String DeptNameEN;
}
