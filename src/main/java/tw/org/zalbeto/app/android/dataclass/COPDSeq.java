package tw.org.zalbeto.app.android.dataclass;

/**
 * DeptCode, DeptNameCHT and DeptNameEN come from CDeptInfo, so only the extra result fields are
 * declared here. The table's RealDeptCode and OPDSeq have no field.
 */
public class COPDSeq extends CDeptInfo {
//-- Result -------
//    掛號科別	DeptCode	Y(看診科別與通知代碼一組)	String[8]：新生兒科:4009；看診科別:4099
//    通知科別	DeptNameEN	Y	String[20:	新生兒科:Neonatology；看診科別:Department
//    科別	DeptNameCHT	Y	String[20]: 新生兒科:新生兒科(Neon)；看診科別:看診科別(xx)
//    未顯示科別	RealDeptCode	N	String[8]：新生兒科:4009；看診科別:4099
//    未顯示科別英文	RealDeptNameEN	N	String[20]: 新生兒科:Neonatology；看診科別:Department
//    未顯示科別中文	RealDeptNameCHT	N	String[20]: 新生兒科:新生兒科(Neon)；看診科別:看診科別(xx)
//    看診時刻
//    NoonType	N	String[2]: n0 上午，n1 下午，n2 晚上
//    看診順序	OPDSeq	N(通知科別專用)	String[2]: 1~ N
//    掛號科別順序	PatientOPDNumber	N(掛號科別專用)	String[2]: 1~ N
//    主治醫師/代診	Doctor	Y	String[20]: 主治醫師(代診醫師英文名字):主治醫師\n(Doctor Name): 將主治醫師與代診醫師併在一起呈現，若無主治醫師則顯示(代)後面加代診醫師資訊；顯示方式為：主治醫師\n(代診醫師英文名字)，主治醫師字型大小為32，\n後面之(代診醫師英文名字)字型大小為20，外加()
//    看診醫師代碼	DoctorID	Y	String[8]
//    當前看診號	CurrentSeq	N	String[3]: 當前看診號碼
//    掛號科別排班順序	OrderFlag	N	String[3]: 依本院邏輯而定
//    棟區域代碼	TakePlaceDoctorID	Y	String[30]: 依本院邏輯而定
//    棟區域	TakePlaceDoctor	Y	String[30]: 依本院邏輯而定
public  String RealDeptNameEN;      //	String[20]: 新生兒科:Neonatology；看診科別:Department
public  String RealDeptNameCHT;     //	String[20]: 新生兒科:新生兒科(Neon)；看診科別:看診科別(xx)
public  String NoonType;            //	String[2]: n0 上午，n1 下午，n2 晚上
public  String PatientOPDNumber;    //	String[2]: 1~ N
/**
 * Attending and substitute doctor arrive joined in one String with a line break, so split it
 * before showing the two parts separately.
 */
public  String Doctor;              //	String[20]: 主治醫師(代診醫師英文名字):主治醫師\n(Doctor Name): 將主治醫師與代診醫師併在一起呈現，若無主治醫師則顯示(代)後面加代診醫師資訊；顯示方式為：主治醫師\n(代診醫師英文名字)，主治醫師字型大小為32，\n後面之(代診醫師英文名字)字型大小為20，外加()
public  String DoctorID;            //	String[8]
public  String CurrentSeq;          //	String[3]: 當前看診號碼
/**
 * Lowercase orderFlag holds the table's OrderFlag.
 */
public  String orderFlag;           //	String[3]: 依本院邏輯而定
public  String TakePlaceDoctorID;   //	String[30]: 依本院邏輯而定
public  String TakePlaceDoctor;     //	String[30]: 依本院邏輯而定
}
