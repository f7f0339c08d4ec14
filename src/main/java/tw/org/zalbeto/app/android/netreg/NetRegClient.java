/*
 * Wraps the hospital's remote services in one class: ksoap2 SOAP calls for registration,
 * schedules, doctors, departments, queues and patient records; GET requests answered with JSON for
 * pick-up booking, medicine, visit and lookup data; and JSON POSTs to the bank payment service
 * over one shared HttpClient. serviceUrl rewrites every endpoint address, so the netreg.service
 * property can redirect all traffic. Each public instance method clears errorCode and
 * errorMessage, then on failure returns an empty array, an unfilled object or false and records
 * the cause there. Overlapping calls on one instance therefore overwrite each other's report. The
 * static SOAP methods and the single-object bank calls report through the returned object instead.
 */
package tw.org.zalbeto.app.android.netreg;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import util.NameValuePair;

import tw.org.zalbeto.app.android.dataclass.CAccount;
import tw.org.zalbeto.app.android.dataclass.CAuth;
import tw.org.zalbeto.app.android.dataclass.CBank;
import tw.org.zalbeto.app.android.dataclass.CCancelReg;
import tw.org.zalbeto.app.android.dataclass.CCurrentOpdInfo;
import tw.org.zalbeto.app.android.dataclass.CDeptInfo;
import tw.org.zalbeto.app.android.dataclass.CDivision;
import tw.org.zalbeto.app.android.dataclass.CDoctorInfo;
import tw.org.zalbeto.app.android.dataclass.CDoctorResume;
import tw.org.zalbeto.app.android.dataclass.CDrugList;
import tw.org.zalbeto.app.android.dataclass.CFirstRegister;
import tw.org.zalbeto.app.android.dataclass.CGetAppStaticInfo;
import tw.org.zalbeto.app.android.dataclass.CLongPX;
import tw.org.zalbeto.app.android.dataclass.CODPDate;
import tw.org.zalbeto.app.android.dataclass.COPDSeq;
import tw.org.zalbeto.app.android.dataclass.CParking;
import tw.org.zalbeto.app.android.dataclass.CPatientAggregate;
import tw.org.zalbeto.app.android.dataclass.CPatientExam;
import tw.org.zalbeto.app.android.dataclass.CPatientIsFirst;
import tw.org.zalbeto.app.android.dataclass.CPayInfo;
import tw.org.zalbeto.app.android.dataclass.CPayResult;
import tw.org.zalbeto.app.android.dataclass.CProgressInfo;
import tw.org.zalbeto.app.android.dataclass.CQueryProgress;
import tw.org.zalbeto.app.android.dataclass.CReadAvailableData;
import tw.org.zalbeto.app.android.dataclass.CReceipt;
import tw.org.zalbeto.app.android.dataclass.CRegisterion;
import tw.org.zalbeto.app.android.dataclass.CSchedule;
import tw.org.zalbeto.app.android.dataclass.CSymptom;
import tw.org.zalbeto.app.android.dataclass.CVerify;
import tw.org.zalbeto.app.android.dataclass.City;
import tw.org.zalbeto.app.android.dataclass.GetArrCountryListData;

public class NetRegClient {
    /**
     * Literal treated throughout as an empty SOAP value. repeatRegister and getPatientIsFirst
     * strip it from patient names through this constant. Other parsers compare against or replace
     * the same text written inline, so a change here does not reach them.
     */
    private static String NULL_MARKER = "anyType{}";

    /**
     * Report of the latest instance call, shared by every instance method. It is cleared at the
     * start of each call and then set to codes such as Err02 (transport or parse failure), Err03
     * (timeout), ErrUser (mostly no data or a refusal from the server), Err06 (bank service said
     * no) or Err08 (an empty or missing result wrapper). Callers must read both fields before
     * making the next call.
     */
    public String errorCode = "";
    public String errorMessage = "";

    /**
     * Resolved once, when the instance is constructed. The netreg.service property must therefore
     * already be set at that point for the bank calls to follow it. The SOAP and GET calls resolve
     * their addresses again on every call.
     */
    private String bankBaseUrl = serviceUrl("https://iap.hospital.example/Web/WebApp/MobileAppServicePublic/FuncIndex/BankPay.svc");

    /**
     * The service setting: the JVM property netreg.service names an origin (scheme://host:port)
     * that replaces the hospital's hosts in every service URL. Unset, the given URL stands.
     */
    public static String serviceUrl(String url) {
        String origin = System.getProperty("netreg.service");
        if (origin == null || origin.isEmpty()) {
            return url;
        }
        return url.replace("https://iap.hospital.example", origin).replace("https://api.service.example", origin);
    }

    /**
     * Joins the pairs in list order as name=value separated by &, URL-encoding each name and each
     * value as UTF-8, so a space becomes + and a literal & becomes %26. Example: pairs (a, x y)
     * and (b, 1&2) give a=x+y&b=1%262. An empty list gives an empty string, which leaves a bare ?
     * on the URL. Names and values are cast to String, so they must be non-null strings.
     */
    private String buildQueryString(List<NameValuePair> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode((String) pair.name, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String) pair.value, "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Drains the stream through a 1 KB buffer into memory and decodes all the bytes at once with
     * the platform default charset. Because decoding happens only at the end, a multi-byte
     * character split across two buffer reads still decodes whole.
     */
    private static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] tempBuffer=new byte[1024];
        int length = -1;

        while((length=is.read(tempBuffer))!=-1){
            bo.write(tempBuffer,0,length);
        }

        // The stream is closed here, so the caller must not read from it again.
        is.close();

        String result = bo.toString();

        bo.close();

