package tw.org.zalbeto.app.android.dataclass;

/**
 * None of these four fields appears in the sample Table above.
 */
public class CDoctorInfo {
/*    <Table>
        <FunctionCode>IsSuccess</FunctionCode>
        <CodeValue>N</CodeValue>
        <CodeWord>失敗</CodeWord>
        <div>N</div>
        <Sex>男</Sex>
        <Vocation>醫師</Vocation>
        <DoctorType>NewMan</DoctorType>
        <MainStudy>健康醫學</MainStudy>
        <Gender></Gender>
        <ISelect></ISelect>
    </Table>*/
    public String doctorID;        //  醫師ID
    public String doctorCName;     //  醫師中文姓名
    public String doctorEName;     //  醫師英文姓名
    public String doctorPhotoUrl;  //  醫師圖片URL
}
