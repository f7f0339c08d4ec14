package tw.org.zalbeto.app.android.dataclass;

/*	typedef struct _SRegisterData
	{
		public string USERNAME, PASSWORD, IDTYPE, IDNAMBER, BIRTHDAY;
		public int HospitalID;

		public string OPDTIMEID, DATE, DEPTCODE, DEPTNAME, DOCTOR, DOCTORID;
		public string DEPTCODE_QRY, patNumber, isFirst;
	}SRegisterData;
*/
public class CRegRec {
    //		<USERNAME>bbbbbbbbb</USERNAME>
//		<PASSWORD>cccccccc</PASSWORD>
//		<IDTYPE>2</IDTYPE>
//		<IDNAMBER>ssssssssss</IDNAMBER>
//		<BIRTHDAY>19700405</BIRTHDAY>
//		<HospitalID>30</HospitalID>
//		<OPDTIMEID>0</OPDTIMEID>
//		<DATE>20150217</DATE>
//		<DEPTCODE>1700</DEPTCODE>
//		<DEPTNAME>牙科</DEPTNAME>
//		<DOCTOR>dddd</DOCTOR>
//		<DOCTORID>UUUU</DOCTORID>
//		<DEPTCODE_QRY>1700</DEPTCODE_QRY>
//		<patNumber>350</patNumber>
//		<isFirst>1</isFirst>
    public String USERNAME;
    /**
     * Field names copy the XML tags above letter for letter, IDNAMBER included.
     */
    public String PASSWORD;
    public String IDTYPE;
    public String IDNAMBER;
    public String BIRTHDAY;
    /**
     * A String here, though the struct declares HospitalID as int. The sample shows values such as
     * 30.
     */
    public String HospitalID;

    public String OPDTIMEID;
    public String DATE;
    public String DEPTCODE;
    public String DEPTNAME;
    public String DOCTOR;
    public String DOCTORID;
    public String DEPTCODE_QRY;
    public String patNumber;
    public String isFirst;
}
