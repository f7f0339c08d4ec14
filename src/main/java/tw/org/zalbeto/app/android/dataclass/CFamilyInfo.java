package tw.org.zalbeto.app.android.dataclass;

import java.io.Serializable;

public class CFamilyInfo implements Serializable {
    /**
     * Fixed serial id. Changing it stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 5036769936234701473L;
    //	姓名
//	檔名	    參數	    必要	型別	    格式
//	name	    姓名		                    String[20]:
    public String name;                 //  姓名

//	生日
//	檔名	    參數	    必要	型別	    格式
//	birthday	生日		                    String[8]: YYYYMMDD
    public String birthday;             //  生日 YYYYMMDD

//	身份證字號
//	檔名	    參數		    必要	型別	    格式
//	idNumber	身份證字號		            String[10]:
    public String idNumber;             //  身份證字號

//	Id類別
//	檔名	類別		            必要	型別	    格式
//	idType	Id類別			                String[2]: 傳：用身分證字號，真：用其他類別
    public String idType;               //  Id類別

//	電話號碼
//	檔名	        參數		    必要	型別	    格式
//	phoneNumber	    電話號碼			        String[20]:
    public String phoneNumber;          //  電話號碼

//	授權碼
//	檔名	        參數		    必要	型別	    格式
//	authCode	    授權碼			            String[10]:		yyyyMMddHHmmss產生
    public String authCode;             //  授權碼

//	是否已授權
//	檔名	        參數		    必要	型別	    格式
//	isAuth	        是否已授權		            String[1]: Y：是，N：否
    public String isAuth = "N";             //  是否已授權

//	智能卡設備序號
//	檔名	        參數		    必要	型別	    格式
//	eqptSerialNo	智能卡設備序號		            String[20]: Y2化後的request.Device
    public String eqptSerialNo;         //  智能卡設備序號

//	銀行帳號
//	檔名	        參數		    必要	型別	    格式
//	bankAccount	    銀行帳號			        String[14]:
    public String bankAccount;          //  銀行帳號

//	銀行代碼
//	檔名	        參數		    必要	型別	    格式
//	bankNo	        銀行代碼		    N	String[3]:
    public String bankNo;               //  銀行代碼

//	銀行名稱
//	檔名	        參數		    必要	型別	    格式
//	bankName	    銀行名稱		    Y	String[20]:
    public String bankName;             //  銀行名稱

//	照片
//	檔名	        參數		    必要	型別	    格式
//	photo			照片		        N	Base64	String[1024]: JPEG BASE64編碼的照片
    public String photo;                //  照片

    /**
     * Not described in the tables above; set independently of the other fields.
     */
    public String memberID;             //  會員ID

}