        return result;
    }

    //失敗時回傳空字串,錯誤內容存於 errorMessage
    private String httpGet(String strUrl, List<NameValuePair> params) {
        // Performs one GET and returns the body only for HTTP 200. A non-200 status returns the
        // empty string without touching errorMessage. A malformed URL, a timeout or another I/O
        // failure also returns the empty string, with the exception text recorded. Every JSON
        // caller trims and parses this result, so a failed request shows up there as a body that
        // cannot be parsed.
        InputStream is = null;
        URL url = null;
        String tmp = "";
        try {
            // serviceUrl is applied before the query string is attached, so the host swap can only
            // touch the address prefix and never a query value.
            url = new URL(serviceUrl(strUrl) + "?" + buildQueryString(params));
            // Only the base address is logged. The query carries identity values and the authKey,
            // and these do not reach the log.
            Log.i("EE", "url = " + strUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            errorMessage = e.toString();
            return tmp;
        }

        // openConnection does not contact the server yet. getResponseCode below sends the request
        // and waits for the reply, so the 20 s connect and 30 s read limits set here apply to that
        // step.
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(30000);//30 sec
            conn.setConnectTimeout(20000);
            int response = conn.getResponseCode();
            // Only an exact 200 is read. Redirect or error statuses are logged with their code and
            // yield the empty string.
            if (response == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                tmp = readStream(is);
            } else {
                Log.i("Error Tag", "Error" + response);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorMessage = e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.toString();
        } finally {
            // Runs on every path, including non-200 statuses and exceptions. is stays null unless
            // the 200 branch opened the stream, and closeQuietly skips nulls.
            closeQuietly(is, null);
        }
        return tmp;
    }

    /**
     * Closes whichever of the two streams is non-null, printing rather than rethrowing a close
     * failure. It can therefore sit in finally blocks without replacing the method's own result or
     * exception.
     */
    private static void closeQuietly(InputStream input, OutputStream output) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one CGetAppStaticInfo per array element and descends into each element's SubCategory
     * array with this same method, so the result mirrors the JSON tree. ContentTitle and the cast
     * to JSONObject are required. URL and SubCategory are optional per element: when either is
     * missing, that field stays unset and the element is still stored.
     */
    private CGetAppStaticInfo[] parseStaticInfos(JSONArray JSONAry) {
        CGetAppStaticInfo[] infos = new CGetAppStaticInfo[0];
        try {
            infos = new CGetAppStaticInfo[JSONAry.length()];
            for (int i = 0; i < JSONAry.length(); i++) {
                CGetAppStaticInfo info = new CGetAppStaticInfo();
                JSONObject jInfo = (JSONObject) JSONAry.get(i);
                info.ContentTitle = jInfo.getString("ContentTitle");
                try {
                    info.URL = jInfo.getString("URL");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The nested array is handled by a recursive call. A child that fails inside
                    // it truncates only that child's own list, and the parent element is still
                    // stored.
                    JSONArray jSubCategory = jInfo.getJSONArray("SubCategory");
                    info.SubCategory = new CGetAppStaticInfo[jSubCategory.length()];
                    info.SubCategory = parseStaticInfos(jSubCategory);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                infos[i] = info;
            }
        } catch (Exception e) {
            // A failure in the loop stops it here. The array keeps its full length with null slots
            // from the failing element onward, and the caller receives that array rather than an
            // exception.
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * Builds an HTTP/1.1 client with UTF-8 as its content charset, plain sockets on port 80 and
     * the default SSL factory on port 443. ThreadSafeClientConnManager lets one client serve
     * several threads. The bank calls share one client built by this method.
     */
    public static HttpClient createHttpClient()
    {
        HttpClient client = null;
        try
        {
            //使用系統預設的憑證與主機名稱驗證
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", sf, 443));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

            client = new DefaultHttpClient(conMgr, params);
        }
        catch (Exception e)
        {
            // Any failure while building the custom scheme registry falls back to a client with
            // default settings, so the method returns a client instead of throwing.
            client = new DefaultHttpClient();
        }

        return client;
    }

    /**
     * Created lazily by bankHttpClient and then reused by every instance for the life of the
     * process, so all bank calls share its connection pool.
     */
    private static HttpClient bankClient;

    /**
     * synchronized so that two threads making their first bank call at the same moment still end
     * up with a single client. Later calls just return the stored one.
     */
    private static synchronized HttpClient bankHttpClient() {
        if (bankClient == null) {
            bankClient = createHttpClient();
        }
        return bankClient;
    }

    /**
     * Cancels one registration through the NetRegCancelRepeat SOAP operation and reports only
     * through the returned CCancelReg. Success means StatusType 0 or Done; any other status gives
     * isSuccess N with the server's StatusMessage. A timeout gives N with a constant message, and
     * any other failure gives N with the exception text. The chart number, ID, name, other data
     * and reply number are copied whenever the response parses, whatever the cancel outcome.
     */
    public static CCancelReg cancelRegistration(String hospital, String homePlace, String patientID, String regDate, String noonType, String deptCode, String userIDType, String userIDValue)
    {
        String methodName = "NetRegCancelRepeatSoapWithPost";
        String httpSoapAction = "http://tempuri.org/INetRegSoapPost/NetRegCancelRepeatSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetRegSoap";

        CCancelReg cancelReg = new CCancelReg();
        // Each SOAP request is built under the tempuri.org namespace with the operation name. The
        // SOAPAction passed to call repeats the service interface and the operation, and both must
        // match what the server publishes.
        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // The dotNet flag makes ksoap2 encode the envelope in the form .NET services expect. Every
        // SOAP call in this class sets it.
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("birthday", patientID);
        request.addProperty("displayFlag", "C");
        request.addProperty("regDate", regDate);
        request.addProperty("noonNo", noonType);
        request.addProperty("deptCode", deptCode);
        request.addProperty("userIDType", userIDType);
        request.addProperty("userIDValue", userIDValue);
        // The auth key is fetched from Md5Util.getAuthKey() while the request is built, as in most
        // SOAP calls here. The location list calls send none.
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);

        // No timeout argument is passed, so the transport's default applies. firstRegister is the
        // only call that passes one.
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try
        {
            // call sends the envelope and stores the reply in it. A timeout surfaces as
            // SocketTimeoutException. Anything else, including a SOAP fault, surfaces as another
            // exception handled by the generic catch.
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();

            // All result data sits in the ReturnT child of the response. A response whose ReturnT
            // cannot be read as an object throws and is reported through the generic catch.
            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            // Success is exactly the text 0 or Done. Anything else, including an empty value,
            // counts as a failed cancel.
            if (!(returnT.getProperty("StatusType").toString().equals("0") ||
                    returnT.getProperty("StatusType").toString().equals("Done"))) //取消失敗
            {
                cancelReg.isSuccess = "N";
                cancelReg.errorMessage = returnT.getProperty("StatusMessage").toString();
            }
            else //取消成功
            {
                cancelReg.isSuccess = "Y";
                cancelReg.errorMessage = "";
            }

            // These reads run on both outcomes. If reading any of the five properties throws, the
            // generic catch sets isSuccess to N with the exception text, even when the status test
            // above had passed.
            cancelReg.ChartNo = returnT.getProperty("ChartNo").toString();
            cancelReg.IDNo = returnT.getProperty("IDNo").toString();
            cancelReg.OtherData = returnT.getProperty("OtherData").toString();
            cancelReg.PatientName = returnT.getProperty("PatientName").toString();
            cancelReg.ReplyNo = returnT.getProperty("ReplyNo").toString();
        }
        catch (SocketTimeoutException e)
        {
            // Only a transport timeout gets the constant timeout text. Unlike the other failures,
            // it is not printed.
            cancelReg.isSuccess = "N";
            cancelReg.errorMessage = "連線逾時";
        }
        catch(Exception e)
        {
            e.printStackTrace();
            cancelReg.isSuccess = "N";
            cancelReg.errorMessage = e.toString();
        }
        return cancelReg;
    }

    /**
     * Registers a first-visit patient through NetRegFirstWithArea, sending personal details
     * together with country, zone and village codes, and reports through the returned
     * CFirstRegister. The doctor, chart, message and sequence fields are filled from the response
     * before the status test, so they are present on both outcomes. isSuccess is Y only for
     * StatusType 0 or Done; otherwise it is N with StatusMessage. A timeout or other failure also
     * gives N, with a constant or System Error text.
     */
    public static CFirstRegister firstRegister(String hospital, String patientID, String patientNumberType, String homePlace, String patientName, String sex, String birthday, String tel1, String tel2, String country, String zone, String village, String address, String regDate, String deptCode, String noonType, String userIP) {
        String methodName    = "NetRegFirstWithAreaSoapWithPostV2";
        String httpSoapAction  = "http://tempuri.org/INetRegSoapPost/NetRegFirstWithAreaSoapWithPostV2";
        String urlString   = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetRegSoap";

        CFirstRegister firstReg = new CFirstRegister();
        SoapObject request = new SoapObject("http://tempuri.org/", methodName);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("displayFlag", "C");
        // A homePlace of Y maps to OPDDisplayFlag 1, and any other value maps to 0. This runs
        // before the try block, so a null homePlace throws out of the method instead of being
        // reported in the result.
        if (homePlace.equals("Y"))
            request.addProperty("OPDDisplayFlag", "1");
        else
            request.addProperty("OPDDisplayFlag", "0");

        request.addProperty("regDate", regDate);
        request.addProperty("noonNo", noonType);
        request.addProperty("deptCode", deptCode);
        request.addProperty("patientName", patientName);
        request.addProperty("sex", sex);
        request.addProperty("birthday", birthday);
        request.addProperty("tel1", tel1);
        request.addProperty("tel2", tel2);
        request.addProperty("address", address);
        // otherData and specialFlag are always sent as empty strings, so the elements are present
        // but blank.
        request.addProperty("otherData", "");

        request.addProperty("specialFlag", "");
        request.addProperty("userIDType", patientNumberType);
        request.addProperty("userIDValue", patientID);

        request.addProperty("country", country);
        request.addProperty("zone", zone);
        request.addProperty("village", village);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        // The only explicit transport timeout in the class, 15000 ms. The other SOAP calls rely on
        // the transport's default.
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString), 15000);

        try {
            ht.call(httpSoapAction, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();
            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            firstReg.DoctorID = returnT.getProperty("DoctorID").toString();
            firstReg.ChartNo = returnT.getProperty("ChartNo").toString();
            firstReg.DoctorName = returnT.getProperty("DoctorName").toString();
            firstReg.errorMessage = returnT.getProperty("StatusMessage").toString();
            firstReg.regNumber = returnT.getProperty("OPDSeqNo").toString();
            // regCode joins the caller's date, noon and department values with OPDSeqNo exactly as
            // received, so leading zeros in the sequence survive. Example: regDate D, noonType 1,
            // deptCode X and OPDSeqNo 007 give D1X007. queryRegistrations builds its code in the
            // same order but drops those zeros.
            firstReg.regCode = regDate + noonType + deptCode + firstReg.regNumber;

            // errorMessage was already taken from StatusMessage above. This block decides
            // isSuccess and clears the message when the status is 0 or Done.
            if (!(returnT.getProperty("StatusType").toString().equals("0") ||
                            returnT.getProperty("StatusType").toString().equals("Done"))) { //掛號失敗
                firstReg.isSuccess = "N";
                firstReg.errorMessage = returnT.getProperty("StatusMessage").toString();
            }
            else {   //掛號成功
                firstReg.isSuccess = "Y";
                firstReg.errorMessage = "";
            }
        }
        catch (SocketTimeoutException e) {
            firstReg.isSuccess = "N";
            firstReg.errorMessage = "連線逾時";
        }
        catch(Exception e) {
            e.printStackTrace();
            firstReg.isSuccess = "N";
            // Unexpected failures prefix the exception text with a System Error line.
            // cancelRegistration stores the bare text instead.
            firstReg.errorMessage = "System Error...\n" + e.toString();
        }
        return firstReg;
    }


    /**
     * Registers a returning patient by ID through NetRegRepeat. The request is firstRegister's
     * without the personal and area details. The response is handled the same way, except that
     * PatientName is also read. Like firstRegister, it reports only through the returned object
     * and needs a non-null homePlace, because homePlace is compared before the try block.
     */
    public static CFirstRegister repeatRegister(String hospital, String patientID, String patientNumberType, String homePlace, String regDate, String deptCode, String noonType, String userIP) {
        String methodName = "NetRegRepeatSoapWithPostV2";
        String httpSoapAction = "http://tempuri.org/INetRegSoapPost/NetRegRepeatSoapWithPostV2";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetRegSoap";

        CFirstRegister regRepeat = new CFirstRegister();
        SoapObject request = new SoapObject("http://tempuri.org/", methodName);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("displayFlag", "C");
        if (homePlace.equals("Y"))
            request.addProperty("OPDDisplayFlag", "1");
        else
            request.addProperty("OPDDisplayFlag", "0");

        request.addProperty("regDate", regDate);
        request.addProperty("noonNo", noonType);
        request.addProperty("deptCode", deptCode);

        request.addProperty("otherData", "");
        request.addProperty("specialFlag", "");
        request.addProperty("userIDType", patientNumberType);
        request.addProperty("userIDValue", patientID);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();
            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            regRepeat.DoctorID = returnT.getProperty("DoctorID").toString();
            regRepeat.ChartNo = returnT.getProperty("ChartNo").toString();
            // An empty PatientName arrives as the NULL_MARKER text, which is removed here so the
            // caller gets an empty string.
            regRepeat.PatientName = returnT.getProperty("PatientName").toString().replace(NULL_MARKER, "");
            regRepeat.DoctorName = returnT.getProperty("DoctorName").toString();
            regRepeat.errorMessage = returnT.getProperty("StatusMessage").toString();
            regRepeat.regNumber = returnT.getProperty("OPDSeqNo").toString();
            regRepeat.regCode = regDate + noonType + deptCode + regRepeat.regNumber;
            if (!(returnT.getProperty("StatusType").toString().equals("0") ||
                  returnT.getProperty("StatusType").toString().equals("Done"))) {  //掛號失敗
                regRepeat.isSuccess = "N";
                regRepeat.errorMessage = returnT.getProperty("StatusMessage").toString();
            }
            else {
                regRepeat.isSuccess = "Y";  //掛號成功
                regRepeat.errorMessage = "";
            }
        }
        catch (SocketTimeoutException e) {
            regRepeat.isSuccess = "N";
            regRepeat.errorMessage = "連線逾時";
        }
        catch(Exception e) {
            e.printStackTrace();
            regRepeat.isSuccess = "N";
            regRepeat.errorMessage = "System Error...\n" + e.toString();
        }
        return regRepeat;
    }

    /**
     * Fetches the country list from MiscSoap with no arguments and no auth key, turning each
     * ReturnT child into a City built from Code and Name. isSuccess becomes Y as soon as ReturnT
     * is present, before the children are read. If a child then fails, the catch sets N while the
     * list may already hold the earlier cities. A null ReturnT gives N with the server's Remark.
     */
    public static GetArrCountryListData getCountryList(){
        String methodName = "GetArrCountryListSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IMiscSoapPost/GetArrCountryListSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/MiscSoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));
        GetArrCountryListData gACLData = new GetArrCountryListData();
        try{
            ht.call(httpSoapAction, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();
            if(response.getProperty("ReturnT") != null){
                gACLData.setIsSuccess("Y");
                SoapObject returnT = (SoapObject)response.getProperty("ReturnT");
                for(int i = 0 ; i < returnT.getPropertyCount(); i ++){
                    SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                    // Each child is cast to SoapObject, so a child that is a plain value throws
                    // ClassCastException and ends in the generic catch.
                    gACLData.getList().add(new City(tmpSObj.getPropertyAsString("Code"), tmpSObj.getPropertyAsString("Name")));
                }
            }
            else{
                gACLData.setIsSuccess("N");
                gACLData.setMessage(response.getPropertyAsString("Remark"));
            }
        }
        catch (SocketTimeoutException e) {
            // Timeouts and other failures produce the same message format and differ only in the
            // exception text they carry.
            e.printStackTrace();
            gACLData.setIsSuccess("N");
            gACLData.setMessage("System Error\n" + e.toString());
        }
        catch(Exception e) {
            e.printStackTrace();
            gACLData.setIsSuccess("N");
            gACLData.setMessage("System Error\n" + e.toString());
        }
        return gACLData;
    }

    /**
     * Same flow as getCountryList, but asks for the villages of one zone code. A new
     * GetArrCountryListData is built per call, so each result list holds only that zone's
     * villages.
     */
    public static GetArrCountryListData getVillageList(String zoneCode){
        String methodName = "GetArrVillageListSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IMiscSoapPost/GetArrVillageListSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/MiscSoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        request.addProperty("zoneCode", zoneCode);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));
        GetArrCountryListData gAVLData = new GetArrCountryListData();
        try{
            ht.call(httpSoapAction, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();
            if(response.getProperty("ReturnT") != null){
                gAVLData.setIsSuccess("Y");
                SoapObject returnT = (SoapObject)response.getProperty("ReturnT");
                for(int i = 0 ; i < returnT.getPropertyCount(); i ++){
                    SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                    gAVLData.getList().add(new City(tmpSObj.getPropertyAsString("Code"), tmpSObj.getPropertyAsString("Name")));
                }
            }
            else{
                gAVLData.setIsSuccess("N");
                gAVLData.setMessage(response.getPropertyAsString("Remark"));
            }
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            gAVLData.setIsSuccess("N");
            gAVLData.setMessage("System Error\n" + e.toString());
        }
        catch(Exception e) {
            e.printStackTrace();
            gAVLData.setIsSuccess("N");
            gAVLData.setMessage("System Error\n" + e.toString());
        }
        return gAVLData;
    }

    /**
     * Same flow as getCountryList for the zones of one country code. It returns the same container
     * and City type, with Code and Name per entry.
     */
    public static GetArrCountryListData getZoneList(String countryCode){
        String methodName = "GetArrZoneListSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IMiscSoapPost/GetArrZoneListSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/MiscSoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        request.addProperty("countryCode", countryCode);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));
        GetArrCountryListData gACLData = new GetArrCountryListData();
        try{
            ht.call(httpSoapAction, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();
            if(response.getProperty("ReturnT") != null){
                gACLData.setIsSuccess("Y");
                SoapObject returnT = (SoapObject)response.getProperty("ReturnT");
                for(int i = 0 ; i < returnT.getPropertyCount(); i ++){
                    SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                    gACLData.getList().add(new City(tmpSObj.getPropertyAsString("Code"), tmpSObj.getPropertyAsString("Name")));
                }
            }
            else{
                gACLData.setIsSuccess("N");
                gACLData.setMessage(response.getPropertyAsString("Remark"));
            }
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            gACLData.setIsSuccess("N");
            gACLData.setMessage("System Error\n" + e.toString());
        }
        catch(Exception e) {
            e.printStackTrace();
            gACLData.setIsSuccess("N");
            gACLData.setMessage("System Error\n" + e.toString());
        }
        return gACLData;
    }

    /**
     * Lists the departments open for online registration from NetRegScheduleQuerySoap and maps
     * each ReturnT child to DeptCode and the Chinese and English names. A null ReturnT returns the
     * empty array with ErrUser and the server's Remark. A timeout gives Err03 and other failures
     * give Err02, both with System Error plus the exception text.
     */
    public CDeptInfo[] getNetRegDeptInfos(String hospital) {
        // Cleared first so that a caller reading the fields after this call sees only this call's
        // outcome.
        errorCode = "";
        errorMessage = "";

        CDeptInfo[] deptInfos = new CDeptInfo[0];

        String methodName = "GetNetRegDeptListSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IScheduleQuerySoapPost/GetNetRegDeptListSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetRegScheduleQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        request.addProperty("hospital", hospital);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return deptInfos;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            // The array is sized before it is filled. A failure partway through leaves the
            // remaining slots null while the method still returns the array, so callers must allow
            // null entries.
            deptInfos = new CDeptInfo[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CDeptInfo cInfo = new CDeptInfo();
                cInfo.DeptCode = tmpSObj.getProperty("DeptCode").toString();
                cInfo.DeptNameCHT = tmpSObj.getProperty("DeptNameCHT").toString();
                cInfo.DeptNameEN = tmpSObj.getProperty("DeptNameEN").toString();
                deptInfos[i] = cInfo;
            }
        } catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }

        return deptInfos;
    }

    /**
     * Lists doctor-query departments through GetDoctorDeptList with an empty deptCode.
     * getDoctorDivisions calls the same operation with a caller's code and stores the same three
     * fields in CDivision. A timeout sets Err03 but leaves errorMessage empty. Other failures set
     * Err02 with the exception text and a trailing newline, without the System Error prefix the
     * NetReg lists use.
     */
    public CDeptInfo[] getDoctorDeptInfos(String hospital) {
        errorCode = "";
        errorMessage = "";

        CDeptInfo[] deptInfos = new CDeptInfo[0];

        String methodName = "GetDoctorDeptListSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IDoctorQuerySoapPost/GetDoctorDeptListSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/DoctorQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("deptCode", "");
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return deptInfos;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            deptInfos = new CDeptInfo[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CDeptInfo cInfo = new CDeptInfo();
                cInfo.DeptCode = tmpSObj.getProperty("DeptCode").toString();
                cInfo.DeptNameCHT = tmpSObj.getProperty("DeptNameCHT").toString();
                cInfo.DeptNameEN = tmpSObj.getProperty("DeptNameEN").toString();

                deptInfos[i] = cInfo;
            }
        }
        catch (SocketTimeoutException e) {
            errorCode = "Err03";
        }
        catch (Exception e) {
            errorCode = "Err02";
            errorMessage = e.toString() + "\n";
        }

        return deptInfos;
    }

    /**
     * Same operation and response shape as getDoctorDeptInfos, but sends the caller's deptCode and
     * stores DeptCode, DeptNameCHT and DeptNameEN as divID, divCName and divEName. Errors are
     * reported as in getDoctorDeptInfos: Err03 without a message on timeout, Err02 with the
     * exception text otherwise, and ErrUser with Remark for a null ReturnT.
     */
    public CDivision[] getDoctorDivisions(String hospital, String deptCode) {
        errorCode = "";
        errorMessage = "";

        CDivision[] divisions = new CDivision[0];

        String methodName = "GetDoctorDeptListSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IDoctorQuerySoapPost/GetDoctorDeptListSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/DoctorQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("deptCode", deptCode);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return divisions;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            divisions = new CDivision[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CDivision cInfo = new CDivision();
                cInfo.divID = tmpSObj.getProperty("DeptCode").toString();
                cInfo.divCName = tmpSObj.getProperty("DeptNameCHT").toString();
                cInfo.divEName = tmpSObj.getProperty("DeptNameEN").toString();

                divisions[i] = cInfo;
            }
        }
        catch (SocketTimeoutException e) {
            errorCode = "Err03";
        }
        catch (Exception e) {
            errorCode = "Err02";
            errorMessage = e.toString() + "\n";
        }

        return divisions;
    }

    /**
     * Same operation as getNetRegDeptInfos, this time sending the caller's deptCode and returning
     * CDivision entries whose ID and names come from the department fields. Errors follow
     * getNetRegDeptInfos: ErrUser with Remark for a null ReturnT, and Err03 or Err02 with System
     * Error text otherwise.
     */
    public CDivision[] getNetRegDivisions(String hospital, String deptCode) {
        errorCode = "";
        errorMessage = "";

        CDivision[] divisions = new CDivision[0];

        String methodName = "GetNetRegDeptListSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IScheduleQuerySoapPost/GetNetRegDeptListSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetRegScheduleQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("deptCode", deptCode);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return divisions;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            divisions = new CDivision[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CDivision cInfo = new CDivision();
                cInfo.divID = tmpSObj.getProperty("DeptCode").toString();
                cInfo.divCName = tmpSObj.getProperty("DeptNameCHT").toString();
                cInfo.divEName = tmpSObj.getProperty("DeptNameEN").toString();

                divisions[i] = cInfo;
            }
        }
        catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }

        return divisions;
    }

    /**
     * Lists the doctors bookable online from NetRegScheduleQuerySoap, sending only the hospital
     * and auth key. Each entry gets its ID and the single DoctorName as its Chinese name. The
     * English name is always empty here, whereas getDoctors reads DoctorNameEN.
     */
    public CDoctorInfo[] getNetRegDoctors(String hospital, String deptCode) {
        errorCode = "";
        errorMessage = "";

        CDoctorInfo[] doctors = new CDoctorInfo[0];

        String methodName = "GetNetRegDoctorListSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IScheduleQuerySoapPost/GetNetRegDoctorListSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetRegScheduleQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return doctors;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");
            doctors = new CDoctorInfo[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++)
            {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CDoctorInfo cInfo = new CDoctorInfo();

                cInfo.doctorID     = tmpSObj.getProperty("DoctorID").toString();
                cInfo.doctorCName = tmpSObj.getProperty("DoctorName").toString();
                cInfo.doctorEName = "";

                doctors[i] = cInfo;
            }

        } catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }

        return doctors;
    }

    /**
     * Lists the doctors of one department from DoctorQuerySoap, reading separate Chinese and
     * English names and a PhotoUrl for each. Errors follow the doctor-query pattern: ErrUser with
     * Remark for a null ReturnT, Err03 with no message on timeout, and Err02 with the exception
     * text and a newline otherwise.
     */
    public CDoctorInfo[] getDoctors(String hospital, String deptCode) {
        errorCode = "";
        errorMessage = "";

        CDoctorInfo[] doctors = new CDoctorInfo[0];

        String methodName = "GetDoctorListSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IDoctorQuerySoapPost/GetDoctorListSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/DoctorQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("deptCode", deptCode);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);
            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return doctors;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");
            doctors = new CDoctorInfo[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CDoctorInfo cInfo = new CDoctorInfo();

                cInfo.doctorID     = tmpSObj.getProperty("DoctorID").toString();
                cInfo.doctorEName = tmpSObj.getProperty("DoctorNameEN").toString();
                cInfo.doctorCName = tmpSObj.getProperty("DoctorNameCHT").toString();
                cInfo.doctorPhotoUrl = tmpSObj.getProperty("PhotoUrl").toString();

                doctors[i] = cInfo;
            }
        }
        catch (SocketTimeoutException e) {
            errorCode = "Err03";
        }
        catch (Exception e) {
            errorCode = "Err02";
            errorMessage = e.toString() + "\n";
        }

        return doctors;
    }

    /**
     * Fetches one doctor's profile into a CDoctorResume whose isSuccess is Y only after every
     * field was read. Errors also go to errorCode and errorMessage. The contact text is blanked
     * when it is the empty marker. The resume is a single string of six labelled sections, each a
     * label and a value with empty markers removed from the value.
     */
    public CDoctorResume getDoctorResume(String hospital, String doctorID) {
        errorCode = "";
        errorMessage = "";

        String methodName = "GetDoctorInfoSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IDoctorQuerySoapPost/GetDoctorInfoSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/DoctorQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("doctorID", doctorID);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        CDoctorResume cDR = new CDoctorResume();

        try {
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();
            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                // isSuccess is set to N here as well as in both catches, so callers can branch on
                // the object alone and read errorCode for the reason.
                cDR.isSuccess = "N";
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return cDR;
            }
            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            cDR.contact = returnT.getProperty("Contact").toString();
            if (cDR.contact.equals("anyType{}"))
                cDR.contact = "";

            // Each section is label, <br>, value, <br><br>, so an empty value still leaves its
            // label followed by blank lines. Line breaks are <br> tags, not newline characters.
            cDR.resume =
                    "現任職稱<br>" +
                            returnT.getProperty("CurrentJobTitle").toString().replace("anyType{}", "") + "<br><br>" +
                            "學歷<br>" +
                            returnT.getProperty("Degree").toString().replace("anyType{}", "") + "<br><br>" +
                            "經歷職稱<br>" +
                            returnT.getProperty("ExperienceJobTitle").toString().replace("anyType{}", "") + "<br><br>" +
                            "專長<br>" +
                            returnT.getProperty("ExpertSkill").toString().replace("anyType{}", "") + "<br><br>" +
                            "證照<br>" +
                            returnT.getProperty("Licenses").toString().replace("anyType{}", "") + "<br><br>" +
                            "備註<br>" +
                            returnT.getProperty("Note").toString().replace("anyType{}", "") + "<br><br>";
            cDR.doctorPhotoUrl = returnT.getProperty("PhotoUrl").toString();
            cDR.isSuccess = "Y";
        } catch (SocketTimeoutException e) {
            // A timeout sets only Err03. errorMessage stays empty from the reset at the start.
            cDR.isSuccess = "N";
            errorCode = "Err03";
        } catch (Exception e) {
            cDR.isSuccess = "N";
            errorCode = "Err02";
            errorMessage = e.toString() + "\n";
        }
        return cDR;
    }

    public CSchedule[] getSchedulesByDept(String hospital, String noonType, String deptCode) {
        errorCode = "";
        errorMessage = "";

        CSchedule[] schedules = new CSchedule[0];

        String methodName = "GetNetRegScheduleByDeptCodeSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IScheduleQuerySoapPost/GetNetRegScheduleByDeptCodeSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetRegScheduleQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("noonType", noonType);
        request.addProperty("deptCode", deptCode);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();

            Log.d("@@@@", "resultsRequestSOAP: " + response.toString());

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return schedules;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            schedules = new CSchedule[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++)
            {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CSchedule cInfo = new CSchedule();

                // Characters 0-3, 5-6 and 8-9 of RegDate are kept, so yyyy-MM-ddTHH:mm:ss becomes
                // yyyyMMdd. A value shorter than 10 characters throws, which stops the loop and
                // reports Err02.
                cInfo.OPDDate        = tmpSObj.getProperty("RegDate").toString().substring(0, 4) + tmpSObj.getProperty("RegDate").toString().substring(5, 7) + tmpSObj.getProperty("RegDate").toString().substring(8, 10);

                // AM, PM and Night map to 0, 1 and 2. Any other noon text leaves OPDTimeID
                // unassigned here. queryRegistrations numbers the same names 1 to 3.
                if (tmpSObj.getProperty("NoonType").toString().equals("AM"))
                    cInfo.OPDTimeID = "0";
                else if (tmpSObj.getProperty("NoonType").toString().equals("PM"))
                    cInfo.OPDTimeID = "1";
                else if (tmpSObj.getProperty("NoonType").toString().equals("Night"))
                    cInfo.OPDTimeID = "2";

                // roomID holds the department code, the same value stored in DeptCode below.
                cInfo.roomID         = tmpSObj.getProperty("DeptCode").toString();
                cInfo.roomCName      = tmpSObj.getProperty("RoomNameCHT").toString();
                cInfo.roomEName      = tmpSObj.getProperty("RoomNameEN").toString();
                cInfo.roomLocation   = tmpSObj.getProperty("RoomLocation").toString();

                // Defaults are set before StatusType is read: status 0 and isFull N. A StatusType
                // outside the five handled names therefore keeps status 0, the value the note
                // beside it marks as registration OK.
                cInfo.status         = "0";                                                         //帶 0 代表掛號OK
                cInfo.subDoctorID    = tmpSObj.getProperty("TakePlaceDoctorID").toString();
                cInfo.subDoctorCName = tmpSObj.getProperty("TakePlaceDoctorName").toString();
                cInfo.subDoctorEName = "";

                cInfo.isFull         = "N";                             	//此場次是否額滿 (Y/N) //  Y: 額滿, N:未滿
                cInfo.Classify       = tmpSObj.getProperty("Classify").toString();
                cInfo.DeptGroup      = tmpSObj.getProperty("DeptGroup").toString();
                cInfo.DoctorID       = tmpSObj.getProperty("DoctorID").toString();
                cInfo.DoctorName     = tmpSObj.getProperty("DoctorName").toString();
                cInfo.doctorCName     = tmpSObj.getProperty("DoctorName").toString();
                cInfo.IsAvailable    = tmpSObj.getProperty("IsAvailable").toString();
                cInfo.IsTakePlace    = tmpSObj.getProperty("IsTakePlace").toString();
                cInfo.StatusComment  = tmpSObj.getProperty("StatusComment").toString().replace("anyType{}", "");
                cInfo.StatusType     = tmpSObj.getProperty("StatusType").toString();
                cInfo.DeptCode       = tmpSObj.getProperty("DeptCode").toString();
                cInfo.DeptNameCHT    = tmpSObj.getProperty("DeptNameCHT").toString();
                cInfo.DeptNameEN     = tmpSObj.getProperty("DeptNameEN").toString();
                cInfo.DeptNote       = tmpSObj.getProperty("DeptNote").toString().replace("anyType{}", "");

                // Mapping: Normal keeps 0, RegFull sets isFull Y and keeps status 0, Closed gives
                // 2, NetRegShowOnly gives 3 and CustomizeNetRegOFF gives 4. No branch assigns
                // status 1. Example: a RegFull row has status 0 and isFull Y, so callers must
                // check isFull as well as status.
                if (cInfo.StatusType.equals("Normal") || cInfo.StatusType.equals("CustomizeNetRegOFF") || cInfo.StatusType.equals("RegFull") || cInfo.StatusType.equals("Closed") || cInfo.StatusType.equals("NetRegShowOnly")) {
                    if (cInfo.StatusType.equals("Normal")) {
                        cInfo.status = "0";
                    }
                    else if (cInfo.StatusType.equals("RegFull"))
                    {
                        cInfo.isFull = "Y";
                    }
                    else if (cInfo.StatusType.equals("Closed"))
                    {
                        cInfo.status = "2";
                    }
                    else if (cInfo.StatusType.equals("NetRegShowOnly"))
                    {
                        cInfo.status = "3";
                    }
                    else if (cInfo.StatusType.equals("CustomizeNetRegOFF"))
                    {
                        cInfo.status = "4";
                    }
                }
                cInfo.IsTakePlace.equals("true");
                //有代診醫師時顯示代診醫師
                cInfo.DoctorName_Show = cInfo.IsTakePlace.equals("true") ? cInfo.subDoctorCName:cInfo.DoctorName;
                if (cInfo.DoctorName_Show.equals("anyType{}"))
                {
                    cInfo.DoctorName_Show = "";
                }

                schedules[i] = cInfo;
            }
        }
        catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }

        return schedules;
    }

    /**
     * Lists the dates open for online registration, sending only the hospital and auth key. Each
     * date is stored as yyyyMMdd together with its DayOfWeek text. The date slicing matches the
     * schedule lists and throws on a RegDate shorter than 10 characters.
     */
    public CODPDate[] getOpdDates(String hospital, String deptCode) {
        errorCode = "";
        errorMessage = "";

        CODPDate[] opdDates = new CODPDate[0];

        String methodName = "GetNetRegDateListSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IScheduleQuerySoapPost/GetNetRegDateListSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetRegScheduleQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return opdDates;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            opdDates = new CODPDate[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CODPDate cInfo = new CODPDate();
                cInfo.OPDDate = tmpSObj.getProperty("RegDate").toString().substring(0, 4) + tmpSObj.getProperty("RegDate").toString().substring(5, 7) + tmpSObj.getProperty("RegDate").toString().substring(8, 10);
                cInfo.dayOfWeek = tmpSObj.getProperty("DayOfWeek").toString();

                opdDates[i] = cInfo;
            }
        } catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }

        return opdDates;
    }

    /**
     * Lists the sessions for one registration date and noon type, with the same row mapping as
     * getSchedulesByDept. Only the hospital, noonType, regDate and auth key go into the request.
     */
    public CSchedule[] getSchedulesByRegDate(String hospital, String deptCode, String regDate, String noonType) {
        errorCode = "";
        errorMessage = "";

        CSchedule[] schedules = new CSchedule[0];

        String methodName = "GetNetRegScheduleByRegDateSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IScheduleQuerySoapPost/GetNetRegScheduleByRegDateSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetRegScheduleQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("noonType", noonType);
        request.addProperty("regDate", regDate);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();

            Log.d("@@@@", "resultsRequestSOAP: " + response.toString());

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return schedules;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            schedules = new CSchedule[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++)
            {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CSchedule cInfo = new CSchedule();

                cInfo.OPDDate        = tmpSObj.getProperty("RegDate").toString().substring(0, 4) + tmpSObj.getProperty("RegDate").toString().substring(5, 7) + tmpSObj.getProperty("RegDate").toString().substring(8, 10);

                if (tmpSObj.getProperty("NoonType").toString().equals("AM"))
                    cInfo.OPDTimeID = "0";
                else if (tmpSObj.getProperty("NoonType").toString().equals("PM"))
                    cInfo.OPDTimeID = "1";
                else if (tmpSObj.getProperty("NoonType").toString().equals("Night"))
                    cInfo.OPDTimeID = "2";

                cInfo.roomID         = tmpSObj.getProperty("DeptCode").toString();
                cInfo.roomCName      = tmpSObj.getProperty("RoomNameCHT").toString();
                cInfo.roomEName      = tmpSObj.getProperty("RoomNameEN").toString();
                cInfo.roomLocation   = tmpSObj.getProperty("RoomLocation").toString();

                cInfo.status         = "0";                                                         //帶 0 代表掛號OK
                cInfo.subDoctorID    = tmpSObj.getProperty("TakePlaceDoctorID").toString();
                cInfo.subDoctorCName = tmpSObj.getProperty("TakePlaceDoctorName").toString();
                cInfo.subDoctorEName = "";

                cInfo.isFull         = "N";                             	//此場次是否額滿 (Y/N) //  Y: 額滿, N:未滿
                cInfo.Classify       = tmpSObj.getProperty("Classify").toString();
                cInfo.DeptGroup      = tmpSObj.getProperty("DeptGroup").toString();
                cInfo.DoctorID       = tmpSObj.getProperty("DoctorID").toString();
                cInfo.DoctorName     = tmpSObj.getProperty("DoctorName").toString();
                cInfo.doctorCName     = tmpSObj.getProperty("DoctorName").toString();
                cInfo.IsAvailable    = tmpSObj.getProperty("IsAvailable").toString();
                cInfo.IsTakePlace    = tmpSObj.getProperty("IsTakePlace").toString();
                cInfo.StatusComment  = tmpSObj.getProperty("StatusComment").toString().replace("anyType{}", "");
                cInfo.StatusType     = tmpSObj.getProperty("StatusType").toString();
                cInfo.DeptCode       = tmpSObj.getProperty("DeptCode").toString();
                cInfo.DeptNameCHT    = tmpSObj.getProperty("DeptNameCHT").toString();
                cInfo.DeptNameEN     = tmpSObj.getProperty("DeptNameEN").toString();
                cInfo.DeptNote       = tmpSObj.getProperty("DeptNote").toString().replace("anyType{}", "");
                // Same StatusType mapping as getSchedulesByDept: RegFull raises isFull without
                // changing status 0, and Closed, NetRegShowOnly and CustomizeNetRegOFF give 2, 3
                // and 4.
                if (cInfo.StatusType.equals("Normal") || cInfo.StatusType.equals("CustomizeNetRegOFF")
                        || cInfo.StatusType.equals("RegFull") || cInfo.StatusType.equals("Closed") || cInfo.StatusType.equals("NetRegShowOnly")) {
                    if (cInfo.StatusType.equals("Normal")) {
                        cInfo.status = "0";
                    } else if (cInfo.StatusType.equals("RegFull")) {
                        cInfo.isFull = "Y";
                    }
                    else if (cInfo.StatusType.equals("Closed")) {
                        cInfo.status = "2";
                    }
                    else if (cInfo.StatusType.equals("NetRegShowOnly")) {
                        cInfo.status = "3";
                    }
                    else if (cInfo.StatusType.equals("CustomizeNetRegOFF")) {
                        cInfo.status = "4";
                    }
                    }
                cInfo.IsTakePlace.equals("true");
                cInfo.DoctorName_Show = cInfo.IsTakePlace.equals("true") ? cInfo.subDoctorCName:cInfo.DoctorName;
                if (cInfo.DoctorName_Show.equals("anyType{}")){
                    cInfo.DoctorName_Show = "";
                }
                schedules[i] = cInfo;
            }
        } catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }

        return schedules;
    }

    /**
     * Lists one doctor's sessions for a noon type, keyed by doctorID, with the row mapping of
     * getSchedulesByDept plus each row's Hospital value.
     */
    public CSchedule[] getSchedulesByDoctor(String hospital, String doctorCode, String doctorID, String noonType) {
        errorCode = "";
        errorMessage = "";

        CSchedule[] schedules = new CSchedule[0];

        String methodName = "GetNetRegScheduleByDoctorIDSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IScheduleQuerySoapPost/GetNetRegScheduleByDoctorIDSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetRegScheduleQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("noonType", noonType);
        request.addProperty("doctorID", doctorID);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();

            Log.d("@@@@", "resultsRequestSOAP: " + response.toString());

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return schedules;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            schedules = new CSchedule[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++)
            {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CSchedule cInfo = new CSchedule();

                cInfo.OPDDate        = tmpSObj.getProperty("RegDate").toString().substring(0, 4) + tmpSObj.getProperty("RegDate").toString().substring(5, 7) + tmpSObj.getProperty("RegDate").toString().substring(8, 10);

                if (tmpSObj.getProperty("NoonType").toString().equals("AM"))
                    cInfo.OPDTimeID = "0";
                else if (tmpSObj.getProperty("NoonType").toString().equals("PM"))
                    cInfo.OPDTimeID = "1";
                else if (tmpSObj.getProperty("NoonType").toString().equals("Night"))
                    cInfo.OPDTimeID = "2";

                cInfo.roomID         = tmpSObj.getProperty("DeptCode").toString();
                cInfo.roomCName      = tmpSObj.getProperty("RoomNameCHT").toString();
                cInfo.roomEName      = tmpSObj.getProperty("RoomNameEN").toString();
                cInfo.roomLocation   = tmpSObj.getProperty("RoomLocation").toString();

                cInfo.status         = "0";                                                         //帶 0 代表掛號OK
                cInfo.subDoctorID    = tmpSObj.getProperty("TakePlaceDoctorID").toString();
                cInfo.subDoctorCName = tmpSObj.getProperty("TakePlaceDoctorName").toString();
                cInfo.subDoctorEName = "";

                cInfo.isFull         = "N";                             	//此場次是否額滿 (Y/N) //  Y: 額滿, N:未滿
                cInfo.Classify       = tmpSObj.getProperty("Classify").toString();
                cInfo.DeptGroup      = tmpSObj.getProperty("DeptGroup").toString();
                cInfo.DoctorID       = tmpSObj.getProperty("DoctorID").toString();
                cInfo.DoctorName     = tmpSObj.getProperty("DoctorName").toString();
                cInfo.doctorCName     = tmpSObj.getProperty("DoctorName").toString();
                cInfo.IsAvailable    = tmpSObj.getProperty("IsAvailable").toString();
                cInfo.IsTakePlace    = tmpSObj.getProperty("IsTakePlace").toString();
                cInfo.StatusComment  = tmpSObj.getProperty("StatusComment").toString().replace("anyType{}", "");
                cInfo.StatusType     = tmpSObj.getProperty("StatusType").toString();
                cInfo.DeptCode       = tmpSObj.getProperty("DeptCode").toString();
                cInfo.DeptNameCHT    = tmpSObj.getProperty("DeptNameCHT").toString();
                cInfo.DeptNameEN     = tmpSObj.getProperty("DeptNameEN").toString();
                cInfo.DeptNote       = tmpSObj.getProperty("DeptNote").toString().replace("anyType{}", "");
                if (cInfo.StatusType.equals("Normal") || cInfo.StatusType.equals("CustomizeNetRegOFF")
                        || cInfo.StatusType.equals("NetRegShowOnly") || cInfo.StatusType.equals("RegFull") || cInfo.StatusType.equals("Closed")) {
                    if (cInfo.StatusType.equals("Normal")) {
                        cInfo.status = "0";
                    } else if (cInfo.StatusType.equals("RegFull")) {
                        cInfo.isFull = "Y";
                    }
                    else if (cInfo.StatusType.equals("Closed")) {
                        cInfo.status = "2";
                    }
                    else if (cInfo.StatusType.equals("NetRegShowOnly")) {
                        cInfo.status = "3";
                    }
                    else if (cInfo.StatusType.equals("CustomizeNetRegOFF")) {
                        cInfo.status = "4";
                    }
                }
                cInfo.IsTakePlace.equals("true");
                cInfo.DoctorName_Show = cInfo.IsTakePlace.equals("true") ? cInfo.subDoctorCName:cInfo.DoctorName;
                if (cInfo.DoctorName_Show.equals("anyType{}")){
                    cInfo.DoctorName_Show = "";
                }

                // Hospital is read only in this variant. Like every other field read, a failure
                // here stops the loop and reports Err02.
                cInfo.Hospital =tmpSObj.getProperty("Hospital").toString();
                schedules[i] = cInfo;

            }
        } catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }

        return schedules;
    }

    /**
     * Lists a patient's exams, found by ID value and birthday. ExamDate is kept whole and is also
     * split into ExamDay (yyyyMMdd) and ExamTime (HHmmss), so it must be at least 19 characters in
     * the yyyy-MM-ddTHH:mm:ss layout. Unexpected failures are reported as ErrUser with System
     * Error 2 text rather than Err02.
     */
    public CPatientExam[] getPatientExams(String hospital, String deptCode, String patientID, String homePlace, String birthday) {
        errorCode = "";
        errorMessage = "";

        CPatientExam[] cExamInfos = new CPatientExam[0];

        String methodName = "GetPatientExamSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IPatientQuerySoapPost/GetPatientExamSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/PatientQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("userIDValue", patientID);
        request.addProperty("birthday", birthday);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return cExamInfos;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            cExamInfos = new CPatientExam[returnT.getPropertyCount()];
            for (int i = 0; i < returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CPatientExam cPExam = new CPatientExam();

                cPExam.ChartNo = tmpSObj.getProperty("ChartNo").toString();
                cPExam.CheckTimeAndNote = tmpSObj.getProperty("CheckTimeAndNote").toString();
                cPExam.DeptTel = tmpSObj.getProperty("DeptTel").toString();
                cPExam.DoctorName = tmpSObj.getProperty("DoctorName").toString();

                cPExam.ExamDate = tmpSObj.getProperty("ExamDate").toString();
                cPExam.ExamDay = cPExam.ExamDate.substring(0,4) + cPExam.ExamDate.substring(5,7) + cPExam.ExamDate.substring(8,10);
                // Characters 11-12, 14-15 and 17-18 give hours, minutes and seconds. Example: a
                // value ending T08:30:00 yields ExamTime 083000.
                cPExam.ExamTime = cPExam.ExamDate.substring(11,13) + cPExam.ExamDate.substring(14,16) + cPExam.ExamDate.substring(17,19);

                cPExam.ExamDeptCode = tmpSObj.getProperty("ExamDeptCode").toString();
                cPExam.ExamDeptName = tmpSObj.getProperty("ExamDeptName").toString();
                cPExam.ExamFromType = tmpSObj.getProperty("ExamFromType").toString();
                cPExam.ExamLocation = tmpSObj.getProperty("ExamLocation").toString();
                cPExam.Memo = tmpSObj.getProperty("Memo").toString();
                cPExam.OrderName = tmpSObj.getProperty("OrderName").toString();
                cPExam.OrderNumber = tmpSObj.getProperty("OrderNumber").toString();
                cPExam.PatientName = tmpSObj.getProperty("PatientName").toString();

                cExamInfos[i] = cPExam;
            }
        } catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = "ErrUser";
            errorMessage = "System Error 2\n" + e.toString();
        }

        return cExamInfos;
    }

    /**
     * Lists a patient's long-term prescriptions with the same request, ReturnT handling and
     * ErrUser-on-exception reporting as getPatientExams. The dates are copied as received, without
     * the yyyyMMdd slicing used elsewhere.
     */
    public CLongPX[] getLongPx(String hospital, String deptCode, String patientID, String homePlace, String birthday) {
        errorCode = "";
        errorMessage = "";

        CLongPX[] cPXInfos = new CLongPX[0];

        String methodName = "GetPatientLongPXSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IPatientQuerySoapPost/GetPatientLongPXSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/PatientQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("userIDValue", patientID);
        request.addProperty("birthday", birthday);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return cPXInfos;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            cPXInfos = new CLongPX[returnT.getPropertyCount()];
            for (int i = 0; i < returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CLongPX cPXInfo = new CLongPX();

                cPXInfo.ChartNo = tmpSObj.getProperty("ChartNo").toString();
                cPXInfo.PatientName = tmpSObj.getProperty("PatientName").toString();
                cPXInfo.DeptTel = tmpSObj.getProperty("DeptTel").toString();
                cPXInfo.DoctorName = tmpSObj.getProperty("DoctorName").toString();
                cPXInfo.StartDate = tmpSObj.getProperty("StartDate").toString();
                cPXInfo.EndDate = tmpSObj.getProperty("EndDate").toString();
                cPXInfo.Frequency = tmpSObj.getProperty("Frequency").toString();
                cPXInfo.Memo = tmpSObj.getProperty("Memo").toString();
                cPXInfo.OrderDeptCode = tmpSObj.getProperty("OrderDeptCode").toString();
                cPXInfo.OrderDeptName = tmpSObj.getProperty("OrderDeptName").toString();
                cPXInfo.OrderNumber = tmpSObj.getProperty("OrderNumber").toString();
                cPXInfo.RegDate = tmpSObj.getProperty("RegDate").toString();

                cPXInfos[i] = cPXInfo;
            }
        } catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = "ErrUser";
            errorMessage = "System Error 2\n" + e.toString();
        }

        return cPXInfos;
    }

    /**
     * Reads a patient's bookable or cancellable pick-up entries from the booking shell service by
     * GET. The body's result key holds StatusType, StatusMessage and a ReturnT array. Y with
     * entries returns them. Y with no entries, or any other status, gives ErrUser. A present but
     * empty result gives Err08, and a missing key gives Err02. A failed GET makes the parse fail,
     * so the empty array comes back with errorCode empty and errorMessage holding httpGet's text.
     */
    public CReadAvailableData[] readAvailableData(String hospital, String userIDValue, String userIDType, int type) {
        String message = "";
        errorCode = "";
        errorMessage = "";

        CReadAvailableData[] cReadAvailableData = new CReadAvailableData[0];

        //type 1 為可取消資料,其餘為可預約資料
        String methodName = "ReadAvailablePickUpData";
        // resultKey must change together with methodName, because the answer is looked up under
        // that key.
        String resultKey = "ReadAvailablePickUpResult";
        if (type != 0 && type == 1) {
            methodName = "ReadAvailableCancelData";
            resultKey = "ReadAvailableCancelResult";
        }
        // methodName also names the page, so type selects both the address and the result key.
        String url = "https://iap.hospital.example/WEB/BookingShellService/" + methodName + ".aspx";

        final List<NameValuePair> nvPair;

        nvPair = new ArrayList<NameValuePair>();
        nvPair.add(new NameValuePair("hospital", hospital));
        nvPair.add(new NameValuePair("userIDValue", userIDValue));
        nvPair.add(new NameValuePair("userIDType", userIDType));
        nvPair.add(new NameValuePair("authKey", Md5Util.getAuthKey()));

        String responseText = httpGet(url, nvPair).trim();

        JSONObject json;
        try {
            json = new JSONObject(responseText);
        } catch (JSONException e) {
            e.printStackTrace();
            // A body that is not a JSON object, including the empty string httpGet returns on
            // failure, ends here without setting errorCode.
            return cReadAvailableData;
        }

        try {
            // getString throws when the key is absent, which lands in the Err02 catch. Only a
            // present but empty value reaches the Err08 branch.
            if (json.getString(resultKey) != null && json.getString(resultKey).length() > 0) {
                json = json.getJSONObject(resultKey);

                String StatusType = json.getString("StatusType");
                String StatusMessage = json.getString("StatusMessage");
                String ReturnT = json.getString("ReturnT");

                // Only the exact status text Y counts as success.
                if ((StatusType != null) && (StatusType.equals("Y"))) { //查詢成功
                    JSONArray jArray = new JSONArray(ReturnT);
                    if (jArray.length() != 0) {
                        if (jArray.length() > 0) {
                            // Sized to the array before filling. An entry whose fields fail to
                            // parse is skipped by the inner catch and leaves a null slot, so
                            // callers must allow nulls.
                            cReadAvailableData = new CReadAvailableData[jArray.length()];

                            for (int i = 0; i < jArray.length(); i++) {
                                CReadAvailableData cRAD = new CReadAvailableData();
                                try {
                                    JSONObject item = jArray.getJSONObject(i);
                                    cRAD.PickUpDate = item.getString("PickUpDate");
                                    cRAD.PickUpPXCode = item.getString("PickUpPXCode");
                                    cRAD.PickUpTimes = item.getString("PickUpTimes");
                                    cRAD.PickUpNoonNo = item.getString("PickUpNoonNo");
                                    cRAD.PatientName = item.getString("PatientName");
                                    cRAD.PickUpDEPT = item.getString("PickUpDEPT");
                                    cRAD.RegisterDate = item.getString("RegisterDate");
                                    // Tag records which list an entry came from. Cancel entries
                                    // carry MedNo and CanCancelBooking; booking entries carry an
                                    // empty MedNo and CanBooking.
                                    if (type == 1) {
                                        cRAD.Tag = "1";
                                        cRAD.MedNo = item.getString("MedNo");
                                        cRAD.CanCancelBooking = item.getString("CanCancelBooking");
                                    } else {
                                        cRAD.Tag = "0";
                                        cRAD.MedNo = "";
                                        cRAD.CanBooking = item.getString("CanBooking");
                                    }
                                    cReadAvailableData[i] = cRAD;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return cReadAvailableData;
                    }
                    // Reached only when StatusType is Y but ReturnT is an empty array.
                    // errorMessage ends empty, because message is never set on this path.
                    errorCode = "ErrUser";
                } else {
                    errorCode = "ErrUser";
                    if ((StatusMessage != null) && (!StatusMessage.equals(""))) {
                        message = StatusMessage;
                    }
                }
            } else {
                errorCode = "Err08";
            }
            // message holds StatusMessage only on the non-Y path when the server sent a non-empty
            // one. Otherwise it is the empty string.
            errorMessage = message;
        } catch (Exception e) {
            errorCode = "Err02";
            errorMessage = "Json Exception";
        }

        return cReadAvailableData;
    }

    /**
     * Lists a patient's current registrations, found by ID type, ID value and birthday. The
     * entries sit one level deeper than in the other lists, under ReturnT and then QueryList. Each
     * entry gets a yyyyMMdd date, department, doctor, sequence number and a time ID of 1, 2 or 3,
     * and a regCode built from these.
     */
    public CRegisterion[] queryRegistrations(String hospital, String patientType, String patientID, String patientNumberType, String birthday) {
        errorCode = "";
        errorMessage = "";
        CRegisterion[] cRegInfos = new CRegisterion[0];

        String methodName = "NetRegQueryRepeatSoapWithPost";
        String httpSoapAction = "http://tempuri.org/INetRegSoapPost/NetRegQueryRepeatSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetRegSoap";
        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("displayFlag", "C");
        request.addProperty("birthday", birthday);
        request.addProperty("userIDType", patientNumberType);
        request.addProperty("userIDValue", patientID);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return cRegInfos;
            }

            // QueryList is nested inside ReturnT here, unlike the flat ReturnT lists elsewhere. A
            // ReturnT without a readable QueryList throws and is reported as Err02.
            SoapObject returnT = (SoapObject)((SoapObject)response.getProperty("ReturnT")).getProperty("QueryList");

            cRegInfos = new CRegisterion[returnT.getPropertyCount()];
            for (int i = 0; i < returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CRegisterion cRegInfo = new CRegisterion();

                cRegInfo.OPDDate        = tmpSObj.getProperty("RegDate").toString().substring(0, 4) + tmpSObj.getProperty("RegDate").toString().substring(5, 7) + tmpSObj.getProperty("RegDate").toString().substring(8, 10);
                cRegInfo.roomID         = tmpSObj.getProperty("RegDeptCode").toString();
                cRegInfo.roomCName      = tmpSObj.getProperty("RegDeptNameCHT").toString().replace("anyType{}", "");
                cRegInfo.doctorID       = tmpSObj.getProperty("RegDoctorID").toString();
                cRegInfo.regNumber      = tmpSObj.getProperty("RegOPDSeqNo").toString();
                cRegInfo.doctorID       = tmpSObj.getProperty("RegDoctorID").toString();
                cRegInfo.doctorCName    = tmpSObj.getProperty("RegDoctorName").toString().replace("anyType{}", "");

                // This list numbers the noon types 1, 2 and 3, one higher than the 0, 1 and 2 used
                // by the schedule lists.
                if (tmpSObj.getProperty("RegNoon").toString().equals("AM"))
                    cRegInfo.OPDTimeID = "1";
                else if (tmpSObj.getProperty("RegNoon").toString().equals("PM"))
                    cRegInfo.OPDTimeID = "2";
                else if (tmpSObj.getProperty("RegNoon").toString().equals("Night"))
                    cRegInfo.OPDTimeID = "3";

                cRegInfo.calledNumber = "";
                // regCode is the date, the time ID minus one, the department and the sequence
                // number with leading zeros dropped by the int round trip. Example: PM (time ID
                // 2), RegDeptCode X and RegOPDSeqNo 007 give yyyyMMdd1X7, matching the noon digits
                // of the schedule lists. A non-numeric time ID or sequence throws
                // NumberFormatException and is reported as Err02.
                cRegInfo.regCode = cRegInfo.OPDDate + Integer.toString(Integer.valueOf(cRegInfo.OPDTimeID) - 1) + cRegInfo.roomID + Integer.toString(Integer.valueOf(cRegInfo.regNumber));

                cRegInfos[i] = cRegInfo;
            }

        } catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        }
        catch(Exception e) {
            e.printStackTrace();
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }

        return cRegInfos;
    }

    /**
     * Searches symptom descriptions by keyword. Each match is returned with its description,
     * recommended department code and Chinese name, and an English name that is always empty.
     * Error texts here use error03 and error02 prefixes instead of System Error, and generic
     * failures are not printed.
     */
    public CSymptom[] getSymptoms(String hospital, String keyword) {
        errorCode = "";
        errorMessage = "";

        CSymptom[] cSymptoms = new CSymptom[0];

        String methodName = "GetDiseaseConditionSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IDiseaseQuerySoapPost/GetDiseaseConditionSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/DiseaseQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("keyword", keyword);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        SoapObject response;

        try {
            ht.call(httpSoapAction, envelope);
            response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return cSymptoms;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            cSymptoms = new CSymptom[returnT.getPropertyCount()];
            for (int i = 0; i < returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CSymptom cInfo = new CSymptom();

                // Only the department code is null-checked and turned into an empty divID. A null
                // Description or RecommendDeptCHT throws, which stops the list with Err02.
                if (tmpSObj.getProperty("RecommendDeptCode") == null)
                     cInfo.divID = "";
                else
                    cInfo.divID        = tmpSObj.getProperty("RecommendDeptCode").toString();
                cInfo.symptoms     = tmpSObj.getProperty("Description").toString();
                cInfo.divCName     = tmpSObj.getProperty("RecommendDeptCHT").toString();
                cInfo.divEName     = "";

                cSymptoms[i] = cInfo;
            }
        } catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "error03\n" + e.toString();
        } catch (Exception e) {
            errorCode = "Err02";
            errorMessage = "error02\n" + e.toString() + "\n";
        }

        return cSymptoms;
    }

    /**
     * Fetches a patient's ExamCount, LongPXCount, RegCount, ScheduleBedCount, ToothCount and Memo
     * as strings exactly as received. A null ReturnT returns the unfilled object with ErrUser and
     * Remark. A timeout gives Err03, and any other failure also gives ErrUser, with the error02
     * prefix. The object is returned on every path, so errorCode is what separates an empty
     * summary from a failure.
     */
    public CPatientAggregate getPatientAggregate(String hospital, String patientID, String birthday) {
        errorCode = "";
        errorMessage = "";

        String methodName = "GetPatientAggregateSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IPatientQuerySoapPost/GetPatientAggregateSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/PatientQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("userIDValue", patientID);
        request.addProperty("birthday", birthday);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        CPatientAggregate cAggregate = new CPatientAggregate();

        try {
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return cAggregate;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            cAggregate.ExamCount = returnT.getProperty("ExamCount").toString();
            cAggregate.LongPXCount = returnT.getProperty("LongPXCount").toString();
            cAggregate.RegCount = returnT.getProperty("RegCount").toString();
            cAggregate.ScheduleBedCount = returnT.getProperty("ScheduleBedCount").toString();
            cAggregate.ToothCount = returnT.getProperty("ToothCount").toString();
            cAggregate.Memo = returnT.getProperty("Memo").toString();
        } catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "error03\n" + e.toString();
        } catch (Exception e) {
            errorCode = "ErrUser";
            errorMessage = "error02\n" + e.toString() + "\n";
        }

        return cAggregate;
    }

    /**
     * Posts a certify code to the bank service to complete authentication and reports only through
     * the returned CVerify; errorCode and errorMessage are cleared but not set here. Sending,
     * reading the body and unwrapping the JSON each have their own catch that returns early.
     * Timeouts get a constant timeout text and every other failure one constant connection-error
     * text, so the exception itself does not reach the caller. Success requires isSuccess Y in the
     * inner result; otherwise the server's message is passed through.
     */
    public CVerify completeAuthenticate(String hospitalID, String memberID, String eqptNo, String certifyCode, String language, String flag, String authKey) {
        CVerify cVerify = new CVerify();
        errorCode = "";
        errorMessage = "";

        String url    = bankBaseUrl + "/BankPayJson/CompleteAuthenticateJsonWithPost";
        String result = "";
        HttpClient client = null;
        // bankBaseUrl starts with "https", so this branch always takes the shared client built
        // by createHttpClient.
        if(url.trim().substring(0, 5).equalsIgnoreCase("https"))
        {
            client = bankHttpClient();
        }
        else
        {
            client = new DefaultHttpClient();
        }
        JSONObject json = new JSONObject();
        HttpResponse response;

        try
        {
            HttpPost post = new HttpPost(url);

            json.put("hospitalID", hospitalID);
            json.put("memberID", memberID);
            json.put("eqptNo", eqptNo);
            json.put("certifyCode", certifyCode);
            json.put("language", language);
            json.put("flag", flag);
            json.put("authKey", authKey);

            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            post.setEntity(se);
            response = client.execute(post);

        }
        catch (ConnectTimeoutException e)
        {
            cVerify.isSuccess     = "N";
            cVerify.errorMessage  = "連線逾時\n請檢查網路設定或稍後再試";
            return cVerify;
        }
        catch (ClientProtocolException e)
        {
            cVerify.isSuccess     = "N";
            cVerify.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
            return cVerify;
        }
        catch(Exception e)
        {
            cVerify.isSuccess     = "N";
            cVerify.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
            return cVerify;
        }

        try
        {
            // The whole body is read into a string here. A failure at this point, after a
            // successful send, still returns N with the constant text.
            result = EntityUtils.toString(response.getEntity());
        }
        catch (ConnectTimeoutException e)
        {
            cVerify.isSuccess     = "N";
            cVerify.errorMessage  = "連線逾時\n請檢查網路設定或稍後再試";
            return cVerify;
        }
        catch (ParseException e)
        {
            cVerify.isSuccess     = "N";
            cVerify.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
            return cVerify;
        }
        catch(Exception e)
        {
            cVerify.isSuccess     = "N";
            cVerify.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
            return cVerify;
        }

        try
        {
            //回傳的 JSON 被包成字串,先去除跳脫字元
            result = result.replace("\\", "");
            // Example: the body {"R":"{\"isSuccess\":\"Y\"}"} becomes {"R":"{"isSuccess":"Y"}"}
            // once the backslashes are removed. After these two replacements it becomes
            // {"R":{"isSuccess":"Y"}}, so the result key now holds a real object.
            result = result.replace("\"{", "{");
            result = result.replace("}\"", "}");
            json = new JSONObject(result);

            // getString renders that nested object as its JSON text, which is parsed again to
            // reach isSuccess and message.
            String jsonText = json.getString("CompleteAuthenticateJsonWithPostResult");
            json = new JSONObject(jsonText);

            // Any isSuccess other than Y gives N. If message is then missing, the read throws and
            // the constant connection-error text replaces the server's message.
            if(json.getString("isSuccess").equals("Y"))
            {
                cVerify.isSuccess       = "Y";
                cVerify.errorMessage    = "";
            }
            else
            {
                cVerify.isSuccess       = "N";
                cVerify.errorMessage    = json.getString("message");
            }
        }
        catch (Exception e)
        {
            cVerify.isSuccess     = "N";
            cVerify.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
        }

        return cVerify;
    }

    /**
     * Sends phone, chart and device details to the authenticate operation. On success it returns
     * the memberID and eqptNo from the first resultList entry. It reports only through CAuth, with
     * the same three-stage error handling and constant messages as completeAuthenticate. A success
     * response with an empty resultList throws while indexing and comes back as N with the
     * constant text.
     */
    public CAuth authenticate(String hospitalID, String countryNo, String phoneNum, String chartNo, String eqptNo, String phoneOS, String phoneModel, String phoneID, String language, String flag, String authKey) {
        CAuth cAuth = new CAuth();
        errorCode = "";
        errorMessage = "";

        String url    = bankBaseUrl + "/BankPayJson/AuthenticateJsonWithPost";
        String result = "";
        HttpClient client = null;
        // When netreg.service names an http origin, bankBaseUrl starts with http. This call then
        // builds a new DefaultHttpClient each time instead of using the shared one.
        if(url.trim().substring(0, 5).equalsIgnoreCase("https"))
        {
            client = bankHttpClient();
        }
        else
        {
            client = new DefaultHttpClient();
        }
        JSONObject json = new JSONObject();
        HttpResponse response;

        try
        {
            HttpPost post = new HttpPost(url);

            json.put("hospitalID", hospitalID);
            json.put("countryNo", countryNo);
            json.put("phoneNum", phoneNum);
            json.put("chartNo", chartNo);
            json.put("eqptNo", eqptNo);
            json.put("phoneOS", phoneOS);
            json.put("phoneModel", phoneModel);
            json.put("phoneID", phoneID);
            json.put("language", language);
            json.put("flag", flag);
            json.put("authKey", authKey);

            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            post.setEntity(se);
            response = client.execute(post);

        }
        catch (ConnectTimeoutException e)
        {
            cAuth.isSuccess     = "N";
            cAuth.errorMessage  = "連線逾時\n請檢查網路設定或稍後再試";
            return cAuth;
        }
        catch (ClientProtocolException e)
        {
            cAuth.isSuccess     = "N";
            cAuth.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
            return cAuth;
        }
        catch(Exception e)
        {
            cAuth.isSuccess     = "N";
            cAuth.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
            return cAuth;
        }

        try
        {
            result = EntityUtils.toString(response.getEntity());
        }
        catch (ConnectTimeoutException e)
        {
            cAuth.isSuccess     = "N";
            cAuth.errorMessage  = "連線逾時\n請檢查網路設定或稍後再試";
            return cAuth;
        }
        catch (ParseException e)
        {
            cAuth.isSuccess     = "N";
            cAuth.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
            return cAuth;
        }
        catch(Exception e)
        {
            cAuth.isSuccess     = "N";
            cAuth.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
            return cAuth;
        }

        try
        {
            // Same unwrapping as completeAuthenticate: the result value, sent as an escaped JSON
            // string, becomes a nested object before it is parsed.
            result = result.replace("\\", "");
            result = result.replace("\"{", "{");
            result = result.replace("}\"", "}");

            json = new JSONObject(result);

            String jsonText = json.getString("AuthenticateJsonWithPostResult");
            json = new JSONObject(jsonText);

            if(json.getString("isSuccess").equals("Y"))
            {
                String jsonArray = json.getString("resultList");
                // resultList is also a string holding an array. Only its first entry is read, and
                // an empty array throws here.
                json = new JSONArray(jsonArray).getJSONObject(0);

                cAuth.isSuccess       = "Y";
                cAuth.eqptNo          = json.getString("eqptNo");
                cAuth.memberID        = json.getString("memberID");
                cAuth.errorMessage    = "";
            }
            else
            {
                cAuth.isSuccess       = "N";
                cAuth.errorMessage    = json.getString("message");
            }
        }
        catch (Exception e)
        {
            cAuth.isSuccess     = "N";
            cAuth.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
        }

        return cAuth;
    }

    /**
     * Looks up a bank for the hospital and returns its number, name and fee from the first
     * resultList entry. Sending and reading share one try block, so a connect timeout at either
     * step gives the timeout text, and other failures give the constant connection-error text.
     * Only the returned CBank carries the outcome; the shared error fields are just cleared.
     */
    public CBank getBankByHospital(String hospitalID, String numberOfHospital, String language, String flag, String authKey) {
        CBank c = new CBank();
        errorCode = "";
        errorMessage = "";

        String url    = bankBaseUrl + "/BankPayJson/GetBankByHospitalJsonWithPost";
        String result = "";
        HttpClient client = null;
        if(url.trim().substring(0, 5).equalsIgnoreCase("https"))
        {
            client = bankHttpClient();
        }
        else
        {
            client = new DefaultHttpClient();
        }

        JSONObject json = new JSONObject();
        HttpResponse response;

        try
        {
            HttpPost post = new HttpPost(url);

            json.put("hospitalID", hospitalID);
            json.put("bankNo", numberOfHospital);
            json.put("language", language);
            json.put("flag", flag);
            json.put("authKey", authKey);

            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            post.setEntity(se);
            response = client.execute(post);

            // Reading the body inside the same try means a ParseException or I/O error from
            // EntityUtils is reported like a send failure.
            result = EntityUtils.toString(response.getEntity());
        }
        catch (ConnectTimeoutException e)
        {
            c.isSuccess     = "N";
            c.errorMessage  = "連線逾時\n請檢查網路設定或稍後再試";
            return c;
        }
        catch (ClientProtocolException e)
        {
            c.isSuccess     = "N";
            c.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
            return c;
        }
        catch (ParseException e)
        {
            c.isSuccess     = "N";
            c.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
            return c;
        }
        catch(Exception e)
        {
            c.isSuccess     = "N";
            c.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
            return c;
        }

        try
        {
            result = result.replace("\\", "");
            result = result.replace("\"{", "{");
            result = result.replace("}\"", "}");
            json = new JSONObject(result);

            String jsonText = json.getString("GetBankByHospitalJsonWithPostResult");
            json = new JSONObject(jsonText);

            if(json.getString("isSuccess").equals("Y"))
            {
                String jsonArray = json.getString("resultList");
                json = new JSONArray(jsonArray).getJSONObject(0);

                c.isSuccess       = "Y";
                c.bankNo          = json.getString("bankNo");
                c.bankNa          = json.getString("bankNa");
                c.bankFee         = json.getString("bankFee");
                c.errorMessage    = "";
            }
            else
            {
                c.isSuccess       = "N";
                c.errorMessage    = json.getString("message");
            }
        }
        catch (Exception e)
        {
            c.isSuccess     = "N";
            c.errorMessage  = "與伺服器連線發生錯誤\n請檢查是否為最新版本或稍候再試";
        }

        return c;
    }

    /**
     * Fetches the payment items for a patient and returns one CPayInfo per resultList entry.
     * Unlike the bank calls above, failures go to errorCode: Err03 with text for a connect
     * timeout, Err02 without text for other send or read failures, Err06 with the server's message
     * when isSuccess is not Y, and Err02 with text when unwrapping fails. A failure partway
     * through the list leaves null slots in the already-sized array.
     */
    public CPayInfo[] getPayInfo(String hospitalID, String countryNo, String phoneNum, String chartNum, String payStatus, String language, String flag, String authKey) {
        errorCode = "";
        errorMessage = "";

        String url    = bankBaseUrl + "/BankPayJson/GetPayInfoJsonWithPost";
        String result = "";
        CPayInfo[] cPayInfo = new CPayInfo[0];
        HttpClient client = null;
        if(url.trim().substring(0, 5).equalsIgnoreCase("https"))
        {
            client = bankHttpClient();
        }
        else
        {
            client = new DefaultHttpClient();
        }

        JSONObject json = new JSONObject();
        HttpResponse response;

        try
        {
            HttpPost post = new HttpPost(url);

            json.put("hospitalID", hospitalID);
            json.put("idNum", countryNo);
            json.put("clinicNo", phoneNum);
            json.put("birthday", chartNum);
            json.put("payStatus", payStatus);
            json.put("language", language);
            json.put("flag", flag);
            json.put("authKey", authKey);

            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            post.setEntity(se);

            response = client.execute(post);

            result = EntityUtils.toString(response.getEntity());

        }
        catch (ConnectTimeoutException e)
        {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
            return cPayInfo;
        }
        catch (ClientProtocolException e)
        {
            errorCode = "Err02";
            return cPayInfo;
        }
        catch (ParseException e)
        {
            errorCode = "Err02";
            return cPayInfo;
        }
        catch(Exception e)
        {
            errorCode = "Err02";
            return cPayInfo;
        }

        try {
            result = result.replace("\\", "");
            result = result.replace("\"{", "{");
            result = result.replace("}\"", "}");
            // The unwrapped body is logged at debug level with all the fields it carries,
            // including names, ID numbers and birthdays.
            Log.d("getPayInfo result",result);
            json = new JSONObject(result);

            String jsonText = json.getString("GetPayInfoJsonWithPostResult");
            json = new JSONObject(jsonText);

            if (json.getString("isSuccess").equals("Y")) {
                String jsonArray = json.getString("resultList");
                JSONArray jArray = new JSONArray(jsonArray);
                cPayInfo = new CPayInfo[jArray.length()];

                for (int i = 0; i < jArray.length(); i++) {
                    json = jArray.getJSONObject(i);
                    CPayInfo cPI = new CPayInfo();
                    cPI.clinicNo      = json.getString("clinicNo");
                    cPI.opdDate       = json.getString("opdDate");
                    cPI.opdTimeName   = json.getString("opdTimeName");
                    cPI.deptName      = json.getString("deptName");
                    cPI.doctorName    = json.getString("doctorName");
                    cPI.payAmt        = json.getString("payAmt");
                    cPI.chartNo       = json.getString("chartNo");
                    cPI.patientName   = json.getString("patientName");
                    cPI.idNum         = json.getString("idNum");
                    cPI.birthday      = json.getString("birthday");
                    cPI.lockYN        = json.getString("lockYN");

                    cPayInfo[i] = cPI;
                }
            }
            else
            {
                errorCode = "Err06";
                errorMessage = json.getString("message");
            }
        }
        catch(Exception e) {
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }

        return cPayInfo;
    }

    /**
     * Submits a payment for the listed clinic items. On success it returns one CPayResult per
     * resultList entry, each marked Y and carrying the top-level message. When isSuccess is not Y,
     * the array holds a single N result with the server's message. Send failures set Err03 with
     * text for a connect timeout or Err02 otherwise, and return an empty array. An unwrapping
     * failure sets Err02 and returns the array as it stands at that moment.
     */
    public CPayResult[] payment(String hospitalID, String bankNo, String clinicList, String bankFee, String totalAmt, String payMedia, String ePayNo, String idNum, String cardNo2, String cardNo3, String language, String flag, String authKey) {
        String url    = bankBaseUrl + "/BankPayJson/PaymentJsonWithPost";
        String result = "";
        CPayResult[] cRetAry = new CPayResult[0];
        errorCode = "";
        errorMessage = "";

        HttpClient client = null;
        if(url.trim().substring(0, 5).equalsIgnoreCase("https"))
        {
            client = bankHttpClient();
        }
        else
        {
            client = new DefaultHttpClient();
        }

        JSONObject json = new JSONObject();
        HttpResponse response;

        try
        {
            HttpPost post = new HttpPost(url);

            json.put("hospitalID", hospitalID);
            json.put("paySource", bankNo);
            json.put("payList", clinicList);
            json.put("bankFee", bankFee);
            json.put("totalAmt", totalAmt);
            json.put("PayMedia", payMedia);
            // A null ePayNo is sent as an empty phoneNum so that the key is present. The other
            // values are put as given, and org.json leaves out a key whose value is null.
            json.put("phoneNum", ePayNo == null ? "" : ePayNo);
            json.put("idNum", idNum);
            json.put("outBank", cardNo2);
            json.put("outAccountNo", cardNo3);
            json.put("language", language);
            json.put("flag", flag);
            json.put("authKey", authKey);

            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            post.setEntity(se);
            response = client.execute(post);
        } catch (ConnectTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
            return cRetAry;
        } catch (ClientProtocolException e) {
            errorCode = "Err02";
            return cRetAry;
        } catch (Exception e) {
            errorCode = "Err02";
            return cRetAry;
        }

        try {
            // A connect timeout while reading continues with an empty body instead of returning.
            // That empty string then fails to parse below, so errorCode ends as Err02 with the
            // timeout text still in errorMessage.
            result = EntityUtils.toString(response.getEntity());
        } catch (ConnectTimeoutException e) {

            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
            result = "";
        } catch (ParseException e) {

            errorCode = "Err02";
            return cRetAry;
        } catch (Exception e) {

            errorCode = "Err02";
            return cRetAry;
        }

        try {
            result = result.replace("\\", "");
            result = result.replace("\"{", "{");
            result = result.replace("}\"", "}");
            json = new JSONObject(result);

            String jsonText = json.getString("PaymentJsonWithPostResult");
            json = new JSONObject(jsonText);

            if (json.getString("isSuccess").equals("Y")) {
                String jsonArray = json.getString("resultList");
                JSONArray jArray = new JSONArray(jsonArray);
                cRetAry = new CPayResult[jArray.length()];

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject item = jArray.getJSONObject(i);

                    CPayResult cRet = new CPayResult();
                    cRet.isSuccess = "Y";
                    // Every successful result repeats the same top-level message, while bankRc,
                    // bankMsg and transNo come from each entry.
                    cRet.errorMessage = json.getString("message");
                    cRet.bankRc = item.getString("bankRc");
                    cRet.bankMsg = item.getString("bankMsg");
                    cRet.transNo = item.getString("transNo");
                    cRetAry[i] = cRet;
                }
            }
            else
            {
                cRetAry = new CPayResult[1];
                CPayResult cRet = new CPayResult();

                cRet.isSuccess      = "N";
                cRet.errorMessage   = json.getString("message");
                cRetAry[0]          = cRet;
            }
        }
        catch(Exception e) {
                errorCode = "Err02";
        }

        return cRetAry;
    }

    /**
     * Fetches the receipts for one clinic number, each with its visit details and a nested
     * AccountList of amounts. Sending and reading fail like payment: Err03 with text on a connect
     * timeout, Err02 otherwise. Unwrapping fails like getPayInfo: Err06 with the server's message
     * when isSuccess is not Y, and Err02 with text on a JSON error.
     */
    public CReceipt[] receiptList(String hospitalID, String clinicNumber, String language, String flag, String authKey) {
        errorCode = "";
        errorMessage = "";

        String url    = bankBaseUrl + "/BankPayJson/GetReceiptListJsonWithPost";
        String result = "";
        CReceipt[] cReceipt = new CReceipt[0];
        HttpClient client = null;
        if(url.trim().substring(0, 5).equalsIgnoreCase("https"))
        {
            client = bankHttpClient();
        }
        else
        {
            client = new DefaultHttpClient();
        }

        JSONObject json = new JSONObject();
        HttpResponse response;

        try
        {
            HttpPost post = new HttpPost(url);

            json.put("hospitalID", hospitalID);
            json.put("clinicNo", clinicNumber);
            json.put("language", language);
            json.put("flag", flag);
            json.put("authKey", authKey);

            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            post.setEntity(se);
            response = client.execute(post);
        }
        catch (ConnectTimeoutException e)
        {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
            return cReceipt;
        }
        catch (ClientProtocolException e)
        {
            errorCode = "Err02";
            return cReceipt;
        }
        catch(Exception e)
        {
            errorCode = "Err02";
            return cReceipt;
        }

        try
        {
            result = EntityUtils.toString(response.getEntity());
        }
        catch (ConnectTimeoutException e)
        {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
            result = "";
        }
        catch (ParseException e)
        {
            errorCode = "Err02";
            return cReceipt;
        }
        catch(Exception e)
        {
            errorCode = "Err02";
            return cReceipt;
        }

        try
        {
            result = result.replace("\\", "");
            result = result.replace("\"{", "{");
            result = result.replace("}\"", "}");
            json = new JSONObject(result);

            String jsonText = json.getString("GetReceiptListJsonWithPostResult");

            json = new JSONObject(jsonText);

            if(json.getString("isSuccess").equals("Y"))
            {
                String jsonArray = json.getString("resultList");
                JSONArray jArray = new JSONArray(jsonArray);
                cReceipt = new CReceipt[jArray.length()];

                for (int i = 0; i < jArray.length(); i++)
                {
                    json = jArray.getJSONObject(i);

                    CReceipt cR = new CReceipt();
                    cR.opdDate              = json.getString("opdDate");
                    cR.opdTimeName          = json.getString("opdTimeName");
                    cR.deptName             = json.getString("deptName");
                    cR.doctorName           = json.getString("doctorName");
                    // AccountList is itself a JSON string, parsed into one CAccount per element
                    // holding Category, NHIInsuranceAmt and PatientOwnAmt. An empty list gives an
                    // empty array, not null.
                    JSONArray jsonArray2 = new JSONArray(json.getString("AccountList"));
                    CAccount[] cAC = new CAccount[jsonArray2.length()];

                    for(int i2 = 0; i2 < jsonArray2.length(); ++i2)
                    {
                        JSONObject accountJson = jsonArray2.getJSONObject(i2);

                        CAccount cA = new CAccount();
                        cA.Category = accountJson.getString("Category");
                        cA.NHIInsuranceAmt = accountJson.getString("NHIInsuranceAmt");
                        cA.PatientOwnAmt = accountJson.getString("PatientOwnAmt");

                        cAC[i2] = cA;
                    }
                    cR.account = cAC;
                    cR.payAmt               = json.getString("payAmt");
                    cR.idNum                = json.getString("idNum");
                    cR.idNum_hidden         = json.getString("idNum_hidden");
                    cR.chartNo              = json.getString("chartNo");
                    cR.patientName          = json.getString("patientName");
                    cR.insuranceInfo        = json.getString("insuranceInfo");
                    cR.clinicNo             = json.getString("clinicNo");
                    cR.receiptNo            = json.getString("receiptNo");
                    cR.birthday             = json.getString("birthday");
                    cR.sex                  = json.getString("sex");
                    cR.transNo              = json.getString("transNo");
                    cR.transTime            = json.getString("transTime");

                    cReceipt[i] = cR;
                }
            }
            else
            {
                errorCode = "Err06";
                errorMessage = json.getString("message");
            }
        }
        catch(Exception e) {
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }

        return cReceipt;
    }

    /**
     * Reads the patient's current visit entries by GET. Unlike readAvailableData, a missing result
     * key is detected with has and gives Err08, and the result value is a JSON string that is
     * parsed a second time. Status N, or a success status with an empty ReturnT array, gives
     * ErrUser with UIMessage. An empty Status sets nothing and returns the empty array. Entries
     * that fail to parse leave null slots.
     */
    public CCurrentOpdInfo[] getCurrentOpdInfo(String hospital, String idType, String idNum, String birthday) {
        errorCode = "";
        errorMessage = "";
        CCurrentOpdInfo[] cCurrentOpdInfo = new CCurrentOpdInfo[0];

        final List<NameValuePair> nvPair;

        nvPair = new ArrayList<NameValuePair>();
        nvPair.add(new NameValuePair("hospital", hospital));
        nvPair.add(new NameValuePair("userIDType", idType));

        nvPair.add(new NameValuePair("userIDValue", idNum));

        // The key is written Birthday here, capitalised, while the SOAP requests use birthday.
        nvPair.add(new NameValuePair("Birthday", birthday));

        nvPair.add(new NameValuePair("authKey", Md5Util.getAuthKey()));

        String url = "https://iap.hospital.example/Web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/MiscJson/GetCurrentOpdInfoJsonWithGet";
        String responseText = httpGet(url, nvPair);
        responseText = responseText.trim();

        JSONObject json;
        try {
            json = new JSONObject(responseText);
        } catch (JSONException e) {
            e.printStackTrace();
            return cCurrentOpdInfo;
        }

        try {
            if (json.has("GetCurrentOpdInfoJsonWithGetResult")) {
                if (json.getString("GetCurrentOpdInfoJsonWithGetResult").length() > 0) {

                    String jsonText = json.getString("GetCurrentOpdInfoJsonWithGetResult");
                    json = new JSONObject(jsonText);

                    String Status = json.getString("Status");
                    String UIMessage = json.getString("UIMessage");

                    if ((Status != null) && (!Status.equals(""))) {
                        if (Status.equals("N")) {
                            errorCode = "ErrUser";
                            errorMessage = UIMessage;
                        } else { //查詢成功

                            String ReturnT = json.getString("ReturnT");
                            JSONArray jArray = new JSONArray(ReturnT);
                            if (jArray.length() == 0) {
                                errorCode = "ErrUser";
                                errorMessage = UIMessage;
                            }

                            if (jArray.length() > 0) {
                                cCurrentOpdInfo = new CCurrentOpdInfo[jArray.length()];

                                for (int i = 0; i < jArray.length(); i++) {
                                    CCurrentOpdInfo cCOI = new CCurrentOpdInfo();
                                    try {
                                        json = jArray.getJSONObject(i);
                                        cCOI.AssignDate = json.getString("AssignDate");
                                        cCOI.BloodDateTime = json.getString("BloodDateTime");
                                        cCOI.BloodLink = json.getString("BloodLink");
                                        cCOI.ChartOrIdNo = json.getString("ChartOrIdNo");
                                        cCOI.ErrorMessage = json.getString("ErrorMessage");
                                        cCOI.Notice = json.getString("Notice");
                                        cCOI.StatusType = json.getString("StatusType");

                                        cCurrentOpdInfo[i] = cCOI;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Err08 marks a result key that is present but empty. Any JSON error on the
                    // way, such as a missing Status, UIMessage or ReturnT, also ends as Err08
                    // here, with Json Exception, rather than Err02.
                    errorCode = "Err08";
                    errorMessage = "";
                }
            } else {
                errorCode = "Err08";
                errorMessage = "";
            }
        } catch (Exception e) {
            errorCode = "Err08";
            errorMessage = "Json Exception";
        }

        return cCurrentOpdInfo;
    }

    /**
     * Fetches a patient's drug list by GET, sending Source O with the MMODate and MnoNo values.
     * Each entry also receives the hospital argument, the PatientName from the wrapper, and a
     * date: the service's MMODate when it is eight characters long, otherwise the date the caller
     * asked for. Reporting follows getCurrentOpdInfo, except that a missing result key throws and
     * so reports Err08 with Json Exception through the catch.
     */
    public CDrugList[] getDrugList(String hospital, String idType, String idNum, String birthday, String mmoDate, String mnoNo) {
        errorCode = "";
        errorMessage = "";
        CDrugList[] cDrugList = new CDrugList[0];

        final List<NameValuePair> nvPair;

        nvPair = new ArrayList<NameValuePair>();
        nvPair.add(new NameValuePair("hospital", hospital));
        nvPair.add(new NameValuePair("Source", "O"));
        nvPair.add(new NameValuePair("userIDType", idType));
        nvPair.add(new NameValuePair("userIDValue", idNum));
        nvPair.add(new NameValuePair("Birthday", birthday));
        nvPair.add(new NameValuePair("MMODate", mmoDate));
        nvPair.add(new NameValuePair("MnoNo", mnoNo));
        nvPair.add(new NameValuePair("authKey", Md5Util.getAuthKey()));

        String url = "https://iap.hospital.example/web/PickUpMedicineSearchWebService/Service.svc/GetDrugList";
        String responseText = httpGet(url, nvPair);
        responseText = responseText.trim();

        JSONObject json;
        try {
            json = new JSONObject(responseText);
        } catch (JSONException e) {
            e.printStackTrace();
            return cDrugList;
        }

        try {
            if (json.getString("GetDrugListResult") != null && json.getString("GetDrugListResult").length() > 0) {
                String jsonText = json.getString("GetDrugListResult");
                Log.i("GetDrugListResult ", jsonText);
                json = new JSONObject(jsonText);

                String Status = json.getString("Status");
                String UIMessage = json.getString("UIMessage");
                // MMODate and PatientName are read from the wrapper before Status is checked. A
                // wrapper lacking either fails with Err08 even when Status would have been N.
                String resultDate = json.getString("MMODate");
                String patientName = json.getString("PatientName");

                if ((Status != null) && (!Status.equals(""))) {
                    if (Status.equals("N")) {
                        errorCode = "ErrUser";
                        errorMessage = UIMessage;
                    } else { //查詢成功

                        String ReturnT = json.getString("ReturnT");
                        JSONArray jArray = new JSONArray(ReturnT);
                        if (jArray.length() == 0) {
                            errorCode = "ErrUser";
                            errorMessage = UIMessage;
                        }

                        if (jArray.length() > 0) {
                            cDrugList = new CDrugList[jArray.length()];

                            for (int i = 0; i < jArray.length(); i++) {
                                CDrugList cDL = new CDrugList();
                                try {
                                    JSONObject item = jArray.getJSONObject(i);
                                    cDL.HOSPITALID = hospital;
                                    cDL.DEPT_NAME = item.getString("DEPT_NAME");
                                    cDL.DEPT_ID = item.getString("Dept_Code");
                                    cDL.ChineseName = item.getString("ChineseName");
                                    cDL.Day = item.getString("Day");
                                    cDL.DosageForm = item.getString("DosageForm");
                                    cDL.MedCode = item.getString("MedCode");
                                    cDL.ProductName = item.getString("ProductName");
                                    cDL.Time = item.getString("Time");
                                    cDL.Usage = item.getString("Usage");
                                    cDL.UsageAndDosage = item.getString("UsageAndDosage");
                                    cDL.MMO_NO = item.getString("MMO_NO");
                                    //回傳日期格式不正確時沿用查詢日期
                                    if (resultDate.length() == 8) {
                                        cDL.MMODate = resultDate;
                                    } else {
                                        cDL.MMODate = mmoDate;
                                    }
                                    cDL.USER_NAME = patientName;

                                    cDrugList[i] = cDL;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else {
                errorCode = "Err08";
                errorMessage = "";
            }
        } catch (Exception e) {
            errorCode = "Err08";
            errorMessage = "Json Exception";
        }

        return cDrugList;
    }

    public COPDSeq[] getOpdSeqList(String hospital, String noonType, String deptCode) {
        errorCode = "";
        errorMessage = "";

        COPDSeq[] copdSeq = new COPDSeq[0];

        String methodName = "GetOPDSeqListSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IOPDSeqQuerySoapPost/GetOPDSeqListSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("noonType", noonType);
        request.addProperty("deptCode", deptCode);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return copdSeq;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            copdSeq = new COPDSeq[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject) returnT.getProperty(i);
                COPDSeq cInfo = new COPDSeq();

                cInfo.CurrentSeq = tmpSObj.getProperty("CurrentSeq").toString();

                if("anyType{}".equals(tmpSObj.getProperty("DoctorName").toString()))
                    cInfo.Doctor = "";
                else
                {
                    //名稱沒有職稱時補上「醫師」
                    cInfo.Doctor = tmpSObj.getProperty("DoctorName").toString();
                    // Plain substring search anywhere in the name. Example: a name containing 主任
                    // stays unchanged, while a name with none of 主任, 教授, 秘書 or 醫師 gains 醫師 at the
                    // end.
                    if(
                        (cInfo.Doctor.indexOf("主任") == -1)
                     && (cInfo.Doctor.indexOf("教授") == -1)
                     && (cInfo.Doctor.indexOf("秘書") == -1)
                     && (cInfo.Doctor.indexOf("醫師") == -1)
                       )
                            cInfo.Doctor = cInfo.Doctor + "醫師";
                }

                cInfo.DoctorID = tmpSObj.getProperty("DoctorID").toString();
                cInfo.NoonType = tmpSObj.getProperty("NoonType").toString();
                cInfo.RealDeptNameCHT = tmpSObj.getProperty("RealDeptNameCHT").toString();
                cInfo.RealDeptNameEN =   tmpSObj.getProperty("RealDeptNameEN").toString();

                if("-".equals(tmpSObj.getProperty("TakePlaceDoctorName").toString()))
                    cInfo.TakePlaceDoctor = "-";
                else
                {
                    cInfo.TakePlaceDoctor =  tmpSObj.getProperty("TakePlaceDoctorName").toString();
                    if(
                            (cInfo.TakePlaceDoctor.indexOf("主任") == -1)
                                    && (cInfo.TakePlaceDoctor.indexOf("教授") == -1)
                                    && (cInfo.TakePlaceDoctor.indexOf("秘書") == -1)
                                    && (cInfo.TakePlaceDoctor.indexOf("醫師") == -1)
                            )
                        cInfo.TakePlaceDoctor = cInfo.TakePlaceDoctor + "醫師";
                }
                cInfo.TakePlaceDoctorID = tmpSObj.getProperty("TakePlaceDoctorID").toString();
                cInfo.DeptNameCHT = tmpSObj.getProperty("DeptNameCHT").toString();
                cInfo.DeptNameEN = tmpSObj.getProperty("DeptNameEN").toString();
                cInfo.DeptCode = tmpSObj.getProperty("DeptCode").toString();
                cInfo.orderFlag = tmpSObj.getProperty("orderFlag").toString();
                copdSeq[i] = cInfo;
            }
        }
        catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            errorCode = "Err02";
            errorMessage = "System Error\n" + e.toString();
        }
        return copdSeq;
    }

    /**
     * Lists queue progress for the visits of one patient, found by ID value and birthday. Rows are
     * mapped as in getOpdSeqList, but add PatientOPDNumber and omit orderFlag. Unexpected failures
     * report ErrUser with System Error 2 text.
     */
    public COPDSeq[] getPatientOpdProgress(String hospital, String patientNum, String birthday, String patientNumType, String homePlace) {
        errorCode = "";
        errorMessage = "";

        COPDSeq[] copdSeq = new COPDSeq[0];

        String methodName = "GetPatientOPDProgressSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IPatientQuerySoapPost/GetPatientOPDProgressSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/PatientQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("userIDValue", patientNum);
        request.addProperty("birthday", birthday);
        // noonType is always All, so the request covers every noon type.
        request.addProperty("noonType", "All");
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return copdSeq;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            copdSeq = new COPDSeq[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject) returnT.getProperty(i);
                COPDSeq cInfo = new COPDSeq();

                cInfo.CurrentSeq = tmpSObj.getProperty("CurrentSeq").toString();

                if("anyType{}".equals(tmpSObj.getProperty("DoctorName").toString()))
                    cInfo.Doctor = "";
                else
                {
                    cInfo.Doctor = tmpSObj.getProperty("DoctorName").toString();
                    if(
                            (cInfo.Doctor.indexOf("主任") == -1)
                                    && (cInfo.Doctor.indexOf("教授") == -1)
                                    && (cInfo.Doctor.indexOf("秘書") == -1)
                                    && (cInfo.Doctor.indexOf("醫師") == -1)
                            )
                        cInfo.Doctor = cInfo.Doctor + "醫師";
                }

                cInfo.DoctorID = tmpSObj.getProperty("DoctorID").toString();
                cInfo.NoonType = tmpSObj.getProperty("NoonType").toString();
                cInfo.RealDeptNameCHT = tmpSObj.getProperty("RealDeptNameCHT").toString();
                cInfo.RealDeptNameEN =   tmpSObj.getProperty("RealDeptNameEN").toString();

                if("anyType{}".equals(tmpSObj.getProperty("TakePlaceDoctorName").toString()))
                    cInfo.TakePlaceDoctor = "-";
                else
                {
                    cInfo.TakePlaceDoctor =  tmpSObj.getProperty("TakePlaceDoctorName").toString();
                    if(
                            (cInfo.TakePlaceDoctor.indexOf("主任") == -1)
                                    && (cInfo.TakePlaceDoctor.indexOf("教授") == -1)
                                    && (cInfo.TakePlaceDoctor.indexOf("秘書") == -1)
                                    && (cInfo.TakePlaceDoctor.indexOf("醫師") == -1)
                            )
                        cInfo.TakePlaceDoctor = cInfo.TakePlaceDoctor + "醫師";
                }
                cInfo.TakePlaceDoctorID = tmpSObj.getProperty("TakePlaceDoctorID").toString();
                cInfo.DeptNameCHT = tmpSObj.getProperty("DeptNameCHT").toString();
                cInfo.DeptNameEN = tmpSObj.getProperty("DeptNameEN").toString();
                cInfo.DeptCode = tmpSObj.getProperty("DeptCode").toString();
                cInfo.PatientOPDNumber = tmpSObj.getProperty("PatientOPDNumber").toString();
                copdSeq[i] = cInfo;
            }
        }
        catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            errorCode = "ErrUser";
            errorMessage = "System Error 2\n" + e.toString();
        }
        return copdSeq;
    }

    /**
     * Lists the departments known to the queue service (NetQuerySoap GetDeptList) as CDeptInfo
     * entries, shaped like getNetRegDeptInfos. Unexpected failures here report ErrUser rather than
     * Err02.
     */
    public CDeptInfo[] getDeptInfos(String hospital) {
        errorCode = "";
        errorMessage = "";

        CDeptInfo[] cDeptInfo = new CDeptInfo[0];

        String methodName = "GetDeptListSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IOPDSeqQuerySoapPost/GetDeptListSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try {
            ht.call(httpSoapAction, envelope);

            SoapObject response = (SoapObject)envelope.getResponse();

            //若 ReturnT 沒有資料
            if (response.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = response.getProperty("Remark").toString();
                return cDeptInfo;
            }

            SoapObject returnT = (SoapObject)response.getProperty("ReturnT");

            cDeptInfo = new CDeptInfo[returnT.getPropertyCount()];
            for (int i = 0 ; i< returnT.getPropertyCount(); i++) {
                SoapObject tmpSObj = (SoapObject)returnT.getProperty(i);
                CDeptInfo cInfo = new CDeptInfo();

                cInfo.DeptCode = tmpSObj.getProperty("DeptCode").toString();
                cInfo.DeptNameCHT = tmpSObj.getProperty("DeptNameCHT").toString();
                cInfo.DeptNameEN = tmpSObj.getProperty("DeptNameEN").toString();

                cDeptInfo[i] = cInfo;
            }
        }
        catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "System Error\n" + e.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            errorCode = "ErrUser";
            errorMessage = "System Error\n" + e.toString();
        }
        return cDeptInfo;
    }

    /**
     * Queries GetPatientIsFirst for one patient and returns IsFirst, Memo, ChartNo, HospitalCode,
     * PatientName and the outer Remark. A null birthday is sent as an empty string. ChartNo,
     * HospitalCode and PatientName fall back to empty strings when null. IsFirst and Memo must be
     * present, or the call ends with Err02 and a partly filled object.
     */
    public CPatientIsFirst getPatientIsFirst(String hospital, String patientNumbers, String birthday) {
        errorCode = "";
        errorMessage = "";

        CPatientIsFirst cPatientIsFirst = new CPatientIsFirst();

        String methodName = "GetPatientIsFirstSoapWithPost";
        String httpSoapAction = "http://tempuri.org/IPatientQuerySoapPost/GetPatientIsFirstSoapWithPost";
        String urlString = "https://iap.hospital.example/web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/PatientQuerySoap";

        SoapObject request = new SoapObject("http://tempuri.org/", methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        request.addProperty("hospital", hospital);
        request.addProperty("userIDValue", patientNumbers);
        if (birthday == null){
            request.addProperty("birthday", "");
        }else{
            request.addProperty("birthday", birthday);
        }
        request.addProperty("authKey", Md5Util.getAuthKey());

        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(serviceUrl(urlString));

        try
        {
            ht.call(httpSoapAction, envelope);

            SoapObject resultsRequestSOAP = (SoapObject)envelope.getResponse();

            Log.v("resultsRequestSOAP", resultsRequestSOAP.toString());

            //若 ReturnT 沒有資料
            if (resultsRequestSOAP.getProperty("ReturnT") == null) {
                errorCode = "ErrUser";
                errorMessage = resultsRequestSOAP.getProperty("Remark").toString();
                return cPatientIsFirst;
            }

            SoapObject tmpSObj = (SoapObject)resultsRequestSOAP.getProperty("ReturnT");

            if (tmpSObj.getProperty("ChartNo") != null) {
                cPatientIsFirst.ChartNo = tmpSObj.getProperty("ChartNo").toString();
            }else{
                cPatientIsFirst.ChartNo = "";
            }

            if (tmpSObj.getProperty("HospitalCode") != null) {
                cPatientIsFirst.HospitalCode = tmpSObj.getProperty("HospitalCode").toString();
            }else{
                cPatientIsFirst.HospitalCode = "";
            }
            cPatientIsFirst.IsFirst = tmpSObj.getProperty("IsFirst").toString();
            cPatientIsFirst.Memo = tmpSObj.getProperty("Memo").toString();
            // Remark is read from the outer response, not from ReturnT, and becomes empty when
            // null.
            cPatientIsFirst.ReMark = resultsRequestSOAP.getProperty("Remark")==null?"":resultsRequestSOAP.getPropertyAsString("Remark");

            if (tmpSObj.getProperty("PatientName") != null) {
                cPatientIsFirst.PatientName = tmpSObj.getProperty("PatientName").toString().replace(NULL_MARKER, "");
            }else{
                cPatientIsFirst.PatientName = "";
            }
        }
        catch (SocketTimeoutException e) {
            errorCode = "Err03";
            errorMessage = "error03\n" + e.toString();
        }
        catch (Exception e) {
            errorCode = "Err02";
            errorMessage = "error02 PatientIsFirst\n" + e.toString() + "\n";
        }
        return cPatientIsFirst;
    }

    /**
     * Loads the app's static content tree by GET. The result value is a JSON string holding
     * Status, UIMessage and a ReturnT string, which is parsed into an array and converted
     * recursively by parseStaticInfos. Status N, or an empty ReturnT, gives ErrUser with
     * UIMessage. A present but empty result gives Err08. Any JSON error, including a missing
     * result key, gives Err02 with Json Exception.
     */
    public CGetAppStaticInfo[] getAppStaticInfo(String hospital) {
        errorCode = "";
        errorMessage = "";

        CGetAppStaticInfo[] info = new CGetAppStaticInfo[0];

        String methodName = "GetAppStaticInfoJsonWithGet";
        String urlString = "https://iap.hospital.example/Web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/StaticContentJSON";

        final List<NameValuePair> nvPair;

        nvPair = new ArrayList<NameValuePair>();
        nvPair.add(new NameValuePair("hospital", hospital));
        // The key is written authkey here, while the other GET requests send authKey.
        nvPair.add(new NameValuePair("authkey", Md5Util.getAuthKey()));

        // The operation name is appended as a path segment of the StaticContentJSON address before
        // httpGet applies serviceUrl and the query.
        String strJson = httpGet(urlString+"/"+methodName, nvPair);
        strJson = strJson.trim();
        JSONObject jResult;
        try {
            jResult = new JSONObject(strJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return info;
        }

        try {
            if (jResult.getString("getAppStaticInfoResult") != null) {
                if (jResult.getString("getAppStaticInfoResult").length() > 0) {
                    strJson = jResult.getString("getAppStaticInfoResult");
                    jResult = new JSONObject(strJson);
                    String Status = jResult.getString("Status");
                    String UIMessage = jResult.getString("UIMessage");
                    if ((Status != null) && (!Status.equals(""))) {
                        if (Status .equals("N")){
                            errorCode = "ErrUser";
                            errorMessage = UIMessage;
                        }
                        else { //查詢成功


                            String ReturnT  = jResult.getString("ReturnT");
                            JSONArray jArray = new JSONArray(ReturnT);
                            if (jArray.length() == 0) {
                                errorCode   = "ErrUser";
                                errorMessage= UIMessage;
                            }

                            if (jArray.length() > 0) {
                                info = new CGetAppStaticInfo[jArray.length()];

                                info = this.parseStaticInfos(jArray);

                                Log.v("", "");
                            }
                        }
                    }

                }
                else
                {
                    errorCode = "Err08";
                    errorMessage = "";
                }
            }
            else
            {
                errorCode = "Err08";
                errorMessage = "";
            }

        } catch (Exception e) {
            errorCode = "Err02";
            errorMessage = "Json Exception";
        }
        return info;
    }

    /**
     * Loads parking entries (Count, Name and Url) by GET, sending only the hospital. Unlike the
     * static-content call, the result value is already a JSON object, and its ReturnT is an object
     * whose ParkingInfo array holds the entries. Status N gives ErrUser with UIMessage, a present
     * but empty result gives Err08, and any JSON error gives Err02. Each field read is also logged
     * at info level.
     */
    public CParking[] getParkingInfo(String hospital) {
        errorCode = "";
        errorMessage = "";

        CParking[] info = new CParking[0];

        String methodName = "GetParkingInfoJsonWithGet";
        String urlString = "https://iap.hospital.example/Web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/MiscJson";

        final List<NameValuePair> nvPair = new ArrayList<NameValuePair>();
        nvPair.add(new NameValuePair("hospital", hospital));
        String strJson = httpGet(urlString+"/"+methodName, nvPair);
        Log.i("EE", "strJson = " + strJson);

        strJson = strJson.trim();
        JSONObject jResult;
        try {
            jResult = new JSONObject(strJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return info;
        }

        try {
            if (jResult.getString("GetParkingInfoJsonWithGetResult") != null) {
                // getString renders a nested object as its JSON text, so this length test passes
                // for an object, which getJSONObject then reads.
                if (jResult.getString("GetParkingInfoJsonWithGetResult").length() > 0) {

                    jResult = jResult.getJSONObject("GetParkingInfoJsonWithGetResult");

                    String Status = jResult.getString("Status");
                    String UIMessage = jResult.getString("UIMessage");

                    Log.i("EE", "status = " + Status);
                    Log.i("EE", "UIMessage = " + UIMessage);

                    if ((Status != null) && (!Status.equals(""))) {
                        if (Status .equals("N")){
                            errorCode = "ErrUser";
                            errorMessage = UIMessage;
                        }
                        else { //查詢成功
                            jResult = jResult.getJSONObject("ReturnT");
                            JSONArray infoAry = jResult.getJSONArray("ParkingInfo");

                            Log.i("EE", "resultJson = " + jResult);
                            Log.i("EE", "infoAry = " + infoAry);

                            int myList = infoAry.length();

                            info = new CParking[myList];

                            for (int i = 0; i <infoAry.length() ; i++){

                                CParking temp = new CParking();
                                JSONObject currJObj = (JSONObject) infoAry.get(i);

                                Log.i("EE", "Count = " + currJObj.getString("Count"));
                                Log.i("EE", "Name = " + currJObj.getString("Name"));
                                Log.i("EE", "Url = " + currJObj.getString("Url"));

                                temp.Count = currJObj.getString("Count");
                                temp.Name = currJObj.getString("Name");
                                temp.Url = currJObj.getString("Url");

                                info[i] = temp;

                            }

                            Log.i("EE", "myList = " + myList);
                        }
                    }

                }
                else
                {
                    errorCode = "Err08";
                    errorMessage = "";
                }
            }
            else
            {
                errorCode = "Err08";
                errorMessage = "";
            }

        } catch (Exception e) {
            errorCode = "Err02";
            errorMessage = "Json Exception";
        }
        return info;
    }



    /**
     * Reads the current queue state of one kind of counter by GET, sending only the hospital. Each
     * ReturnT entry becomes a CQueryProgress holding its Place and one CProgressInfo per
     * CurrentQueueInfo element, with CurrentNo, Type, WaitingCount and Color. Status N gives
     * ErrUser with UIMessage, a present but empty result gives Err08, and any JSON error gives
     * Err02. type must be non-null, because it is compared before any error handling.
     */
    public CQueryProgress[] getQueryProgress(String hospital, String type) {
        errorCode = "";
        errorMessage = "";

        CQueryProgress[] cQueryProgress = new CQueryProgress[0];

        String methodName;
        String resultKey;
        String urlString = "https://iap.hospital.example/web/CalledLights/Service.svc";

        //type 2 為抽血進度,其餘為領藥進度
        if(type.equals("2")){
            methodName = "GetBloodProgress";
            resultKey = "GetBloodProgressResult";
        }else{
            methodName = "GetProgressOfMedicine";
            resultKey = "GetProgressOfMedicineResult";
        }
        // The operation name becomes the last path segment, and resultKey is that same name
        // followed by Result.
        urlString = urlString + "/" + methodName;

        final List<NameValuePair> nvPair;

        nvPair = new ArrayList<NameValuePair>();
        nvPair.add(new NameValuePair("hospital", hospital));

        String strJson = httpGet(urlString, nvPair);
        strJson = strJson.trim();

        JSONObject jResult;
        try {
            jResult = new JSONObject(strJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return cQueryProgress;
        }

        try {
            if (jResult.getString(resultKey) != null) {
                if (jResult.getString(resultKey).length() > 0) {
                    jResult = jResult.getJSONObject(resultKey);

                    String Status = jResult.getString("Status");
                    String UIMessage = jResult.getString("UIMessage");
                    if ((Status != null) && (!Status.equals(""))) {
                        if (Status .equals("N")){
                            errorCode = "ErrUser";
                            errorMessage = UIMessage;
                        }
                        else {
                            // ReturnT is a real JSON array here, not a string that has to be
                            // parsed again as in readAvailableData.
                            JSONArray jArray = jResult.getJSONArray("ReturnT");
                            cQueryProgress = new CQueryProgress[jArray.length()];

                            for (int i = 0; i < jArray.length(); i++) {
                                CQueryProgress cQP = new CQueryProgress();
                                JSONObject returnTTmp = (JSONObject) jArray.get(i);
                                // Each entry must carry CurrentQueueInfo. An empty one gives an
                                // empty CProgressInfo array, not null.
                                JSONArray jArrayTemp = returnTTmp.getJSONArray("CurrentQueueInfo");
                                CProgressInfo[] pInfo = new CProgressInfo[jArrayTemp.length()];
                                for (int j = 0; j < jArrayTemp.length(); j++) {
                                    CProgressInfo temp = new CProgressInfo();
                                    JSONObject currJObj = (JSONObject) jArrayTemp.get(j);
                                    temp.CurrentNo = currJObj.getString("CurrentNo");
                                    temp.Type = currJObj.getString("Type");
                                    temp.WaitingCount = currJObj.getString("WaitingCount");
                                    temp.Color = currJObj.getString("Color");

                                    pInfo[j] = temp;
                                }
                                cQP.queryInfo = pInfo;
                                // Place is read with get and toString, so a non-string value is
                                // accepted as text. A missing Place throws and stops the parse
                                // with Err02.
                                cQP.Place = returnTTmp.get("Place").toString();


                                cQueryProgress[i] = cQP;
                            }
                        }
                    }
                }
                else
                {
                    errorCode = "Err08";
                    errorMessage = "";
                }
            }
            else
            {
                errorCode = "Err08";
                errorMessage = "";
            }

        } catch (Exception e) {
            errorCode = "Err02";
            errorMessage = "Json Exception";
        }

        return cQueryProgress;
    }

    /**
     * Calls IsAbsentPatient for the patient and returns true only when ReturnT reads true. Any
     * other ReturnT, or an empty result value, returns false with errorCode empty. A body that is
     * not JSON, including the empty string from a failed GET, gives Err02. A missing key or field
     * gives Err02 with Json Exception. A false result therefore needs errorCode to tell a plain no
     * from a failure.
     */
    public boolean isAbsentPatient(String hospital, String userIDType, String userIDValue) {
        errorCode = "";
        errorMessage = "";

        final List<NameValuePair> nvPair;

        nvPair = new ArrayList<NameValuePair>();
        nvPair.add(new NameValuePair("userIDValue", userIDValue));
        nvPair.add(new NameValuePair("userIDType", userIDType));
        nvPair.add(new NameValuePair("hospital", hospital));
        nvPair.add(new NameValuePair("authKey", Md5Util.getAuthKey()));

        String responseText = httpGet("https://iap.hospital.example/WEB/BookingShellService/IsAbsentPatient.aspx", nvPair).trim();
        boolean result = false;

        JSONObject json;
        try {
            json = new JSONObject(responseText);
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike the list calls, an unparseable body sets Err02 here, so a failed GET is
            // distinguishable from a plain false.
            errorCode = "Err02";
            return false;
        }

        try {
            if (json.getString("IsAbsentPatientResult") != null && json.getString("IsAbsentPatientResult").length() > 0) {
                json = json.getJSONObject("IsAbsentPatientResult");

                //欄位缺少時會拋出例外
                json.getString("StatusType");
                json.getString("StatusMessage");
                String ReturnT = json.getString("ReturnT");

                // getString turns a JSON boolean into its text, so both a true literal and the
                // string true count.
                if ((ReturnT != null) && (ReturnT.equals("true"))) {
                    result = true;
                }
            }
        } catch (Exception e) {
            errorCode = "Err02";
            errorMessage = "Json Exception";
        }

        return result;
    }

    /**
     * Cancels one pick-up booking, identified by date, noon, px_code, pick-up count and MedNo. It
     * returns true only when ReturnT in the CancelPickResult object reads true. Failures are
     * reported as in isAbsentPatient: Err02 for a non-JSON body or a missing field, and no error
     * code for a false or empty result.
     */
    public boolean cancelPick(String hospital, String pickupDate, String pickupNoon, String pxCode, String pickupTimes, String medNo, String userIDValue, String userIDType) {
        errorCode = "";
        errorMessage = "";

        final List<NameValuePair> nvPair;

        nvPair = new ArrayList<NameValuePair>();
        nvPair.add(new NameValuePair("hospital", hospital));
        // The pick-up fields are sent under snake-case keys such as pickup_date and px_code, while
        // the identity and auth keys keep camel case. The service reads them by these exact names.
        nvPair.add(new NameValuePair("pickup_date", pickupDate));
        nvPair.add(new NameValuePair("pickup_noon", pickupNoon));
        nvPair.add(new NameValuePair("px_code", pxCode));
        nvPair.add(new NameValuePair("pickup_times", pickupTimes));
        nvPair.add(new NameValuePair("med_no", medNo));
        nvPair.add(new NameValuePair("userIDValue", userIDValue));
        nvPair.add(new NameValuePair("userIDType", userIDType));
        nvPair.add(new NameValuePair("authKey", Md5Util.getAuthKey()));

        String responseText = httpGet("https://iap.hospital.example/WEB/BookingShellService/CancelPick.aspx", nvPair).trim();
        boolean result = false;

        JSONObject json;
        try {
            json = new JSONObject(responseText);
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = "Err02";
            return false;
        }

        try {
            if (json.getString("CancelPickResult") != null && json.getString("CancelPickResult").length() > 0) {
                json = json.getJSONObject("CancelPickResult");

                json.getString("StatusType");
                json.getString("StatusMessage");
                String ReturnT = json.getString("ReturnT");

                if ((ReturnT != null) && (ReturnT.equals("true"))) {
                    result = true;
                }
            }
        } catch (Exception e) {
            errorCode = "Err02";
            errorMessage = "Json Exception";
        }

        return result;
    }

    /**
     * Books one pick-up with the same fields as cancelPick plus department and patient name, and
     * without MedNo. It returns true only when ReturnT in the ConfirmPickResult object reads true.
     * Errors are reported as in cancelPick.
     */
    public boolean confirmPick(String hospital, String pickupDate, String pickupDept, String pickupNoon, String pxCode, String pickupTimes, String patientName, String userIDValue, String userIDType) {
        errorCode = "";
        errorMessage = "";

        final List<NameValuePair> nvPair;

        nvPair = new ArrayList<NameValuePair>();
        nvPair.add(new NameValuePair("hospital", hospital));
        nvPair.add(new NameValuePair("pickup_date", pickupDate));
        nvPair.add(new NameValuePair("pickup_dept", pickupDept));
        nvPair.add(new NameValuePair("pickup_noon", pickupNoon));
        nvPair.add(new NameValuePair("px_code", pxCode));
        nvPair.add(new NameValuePair("pickup_times", pickupTimes));
        nvPair.add(new NameValuePair("pickup_patientname", patientName));
        nvPair.add(new NameValuePair("userIDValue", userIDValue));
        nvPair.add(new NameValuePair("userIDType", userIDType));
        nvPair.add(new NameValuePair("authKey", Md5Util.getAuthKey()));

        String responseText = httpGet("https://iap.hospital.example/WEB/BookingShellService/ConfirmPick.aspx", nvPair).trim();
        boolean result = false;

        JSONObject json;
        try {
            json = new JSONObject(responseText);
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = "Err02";
            return false;
        }

        try {
            if (json.getString("ConfirmPickResult") != null && json.getString("ConfirmPickResult").length() > 0) {
                json = json.getJSONObject("ConfirmPickResult");

                json.getString("StatusType");
                json.getString("StatusMessage");
                String ReturnT = json.getString("ReturnT");

                if ((ReturnT != null) && (ReturnT.equals("true"))) {
                    result = true;
                }
            }
        } catch (Exception e) {
            errorCode = "Err02";
            errorMessage = "Json Exception";
        }

        return result;
    }
}
