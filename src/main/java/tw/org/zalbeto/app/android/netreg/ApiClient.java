/*
 * Sends JSON POST requests to the backend with OkHttp and turns the replies into objects with
 * Gson. doPost does the network exchange, and postAndParse wraps it with serialization and parsing
 * and rethrows any failure. The two endpoint methods each build a parameter map and call
 * postAndParse. They turn any exception into an empty result object carrying the error text, so
 * they never throw. One OkHttp client and one Gson instance are shared by every instance of the
 * class.
 */
package tw.org.zalbeto.app.android.netreg;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tw.org.zalbeto.app.android.dataclass.ApiResponse;
import tw.org.zalbeto.app.android.dataclass.CGetOPDProcessUrlJsonWithPost;
import tw.org.zalbeto.app.android.dataclass.CGetPersonSecurityUrlJsonWithPost;

/**
 * 後端 Web
 */
public class ApiClient {

    /**
     * One client serves every call. A connect or write that stalls past 20 seconds, or a read that
     * waits past 30, fails the call with an exception, which the endpoint methods turn into an
     * error message.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private static final Gson gson = new Gson();
    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * 呼叫後端 Web API，方法使用 Post
     *
     * @param targetURL 後端 Web API 網址
     * @param urlParameters Post 的 parameterm 物件
     * @param targetClass 後端回傳的物件類別
     * @return 回傳的結果
     */
    public ApiResponse postAndParse(String targetURL, Object urlParameters, Class targetClass) throws Exception {
        try {
            String result = this.doPost(targetURL, gson.toJson(urlParameters));
            Object parsed = gson.fromJson(result, targetClass);
            // Gson yields null for an empty reply body, so this check turns that case into an
            // error instead of a null result.
            if (parsed == null) {
                throw new Exception("Failed to parse JSON, result is null.");
            }
            // If targetClass is not an ApiResponse type, this cast throws ClassCastException, and
            // the catch below wraps it like any other failure.
            return (ApiResponse)parsed;
        } catch (Exception ex) {
            String message = ex.toString();
            NotifyHelper.reportTagged("executePostApi", "JSON parsing failed: " + message);
            throw new Exception("Failed to parse JSON response", ex);
        }
    }

    /**
     * 取得各院區的網址
     * @param hospitalId HospitalId
     * @param noonType NoonType
     * @param deptCode 科別代碼
     * @return 網址物件
     */
    public CGetOPDProcessUrlJsonWithPost getOpdProcessUrl(String hospitalId, String noonType, String deptCode) {

        CGetOPDProcessUrlJsonWithPost result;

        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("hospital", hospitalId);
            map.put("noonType", noonType);
            map.put("deptCode", deptCode);
            map.put("authKey", Md5Util.getAuthKey());

            result = (CGetOPDProcessUrlJsonWithPost)postAndParse("https://api.service.example/Web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/NetQueryJson/GetOPDProcessUrlJsonWithPost", map, CGetOPDProcessUrlJsonWithPost.class);

        } catch (Exception ex) {
            // On any failure the caller gets a fresh object whose error message holds the
            // exception text, so callers check that message rather than catching.
            result = new CGetOPDProcessUrlJsonWithPost();
            result.setErrMsg(ex.toString());
        }
        return result;
    }

    /**
     * 取得個人安全相關的網址
     * @return 網址物件
     */
    public CGetPersonSecurityUrlJsonWithPost getPersonSecurityUrl() {

        CGetPersonSecurityUrlJsonWithPost result;

        try {
            Map<String, String> map = new HashMap<String, String>();

            result = (CGetPersonSecurityUrlJsonWithPost)postAndParse("https://api.service.example/WEB/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/MiscJson/GetPersonSecurityUrlJsonWithPost", map, CGetPersonSecurityUrlJsonWithPost.class);

        } catch (Exception ex) {
            result = new CGetPersonSecurityUrlJsonWithPost();
            result.setErrMsg(ex.toString());
        }
        return result;
    }

    public String doPost(String url, String jsonTxt) throws Exception {

        NotifyHelper.report("post: " + jsonTxt);
        RequestBody reqBody = RequestBody.create(jsonTxt, jsonMediaType);

        Request request = new Request.Builder()
                .url(NetRegClient.serviceUrl(url))
                .post(reqBody)
                .build();

        // The call runs synchronously on the calling thread. Try-with-resources closes the
        // response on every path, including the throw below.
        try (Response resp = httpClient.newCall(request).execute()) {
            String responseText = resp.body().string();
            NotifyHelper.report( "post end:" + responseText);

            // The body is read before the status check so that a non-2xx reply's text appears in
            // the message, e.g. "Unexpected code 500 body: ...".
            if (!resp.isSuccessful()) {
                throw new Exception("Unexpected code " + resp.code() + " body: " + responseText);
            }

            return responseText;
        }
    }
}
