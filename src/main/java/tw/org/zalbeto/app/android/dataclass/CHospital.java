package tw.org.zalbeto.app.android.dataclass;

public class CHospital {
/*    <?xml version="1.0" encoding="utf-8"?>
    <string xmlns="http://tempuri.org/">
        <NewDataSet xmlns="http://tempuri.org/mobileregistration.xsd">
            <Table>
            <FunctionCode>IsSuccess</FunctionCode>
            <CodeValue>Y</CodeValue>
            <CodeWord>成功</CodeWord>
            <ServiceFee>0</ServiceFee>
            </Table>
        </NewDataSet>
    </string
*/
    public String serviceFee="0";               //  服務費
    /**
     * serviceFee defaults to "0", matching the sample's ServiceFee, and stays "0" when never set.
     */
    public String isSuccess;
    public String errorMessage;
}
