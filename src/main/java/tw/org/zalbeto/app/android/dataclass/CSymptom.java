package tw.org.zalbeto.app.android.dataclass;

/*
<?xml version="1.0" encoding="utf-8"?>
<string xmlns="http://tempuri.org/">
	<NewDataSet xmlns="http://tempuri.org/symptom.xsd">
		<Table>
			<divID>N</divID>
			<divCName>內科類</divCName>
			<divEName>General Internal Medicine</divEName>
			<symptoms>反覆高燒、咳嗽、全身倦怠、肌肉酸痛、疫苗注射、傷風感冒、心悸、心悸/心跳太快、心悸/心跳無力或心跳停止、急性腹瀉、心跳異常、噁心/吐、發燒、流鼻水、寒顫/發抖、腸胃炎、腸胃道功能障礙、喉嚨痛、鼻塞、慢性咳嗽、口角糜爛潰瘍、頭部疼痛、頭昏/暈眩、頭痛、嘔吐</symptoms>
		</Table>
		<Table>
			<divID>S</divID>
			<divCName>外科類</divCName>
			<divEName>General &amp; Colorectal Surgery</divEName>
			<symptoms>胃氣脹、腸阻塞、便血、痔瘡、腹瀉、腹脹、腹痛、噁心/吐、盲腸炎、惡性腫瘤檢查、排便習慣改變、便秘、直腸隆起物、肛門外疣、肛門疼痛、嘔吐、胃痛、下腹疼痛</symptoms>
		</Table>
		<Table>
			<divID>G</divID>
			<divCName>婦科類</divCName>
			<divEName>Obstetrics &amp; Gynecology</divEName>
			<symptoms>突破性出血（出血點）、產後身體檢查、經期疼痛或出血量異常、外陰部疼痛、絕經後出血、月經量過多或過少、小腹脹滿疼痛、產前檢查、抹片檢查及其它婦科檢查、分泌物排出且伴隨異味、陰道不規則出血、無陰道出血、結婚與生育諮詢、骨盆腔疼痛及鬱積、懷孕、懷孕合併問題、懷孕早期出血、防癌檢查（30歲以下）、避孕、不孕症</symptoms>
		</Table>
		<Table>
			<divID>P</divID>
			<divCName>兒科類</divCName>
			<divEName>Pediatrics</divEName>
			<symptoms>先天異常個案追蹤、兒童心理、家長對於孩童疾病不明瞭者、咳嗽/咳痰、疫苗注射、喉嚨痛、腹瀉、反覆高燒、發燒/寒顫、腸胃炎、無食慾/不喜歡吃飯/不太吃飯/愛吃消化不良食物、慢性症狀/疾病、咽喉悶悶不舒服、鼻塞、發作性/週期性咳嗽、頭痛/兒童、噁心/嘔吐</symptoms>
		</Table>
	</NewDataSet>
</string>
 */

public class CSymptom {
    /**
     * Same div fields as CDivision, plus the symptom list.
     */
    public String divID;            //  門診號碼 ex: N
    public String divCName;         //  門診名稱 ex: 內科類
    public String divEName;         //  門診英文名稱
    /**
     * One String listing every symptom, separated by the ideographic comma "、" as in the sample.
     * Split on it to get single items. The XML parser turns the sample's &amp; into &.
     */
    public String symptoms;         //  內科類的症狀項目
}
