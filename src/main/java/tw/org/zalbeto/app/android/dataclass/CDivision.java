package tw.org.zalbeto.app.android.dataclass;

/*
<NewDataSet xmlns="http://tempuri.org/Medclinic.xsd">
	<Table>
	<divID>N</divID>
	<divCName>內科類</divCName>
	<divEName>Dv</divEName>
  </Table>
  <Table>
	<divID>S</divID>
	<divCName>外科類</divCName>
	<divEName>Dv</divEName>
  </Table>
  <Table>
	<divID>G</divID>
	<divCName>婦科類</divCName>
	<divEName>Dv</divEName>
  </Table>
  <Table>
	<divID>P</divID>
	<divCName>兒科類</divCName>
	<divEName>Dv</divEName>
  </Table>
  <Table>
	<divID>E</divID>
	<divCName>眼科類</divCName>
	<divEName>Dv</divEName>
  </Table>
  <Table>
	<divID>D</divID>
	<divCName>牙科類</divCName>
	<divEName>Dv</divEName>
  </Table>
  <Table>
	<divID>Q</divID>
	<divCName>五官科類</divCName>
	<divEName>Dv</divEName>
  </Table>
  <Table>
	<divID>O</divID>
	<divCName>特別門診</divCName>
	<divEName>Dv</divEName>
  </Table>
  <Table>
	<divID>H</divID>
	<divCName>健康促進門診</divCName>
	<divEName>Dv</divEName>
  </Table>
</NewDataSet>
 */

public class CDivision {
    /**
     * divID is the one-letter code in the sample, such as N or S. divEName repeats one value
     * across all rows, so only divID tells rows apart.
     */
    public String divID;        //  門診號碼 ex: N
    public String divCName;     //  門診名稱 ex: 內科類
    public String divEName;     //  門診英文名稱

}
