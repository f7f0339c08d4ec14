package tw.org.zalbeto.app.android.dataclass;

import android.util.Log;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import tw.org.zalbeto.app.android.netreg.ApiClient;

/**
 * Blood-draw, cancer bed and dental booking calls of the hospital's service: a JSON object is
 * POSTed and the reply text is returned as it is, or "" when the call fails (never null).
 */
public class WebService {

    private static final String BASE_URL = "https://iap.hospital.example/Web/WebApp/MobileAppServicePublic/FuncIndex/SOAP.svc/";

    private static final Gson gson = new Gson();

    public WebService() {
    }

    public String getBloodCanBook(String hospital, String authKey) {
        return post("BloodJson/GetBloodCanBookingJsonWithPost", "hospital", hospital, "authKey", authKey);
    }

    public String getBloodRecordJsonWithPost(String hospital, String idNo, String authKey) {
        return post("BloodJson/GetBloodRecordJsonWithPost", "hospital", hospital, "idNo", idNo, "authKey", authKey);
    }

    public String addBloodBookingJsonWithPost(String hospital, String idNo, String date, String sectionId, String authKey) {
        return post("BloodJson/AddBloodBookingJsonWithPost", "hospital", hospital, "idNo", idNo, "date", date, "sectionId", sectionId, "authKey", authKey);
    }

    /**
     * Cancels a blood-draw booking: the patient's ID, the date (yyyyMMdd) and the section.
     */
    public String deletBloodBookingJsonWithPost(String hospital, String idNo, String authKey, String date, String sectionId) {
        return post("BloodJson/DelectBloodBookingJsonWithPost", "hospital", hospital, "idNo", idNo, "date", date, "sectionId", sectionId, "authKey", authKey);
    }

    public String getCancerQueryList(String hospitalId, String idNumber, String birthday, String authKey) {
        return post("PatientJson/GetPatientBedJsonWithPost", "hospital", hospitalId, "idNo", idNumber, "birthday", birthday, "authKey", authKey);
    }

    public String getToothRsvQueryList(String hospitalId, String idNumber, String birthday, String authKey) {
        return post("PatientJson/GetPatientToothJsonWithPost", "hospital", hospitalId, "idNo", idNumber, "birthday", birthday, "authKey", authKey);
    }

    /** Posts the name/value pairs as one JSON object. */
    private String post(String operation, String... pairs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        try {
            return new ApiClient().doPost(BASE_URL + operation, gson.toJson(map));
        } catch (Exception e) {
            Log.i("WebService", operation + " failed: " + e);
            return "";
        }
    }
}
