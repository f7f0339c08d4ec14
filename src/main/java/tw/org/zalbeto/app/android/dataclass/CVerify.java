package tw.org.zalbeto.app.android.dataclass;

public class CVerify{
    /**
     * isSuccess is "Y" or "N". The struct above includes an error code only for a failed
     * verification.
     */
    public String isSuccess;
    //	驗證成功
    //	Typedef struct
    //	{
    //		【 Result】
    //		Public string isSuccess;	//執行結果(Y/N)
    //	}Verify_Success;
    //
    //	驗證失敗
    //	Typedef struct
    //	{
    //		【Result】
    //		Public string isSuccess;	//執行結果(Y/N)
    //		public string errCode ;	//失敗代碼
    //	}Verify_Error;
    public String errorMessage;

}
