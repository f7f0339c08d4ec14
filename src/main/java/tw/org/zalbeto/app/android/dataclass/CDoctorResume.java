package tw.org.zalbeto.app.android.dataclass;

public class CDoctorResume {
    //    DoctorCName	醫師中文姓名		    String[20]:
    //    DoctorEName	醫師英文姓名		    String[30]:
    //    DoctorPhotoUrl	醫師圖片url		String[60]:	http
    //    Sex	醫師性別			                    	String[10]: 01老師、02學生、03博士後研究員、04醫師、05專任教授、06兼任主治醫師
    //    Vocation	醫師職稱			                    String[10]
    //    MainStudy	專業科別			                    String[10]:
    //    Resume	資歷			                    String[50]:
    //    Contact	學歷	
    public String doctorPhotoUrl;
    /**
     * Only the photo URL, resume, contact and isSuccess are kept. Names, sex, vocation and main
     * study have no field.
     */
    public String isSuccess;
    public String resume;
    public String contact;
}
