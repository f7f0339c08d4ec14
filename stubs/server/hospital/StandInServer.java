// Part of the stand-in for the hospital's web services: the HTTP server and every operation.
package hospital;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hospital.HospitalData.*;
import tw.org.zalbeto.app.android.netreg.Md5Util;

/** Serves the app's SOAP, GET and POST operations, pages and photos; answers come from the hospital's state. */
public final class StandInServer {

    private static final String AUTH_ERROR = "驗證碼錯誤";
    private static final String NO_PATIENT = "查無病患資料";
    private static final String BIRTHDAY_ERROR = "出生日期與病歷資料不符";
    private static final String SOAP_BASE = "/web/webapp/mobileappservicepublic/funcindex/soap.svc/";
    private static final String BANK_BASE = "/web/webapp/mobileappservicepublic/funcindex/bankpay.svc/bankpayjson/";
    private static final String SHELL = "/web/bookingshellservice/";
    private static final String[] BANK_OPS = {"AuthenticateJsonWithPost", "CompleteAuthenticateJsonWithPost",
        "GetBankByHospitalJsonWithPost", "GetPayInfoJsonWithPost", "PaymentJsonWithPost", "GetReceiptListJsonWithPost"};
    private static final String XML = "text/xml; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final DateTimeFormatter YMD = HospitalData.YMD;
    private static final DateTimeFormatter SLASH = HospitalData.SLASH;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    // The photo of every doctor: a 48 x 48 PNG.
    private static final String PHOTO = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAIAAADYYG7QAAAAhUlEQVR42u3WyxGAIBAEUfI0JvMxro7AswerAIfPrtNFAO8A7JbjvLY6xSCDDDIoPohnK0G8NxtEXZNAtDQcRHt/AtGbQQYZFBXkjzHiLNtx2lea1myM2u0s75KvWqiz3KGNnv1eo4NviUEokoHQJQChLheIMXWCGJlBchDjMygziFkFAN0XGFZvsJo02AAAAABJRU5ErkJggg==";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService pool;
    private final HospitalData data = new HospitalData(LocalDate.now());
    private final Random random = new Random();

    private StandInServer(HttpServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free port. */
    public static StandInServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            });
            StandInServer s = new StandInServer(http, pool);
            http.createContext("/", s::handle);
            http.setExecutor(pool);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String origin() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The certify code issued to the member, or null. */
    public String certifyCode(String memberID) {
        synchronized (data) {
            String[] m = data.members.get(memberID);
            return m == null ? null : m[1];
        }
    }

    /** The doctor of today's session of a division at a site and noon (0 morning). */
    public String doctorToday(String hospital, int noon, String deptCode) {
        synchronized (data) {
            return data.session(hospital, data.today, noon, deptCode).doctor.cht;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in hospital services at " + s.origin() + " (start the app with -Dnetreg.service="
                + s.origin() + ")");
        new CountDownLatch(1).await();
    }

    // ---- HTTP plumbing ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null || host.isEmpty() ? origin() : "http://" + host;
            synchronized (data) {
                reply = route(ex.getRequestURI().getRawPath().toLowerCase(), query(ex.getRequestURI().getRawQuery()), body, base);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, TEXT, "stand-in error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply route(String path, Map<String, String> q, byte[] body, String base) {
        String rest = path.startsWith(SOAP_BASE) ? path.substring(SOAP_BASE.length()) : "";
        if (rest.matches("[a-z]+soap")) {
            return soap(body, base);
        }
        if (path.startsWith(BANK_BASE)) {
            return bank(path.substring(BANK_BASE.length()), parseJson(body));
        }
        JsonObject in = parseJson(body);
        switch (rest.isEmpty() ? path : rest) {
            case "miscjson/getcurrentopdinfojsonwithget":
                return json("GetCurrentOpdInfoJsonWithGetResult", currentOpdInfo(q, base));
            case "staticcontentjson/getappstaticinfojsonwithget":
                return json("getAppStaticInfoResult", staticInfo(q, base));
            case "miscjson/getparkinginfojsonwithget":
                return json("GetParkingInfoJsonWithGetResult", parking(q, base));
            case "netqueryjson/getopdprocessurljsonwithpost":
                return json("GetOPDProcessUrlJsonWithPostResult", opdProcessUrl(in, base));
            case "miscjson/getpersonsecurityurljsonwithpost":
                return json("GetPersonSecurityUrlJsonWithPostResult", new JsonPrimitive(base + "/PersonalData.html"));
            case "bloodjson/getbloodcanbookingjsonwithpost":
                return json("GetBloodCanBookingJsonWithPostResult", bloodSlots(in, false));
            case "bloodjson/getbloodrecordjsonwithpost":
                return json("GetBloodRecordJsonWithPostResult", bloodSlots(in, true));
            case "bloodjson/addbloodbookingjsonwithpost":
                return json("AddBloodBookingJsonWithPostResult", blood(in, true));
            case "bloodjson/delectbloodbookingjsonwithpost":
            case "bloodjson/deletbloodbookingjsonwithpost":
                return json("DelectBloodBookingJsonWithPostResult", blood(in, false));
            case "patientjson/getpatientbedjsonwithpost":
                return json("GetPatientBedJsonWithPostResult", bookings(in, data.beds));
            case "patientjson/getpatienttoothjsonwithpost":
                return json("GetPatientToothJsonWithPostResult", bookings(in, data.teeth));
            case "/web/pickupmedicinesearchwebservice/service.svc/getdruglist":
                return json("GetDrugListResult", drugList(q));
            case "/web/calledlights/service.svc/getbloodprogress":
                return json("GetBloodProgressResult", progress(q, true));
            case "/web/calledlights/service.svc/getprogressofmedicine":
                return json("GetProgressOfMedicineResult", progress(q, false));
            case SHELL + "readavailablepickupdata.aspx":
                return json("ReadAvailablePickUpResult", readAvailable(q, false));
            case SHELL + "readavailablecanceldata.aspx":
                return json("ReadAvailableCancelResult", readAvailable(q, true));
            case SHELL + "isabsentpatient.aspx":
                return json("IsAbsentPatientResult", isAbsent(q));
            case SHELL + "confirmpick.aspx":
                return json("ConfirmPickResult", pick(q, true));
            case SHELL + "cancelpick.aspx":
                return json("CancelPickResult", pick(q, false));
            case SHELL + "showmessage.aspx":
                return page("慢性處方箋預約領藥說明", HospitalData.hospitalName(get(q, "hospital"))
                        + "慢性處方箋第二次以後之調劑，可於可預約日期內線上預約，預約日請攜帶健保卡至門診藥局領藥。");
            case "/personaldata.html":
                return page("個人資料保護聲明", "本院依個人資料保護法蒐集、處理及利用您的個人資料，僅用於醫療服務、掛號及聯繫。");
            case "/opdprocess.html":
                return opdProcessPage(q);
            case "/info.html":
                return page(HospitalData.hospitalName(get(q, "hospital")) + " " + get(q, "topic"), "詳情請洽服務台 07-3121101。");
            default:
                String id = path.replaceAll("^/photo/(\\w+)\\.png$", "$1").toUpperCase();
                if (data.doctors.containsKey(id)) {
                    return new Reply(200, "image/png", Base64.getDecoder().decode(PHOTO));
                }
                return new Reply(404, TEXT, "not found: " + path);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (!part.isEmpty()) {
                m.putIfAbsent(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(eq < 0 ? "" : part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String get(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v.trim();
    }

    private static JsonObject parseJson(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** A body value as trimmed text, "" when absent; the key matches exactly, then without case. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        for (Map.Entry<String, JsonElement> en : o.entrySet()) {
            e = e == null && en.getKey().equalsIgnoreCase(key) ? en.getValue() : e;
        }
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    /** A JSON object from name, value pairs. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Boolean
                    ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v == null ? "" : String.valueOf(v)));
        }
        return o;
    }

    private static Reply json(String key, JsonElement value) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(obj(key, value)));
    }

    private static Reply page(String title, String text) {
        return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h2>" + title + "</h2><p>" + text + "</p></body></html>");
    }

    /** Md5Util's rule: upper-case hex MD5 of salt + GMT yyyyMMddHH, this hour or the last. */
    static boolean authOk(String key) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        for (int i = 0; i < 2 && key != null; i++) {
            String stamp = now.minusHours(i).format(DateTimeFormatter.ofPattern("yyyyMMddHH"));
            if (Md5Util.md5Hex(("YOUR_AUTH_SALT" + stamp).getBytes(StandardCharsets.UTF_8)).toUpperCase().equals(key.trim())) {
                return true;
            }
        }
        return false;
    }

    // ---- shared rules ----

    /** "0"/"AM", "1"/"PM", "2"/"Night"; anything else (ALL, All, 3) means every noon: -1. */
    private static int noonOf(String v) {
        switch (v.trim().toLowerCase()) {
            case "0": case "am": return 0;
            case "1": case "pm": return 1;
            case "2": case "night": return 2;
            default: return -1;
        }
    }

    /** yyyyMMdd, yyyy/MM/dd or yyyy-MM-dd...; null when it is not a date. */
    private static LocalDate dateOf(String v) {
        String d = v == null ? "" : v.replaceAll("[^0-9]", "");
        try {
            return d.length() < 8 ? null : LocalDate.parse(d.substring(0, 8), YMD);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private boolean ended(Session s) {
        return s.date.isBefore(data.today)
                || s.date.equals(data.today) && LocalTime.now().isAfter(LocalTime.parse(HospitalData.NOON_END[s.noon]));
    }

    private String statusType(Session s) {
        return s.closed ? "Closed" : ended(s) ? "NetRegShowOnly" : s.full() ? "RegFull" : "Normal";
    }

    private String statusComment(Session s) {
        return s.closed ? s.comment : ended(s) ? "已停止網路掛號" : s.full() ? "已額滿" : s.comment;
    }

    /** A division code, its department's code, or "" for all. */
    private static boolean inDept(Division div, String code) {
        return code.isEmpty() || div.code.equals(code) || div.deptCode.equals(code);
    }

    private boolean knownDept(String code) {
        return data.divisions.values().stream().anyMatch(d -> inDept(d, code) && !code.isEmpty());
    }

    /** Today's call number: one patient every 5 minutes from the start. */
    private int currentSeq(Session s) {
        LocalTime start = LocalTime.parse(HospitalData.NOON_START[s.noon]);
        if (!s.date.equals(data.today) || s.closed || LocalTime.now().isBefore(start)) {
            return 0;
        }
        return (int) Math.min(Duration.between(start, LocalTime.now()).toMinutes() / 5 + 1, s.nextSeq - 1);
    }

    // ---- SOAP ----

    private Reply soap(byte[] body, String base) {
        Soap.Request rq;
        try {
            rq = Soap.parse(body);
        } catch (Exception e) {
            return new Reply(500, XML, Soap.fault("Bad SOAP request: " + e.getMessage()));
        }
        if (!rq.op.matches("\\w+SoapWithPost(V2)?")) {
            return new Reply(500, XML, Soap.fault("Unknown operation: " + rq.op));
        }
        Soap.El result;
        if (rq.op.startsWith("GetArr")) {
            result = places(rq.has("countryCode") ? rq.get("countryCode") : null, rq.has("zoneCode") ? rq.get("zoneCode") : null);
        } else if (!authOk(rq.get("authKey"))) {
            result = rq.op.startsWith("NetRegCancel") ? cancelResult("F", AUTH_ERROR, null, null)
                    : rq.op.endsWith("V2") ? regResult("F", AUTH_ERROR, null, null, null) : remark(AUTH_ERROR);
        } else {
            result = soapOp(rq, rq.get("hospital").trim().toUpperCase(), base);
        }
        return new Reply(200, XML, Soap.envelope(rq.op, result));
    }

    private static Soap.El remark(String message) {
        return Soap.el("r").leaf("Remark", message);
    }

    private static Soap.El list(List<Soap.El> rows) {
        Soap.El returnT = Soap.el("ReturnT");
        rows.forEach(returnT::add);
        return single(returnT);
    }

    private static Soap.El single(Soap.El returnT) {
        return Soap.el("r").add(returnT);
    }

    private static Soap.El regResult(String status, String message, Session s, Integer seq, Patient p) {
        Doctor d = seq == null ? null : s.seeing();
        return single(Soap.row("ReturnT", "ChartNo", p == null ? "" : p.chartNo, "DoctorID", d == null ? "" : d.id,
                "DoctorName", d == null ? "" : d.cht, "OPDSeqNo", seq,
                "PatientName", p == null ? "" : p.name, "StatusMessage", message, "StatusType", status));
    }

    private static Soap.El cancelResult(String status, String message, Integer seq, Patient p) {
        return single(Soap.row("ReturnT", "ChartNo", p == null ? "" : p.chartNo, "IDNo", p == null ? "" : p.idNo,
                "OtherData", "", "PatientName", p == null ? "" : p.name, "ReplyNo", seq,
                "StatusMessage", message, "StatusType", status));
    }

    private Soap.El soapOp(Soap.Request rq, String hospital, String base) {
        String deptCode = rq.get("deptCode").trim();
        switch (rq.op) {
            case "GetDiseaseConditionSoapWithPost":
                return symptoms(rq.get("keyword").trim());
            case "NetRegRepeatSoapWithPostV2":
            case "NetRegFirstWithAreaSoapWithPostV2":
                return registerOp(rq, hospital);
            case "NetRegCancelRepeatSoapWithPost":
                return cancelOp(rq, hospital);
            default:
                break;
        }
        if (HospitalData.hospitalIndex(hospital) < 0 && !("ALL".equals(hospital) && rq.op.contains("ByDoctorID"))) {
            return remark("查無此院區：" + hospital);
        }
        switch (rq.op) {
            case "GetNetRegDeptListSoapWithPost":
            case "GetDoctorDeptListSoapWithPost":
                return deptList(deptCode);
            case "GetDeptListSoapWithPost":
                return deptList("*");
            case "GetNetRegDoctorListSoapWithPost":
            case "GetDoctorListSoapWithPost":
                return doctorList(hospital, deptCode, rq.op.startsWith("GetNetReg"), base);
            case "GetDoctorInfoSoapWithPost":
                return doctorInfo(hospital, rq.get("doctorID").trim().toUpperCase(), base);
            case "GetNetRegDateListSoapWithPost":
                return dateList(hospital);
            case "GetNetRegScheduleByDeptCodeSoapWithPost":
            case "GetNetRegScheduleByRegDateSoapWithPost":
            case "GetNetRegScheduleByDoctorIDSoapWithPost":
                return schedules(rq, hospital, deptCode);
            case "GetOPDSeqListSoapWithPost":
                return opdSeqList(hospital, noonOf(rq.get("noonType")), deptCode);
            case "NetRegQueryRepeatSoapWithPost":
                return queryRegistrations(hospital, data.patient(rq.get("userIDType"), rq.get("userIDValue")), rq.get("birthday"));
            default:
                break;
        }
        // The patient queries send the ID number or chart number without a type.
        Patient p = data.patient("", rq.get("userIDValue"));
        if ("GetPatientIsFirstSoapWithPost".equals(rq.op)) {
            return isFirst(hospital, p, rq.get("birthday"));
        }
        if (p == null || !HospitalData.birthdayMatches(p, rq.get("birthday"))) {
            return remark(p == null ? NO_PATIENT : BIRTHDAY_ERROR);
        }
        switch (rq.op) {
            case "GetPatientExamSoapWithPost":
                return recList(data.exams, hospital, p, "PatientExam");
            case "GetPatientLongPXSoapWithPost":
                return recList(data.longPx, hospital, p, "PatientLongPX");
            case "GetPatientAggregateSoapWithPost":
                return single(Soap.row("ReturnT", "ExamCount", recs(data.exams, hospital, p).size(),
                        "LongPXCount", recs(data.longPx, hospital, p).size(), "Memo", HospitalData.hospitalName(hospital)
                        + "資料，查詢時間 " + LocalDateTime.now().format(STAMP), "RegCount", sessionsOf(hospital, p, false).size(),
                        "ScheduleBedCount", recs(data.beds, hospital, p).size(), "ToothCount", recs(data.teeth, hospital, p).size()));
            case "GetPatientOPDProgressSoapWithPost":
                List<Soap.El> rows = new ArrayList<>();
                for (Session s : sessionsOf(hospital, p, true)) {
                    rows.add(seqRow(s, "").leaf("PatientOPDNumber", s.seats.get(p)));
                }
                return list(rows);
            default:
                return remark("Unknown operation: " + rq.op);
        }
    }

    /** Countries (both null), a country's zones, or a zone's villages. */
    private Soap.El places(String countryCode, String zoneCode) {
        List<Soap.El> rows = new ArrayList<>();
        String[][] zones = HospitalData.ZONES;
        for (int i = 0; i < (countryCode == null && zoneCode == null ? HospitalData.COUNTRIES.length : zones.length); i++) {
            if (countryCode == null && zoneCode == null) {
                rows.add(Soap.row("AreaData", "Code", HospitalData.COUNTRIES[i][0], "Name", HospitalData.COUNTRIES[i][1]));
            } else if (countryCode != null && zones[i][0].equalsIgnoreCase(countryCode.trim())) {
                rows.add(Soap.row("AreaData", "Code", zones[i][1], "Name", zones[i][2]));
            } else if (zoneCode != null && zones[i][1].equalsIgnoreCase(zoneCode.trim())) {
                for (int v = 0; v < 3; v++) {
                    rows.add(Soap.row("AreaData", "Code", zones[i][1] + "00" + (v + 1),
                            "Name", HospitalData.VILLAGES[(i + v) % HospitalData.VILLAGES.length]));
                }
            }
        }
        return rows.isEmpty() ? remark("查無資料") : list(rows);
    }

    private Soap.El symptoms(String keyword) {
        List<Soap.El> rows = new ArrayList<>();
        for (String[] s : HospitalData.SYMPTOMS) {
            if (keyword.isEmpty() || s[0].contains(keyword) || s[2].contains(keyword)) {
                Soap.El row = Soap.row("DiseaseCondition", "Description", s[0], "RecommendDeptCHT", s[2]);
                rows.add(s[1].isEmpty() ? row : row.leaf("RecommendDeptCode", s[1]));
            }
        }
        return rows.isEmpty() ? remark("查無符合「" + keyword + "」的症狀") : list(rows);
    }

    /** "" gives the departments, a department's code its divisions, "*" every division. */
    private Soap.El deptList(String deptCode) {
        List<Soap.El> rows = new ArrayList<>();
        Set<String> groups = new HashSet<>();
        for (Division v : data.divisions.values()) {
            if (deptCode.isEmpty() && groups.add(v.deptCode)) {
                rows.add(Soap.row("DeptInfo", "DeptCode", v.deptCode, "DeptNameCHT", v.deptCht, "DeptNameEN", v.deptEn));
            } else if (deptCode.equals("*") || inDept(v, deptCode) && !deptCode.isEmpty()) {
                rows.add(Soap.row("DeptInfo", "DeptCode", v.code, "DeptNameCHT", v.cht, "DeptNameEN", v.en));
            }
        }
        return rows.isEmpty() ? remark("查無此科別：" + deptCode) : list(rows);
    }

    private Soap.El doctorList(String hospital, String deptCode, boolean netReg, String base) {
        if (!netReg && !deptCode.isEmpty() && !knownDept(deptCode)) {
            return remark("查無此科別：" + deptCode);
        }
        Set<Doctor> seen = new LinkedHashSet<>();
        for (Doctor d : data.doctors.values()) {
            for (Session s : data.sessions.values()) {
                if (s.doctor == d && s.hospital.equals(hospital) && (netReg || inDept(s.div, deptCode)) && seen.add(d)) {
                    break;
                }
            }
        }
        List<Soap.El> rows = new ArrayList<>();
        for (Doctor d : seen) {
            rows.add(netReg ? Soap.row("DoctorInfo", "DoctorID", d.id, "DoctorName", d.cht)
                    : Soap.row("DoctorInfo", "DoctorID", d.id, "DoctorNameCHT", d.cht, "DoctorNameEN", d.en,
                    "PhotoUrl", base + "/photo/" + d.id + ".png"));
        }
        return list(rows);
    }

    private Soap.El doctorInfo(String hospital, String doctorID, String base) {
        Doctor d = data.doctors.get(doctorID);
        if (d == null) {
            return remark("查無此醫師資料：" + doctorID);
        }
        Set<String> times = new LinkedHashSet<>();
        for (Session s : data.sessions.values()) {
            if (s.hospital.equals(hospital) && s.doctor == d && s.date.isBefore(data.today.plusDays(7))) {
                times.add("週" + "一二三四五六日".charAt(s.date.getDayOfWeek().getValue() - 1) + HospitalData.NOON_CHT[s.noon]);
            }
        }
        return single(Soap.row("ReturnT", "Contact", d.contact, "CurrentJobTitle", d.div.cht + "主治醫師",
                "Degree", "醫學系醫學士", "ExperienceJobTitle", d.div.cht + "總醫師", "ExpertSkill", d.skill,
                "Licenses", d.div.deptCht + "專科醫師", "Note", times.isEmpty() ? "本院區近期無門診"
                        : HospitalData.hospitalName(hospital) + "門診：" + String.join("、", times),
                "PhotoUrl", base + "/photo/" + d.id + ".png"));
    }

    private Soap.El dateList(String hospital) {
        List<Soap.El> rows = new ArrayList<>();
        Set<LocalDate> dates = new LinkedHashSet<>();
        for (Session s : data.sessions.values()) {
            if (s.hospital.equals(hospital) && dates.add(s.date)) {
                rows.add(Soap.row("DateInfo", "DayOfWeek", s.date.getDayOfWeek().getValue(), "RegDate", s.date + "T00:00:00"));
            }
        }
        return list(rows);
    }

    private Soap.El schedules(Soap.Request rq, String hospital, String deptCode) {
        int noon = noonOf(rq.get("noonType"));
        String doctorID = rq.get("doctorID").trim().toUpperCase();
        LocalDate date = dateOf(rq.get("regDate"));
        if (rq.op.contains("ByDeptCode") && !knownDept(deptCode)) {
            return remark("查無此科別：" + deptCode);
        }
        if (rq.op.contains("ByRegDate") && date == null) {
            return remark("日期格式錯誤：" + rq.get("regDate"));
        }
        if (rq.op.contains("ByDoctorID") && !data.doctors.containsKey(doctorID)) {
            return remark("查無此醫師資料：" + doctorID);
        }
        List<Soap.El> rows = new ArrayList<>();
        for (Session s : data.sessions.values()) {
            boolean match = ("ALL".equals(hospital) || s.hospital.equals(hospital)) && (noon < 0 || s.noon == noon)
                    && (rq.op.contains("ByDeptCode") ? inDept(s.div, deptCode) : date != null ? s.date.equals(date)
                    : s.doctor.id.equals(doctorID) || s.takePlace != null && s.takePlace.id.equals(doctorID));
            if (match) {
                Division v = s.div;
                rows.add(Soap.row("ScheduleInfo", "Classify", "一般門診", "DeptCode", v.code, "DeptGroup", v.deptCode,
                        "DeptNameCHT", v.cht, "DeptNameEN", v.en, "DeptNote", v.note, "DoctorID", s.doctor.id,
                        "DoctorName", s.doctor.cht, "Hospital", s.hospital, "IsAvailable", "Normal".equals(statusType(s)),
                        "IsTakePlace", s.takePlace != null, "NoonType", HospitalData.NOON[s.noon],
                        "RegDate", s.date + "T00:00:00", "RoomLocation", "門診大樓" + (v.room + 1) / 2 + "樓",
                        "RoomNameCHT", "第" + v.room + "診", "RoomNameEN", "Room " + v.room,
                        "StatusComment", statusComment(s), "StatusType", statusType(s),
                        "TakePlaceDoctorID", s.takePlace == null ? "" : s.takePlace.id,
                        "TakePlaceDoctorName", s.takePlace == null ? "" : s.takePlace.cht));
            }
        }
        return list(rows);
    }

    private Soap.El registerOp(Soap.Request rq, String hospital) {
        boolean first = rq.op.startsWith("NetRegFirst");
        int noon = noonOf(rq.get("noonNo"));
        LocalDate date = dateOf(rq.get("regDate"));
        Session s = date == null || noon < 0 ? null : data.session(hospital, date, noon, rq.get("deptCode").trim());
        Patient p = data.patient(rq.get("userIDType"), rq.get("userIDValue"));
        String problem = first && p != null ? "您已有本院病歷（病歷號 " + p.chartNo + "），請使用複診掛號"
                : first ? firstVisitProblem(rq) : p == null ? NO_PATIENT + "，初診請使用初診掛號" : null;
        if (problem == null) {
            problem = s == null ? "查無此診次，請重新查詢門診表" : s.closed ? "本診次" + s.comment + "，無法掛號"
                    : ended(s) ? "本診次已停止網路掛號" : s.seats.containsKey(p)
                    ? "您已掛過此診次，請勿重複掛號" : s.full() ? "本診次已額滿" : null;
        }
        if (problem != null) {
            return regResult("F", problem, null, null, first ? null : p);
        }
        if (first) {
            p = data.addPatient(rq.get("userIDValue").trim(), rq.get("userIDType").trim().toUpperCase(), null,
                    rq.get("patientName").trim(), rq.get("sex").trim().toUpperCase(), rq.get("birthday").replaceAll("[^0-9]", ""),
                    rq.get("tel1").trim(), rq.get("address").trim());
        }
        return regResult("0", "掛號成功", s, s.take(p), p);
    }

    private static String firstVisitProblem(Soap.Request rq) {
        String idNo = rq.get("userIDValue").trim().toUpperCase();
        String type = rq.get("userIDType").trim().toUpperCase();
        boolean ok = "T".equals(type) ? HospitalData.validTaiwanId(idNo) && "12".indexOf(idNo.charAt(1)) >= 0
                : "R".equals(type) ? HospitalData.validTaiwanId(idNo) || idNo.matches("[A-Z][A-D][0-9]{8}")
                : "P".equals(type) && idNo.matches("[A-Z0-9]{5,20}");
        LocalDate birthday = dateOf(rq.get("birthday"));
        return !ok ? "證件號碼格式錯誤" : rq.get("patientName").trim().isEmpty() ? "請輸入姓名"
                : !rq.get("sex").trim().toUpperCase().matches("[MF]") ? "性別錯誤"
                : birthday == null || birthday.isAfter(LocalDate.now()) ? "出生日期錯誤"
                : (rq.get("tel1") + rq.get("tel2")).trim().isEmpty() ? "請輸入聯絡電話" : null;
    }

    private Soap.El cancelOp(Soap.Request rq, String hospital) {
        Patient p = data.patient(rq.get("userIDType"), rq.get("userIDValue"));
        int noon = noonOf(rq.get("noonNo"));
        LocalDate date = dateOf(rq.get("regDate"));
        Session s = date == null || noon < 0 ? null : data.session(hospital, date, noon, rq.get("deptCode").trim());
        Integer seq = s == null ? null : s.seats.get(p);
        String problem = p == null ? NO_PATIENT : !HospitalData.birthdayMatches(p, rq.get("birthday")) ? BIRTHDAY_ERROR
                : seq == null ? "查無此筆掛號資料" : ended(s) ? "已過看診時間，無法取消" : null;
        if (problem != null) {
            return cancelResult("F", problem, null, p);
        }
        s.seats.remove(p);
        return cancelResult("0", "取消掛號成功", seq, p);
    }

    private Soap.El queryRegistrations(String hospital, Patient p, String birthday) {
        if (p == null || !HospitalData.birthdayMatches(p, birthday)) {
            return remark(p == null ? NO_PATIENT : BIRTHDAY_ERROR);
        }
        Soap.El queryList = Soap.el("QueryList");
        for (Session s : sessionsOf(hospital, p, false)) {
            queryList.add(Soap.row("QueryInfo", "RegDate", s.date + "T00:00:00", "RegDeptCode", s.div.code,
                    "RegDeptNameCHT", s.div.cht, "RegDoctorID", s.seeing().id, "RegDoctorName", s.seeing().cht,
                    "RegNoon", HospitalData.NOON[s.noon], "RegOPDSeqNo", s.seats.get(p)));
        }
        return single(Soap.el("ReturnT").leaf("ChartNo", p.chartNo).leaf("PatientName", p.name).add(queryList));
    }

    /** The sessions at the site the patient has booked, from today on (or today only), by date and noon. */
    private List<Session> sessionsOf(String hospital, Patient p, boolean todayOnly) {
        List<Session> list = new ArrayList<>();
        for (Session s : data.sessions.values()) {
            if (s.hospital.equals(hospital) && s.seats.containsKey(p) && !s.date.isBefore(data.today)
                    && (!todayOnly || s.date.equals(data.today))) {
                list.add(s);
            }
        }
        return list;
    }

    private Soap.El isFirst(String hospital, Patient p, String birthday) {
        if (p == null) {
            return single(Soap.row("ReturnT", "HospitalCode", hospital, "IsFirst", "true", "Memo", "查無病歷資料，請使用初診掛號"));
        }
        if (!HospitalData.birthdayMatches(p, birthday)) {
            // No chart number: the app shows the Memo and stops.
            return single(Soap.row("ReturnT", "HospitalCode", hospital, "IsFirst", "false", "Memo", BIRTHDAY_ERROR));
        }
        return single(Soap.row("ReturnT", "ChartNo", p.chartNo, "HospitalCode", hospital, "IsFirst", "false",
                "Memo", "複診病患", "PatientName", p.name));
    }

    /** The patient's records at the site that have not ended, by date. */
    private List<Rec> recs(List<Rec> all, String hospital, Patient p) {
        List<Rec> list = new ArrayList<>();
        for (Rec r : all) {
            if (r.hospital.equalsIgnoreCase(hospital) && r.patient == p && !r.last.isBefore(data.today)) {
                list.add(r);
            }
        }
        list.sort((a, b) -> a.date.compareTo(b.date));
        return list;
    }

    private Soap.El recList(List<Rec> all, String hospital, Patient p, String rowName) {
        List<Soap.El> rows = new ArrayList<>();
        for (Rec r : recs(all, hospital, p)) {
            Soap.El row = Soap.row(rowName, "ChartNo", p.chartNo, "PatientName", p.name);
            r.f.forEach(row::leaf);
            rows.add(row);
        }
        return list(rows);
    }

    private Soap.El opdSeqList(String hospital, int noon, String deptCode) {
        List<Soap.El> rows = new ArrayList<>();
        for (Session s : data.sessions.values()) {
            if (s.hospital.equals(hospital) && s.date.equals(data.today) && (noon < 0 || s.noon == noon) && inDept(s.div, deptCode)) {
                String flag = s.closed ? "休診" : ended(s) ? "停掛" : s.full() ? "額滿" : "可掛號";
                rows.add(seqRow(s, "-").leaf("orderFlag", flag));
            }
        }
        return list(rows);
    }

    private Soap.El seqRow(Session s, String noSubstitute) {
        return Soap.row("OPDSeq", "CurrentSeq", currentSeq(s), "DeptCode", s.div.code, "DeptNameCHT", s.div.cht,
                "DeptNameEN", s.div.en, "DoctorID", s.doctor.id, "DoctorName", s.doctor.cht,
                "NoonType", HospitalData.NOON[s.noon], "RealDeptNameCHT", s.div.cht, "RealDeptNameEN", s.div.en,
                "TakePlaceDoctorID", s.takePlace == null ? "" : s.takePlace.id,
                "TakePlaceDoctorName", s.takePlace == null ? noSubstitute : s.takePlace.cht);
    }

    // ---- JSON over GET ----

    /** {Status, UIMessage, ReturnT}; Status "N" is a refusal. */
    private static JsonObject status(String message, JsonElement returnT, boolean ok) {
        return obj("Status", ok ? "Y" : "N", "UIMessage", message, "ReturnT", returnT);
    }

    private Patient patientOf(Map<String, String> q) {
        return data.patient(get(q, "userIDType"), get(q, "userIDValue"));
    }

    /** The patient a GET names, birthday checked, or the refusal text. */
    private Object queryPatient(Map<String, String> q) {
        Patient p = patientOf(q);
        return !authOk(q.get("authKey")) ? AUTH_ERROR : p == null ? NO_PATIENT
                : HospitalData.birthdayMatches(p, q.get("Birthday")) ? p : BIRTHDAY_ERROR;
    }

    private JsonObject currentOpdInfo(Map<String, String> q, String base) {
        Object who = queryPatient(q);
        if (!(who instanceof Patient)) {
            return status((String) who, new JsonArray(), false);
        }
        Patient p = (Patient) who;
        String hospital = get(q, "hospital").toUpperCase();
        JsonArray rows = new JsonArray();
        for (Session s : sessionsOf(hospital, p, true)) {
            rows.add(obj("AssignDate", s.date.format(YMD), "BloodDateTime", HospitalData.NOON_START[s.noon] + "~"
                    + HospitalData.NOON_END[s.noon], "BloodLink", base + "/Info.html?topic=checkin&hospital=" + hospital,
                    "ChartOrIdNo", p.chartNo, "ErrorMessage", "", "Notice", s.div.cht + " " + s.seeing().cht + "醫師 "
                    + HospitalData.NOON_CHT[s.noon] + "診 第" + s.seats.get(p) + "號，請持QR碼報到", "StatusType", "Y"));
        }
        for (BloodSlot b : data.bloodSlots) {
            if (b.booked.contains(p) && b.date.equals(data.today) && "KMHK".equals(hospital)) {
                rows.add(obj("AssignDate", b.date.format(YMD), "BloodDateTime", b.start + "~" + b.end,
                        "BloodLink", base + "/Info.html?topic=blood&hospital=" + hospital, "ChartOrIdNo", p.chartNo,
                        "ErrorMessage", "", "Notice", b.area + "抽血，請空腹8小時", "StatusType", "Y"));
            }
        }
        return status(rows.size() == 0 ? "今日無門診或抽血資料" : "", rows, true);
    }

    private JsonObject drugList(Map<String, String> q) {
        Object who = queryPatient(q);
        String found = get(q, "MMODate").replaceAll("[^0-9]", "");
        JsonArray rows = new JsonArray();
        for (Prescription rx : data.prescriptions) {
            boolean match = rx.patient == who && rx.hospital.equalsIgnoreCase(get(q, "hospital")) && (get(q, "MnoNo").isEmpty()
                    ? rx.date.equals(dateOf(found)) : rx.mmoNo.equalsIgnoreCase(get(q, "MnoNo")));
            for (int i = 0; match && i < rx.drugs.length; i++) {
                String[] d = HospitalData.DRUGS[rx.drugs[i]];
                // Acetaminophen is for three days at most; the rest last the whole supply.
                rows.add(obj("ChineseName", d[2], "DEPT_NAME", rx.div.cht, "Day", d[0].equals("ACE500") ? Math.min(3, rx.days)
                        : rx.days, "DosageForm", d[3], "Dept_Code", rx.div.code, "MMO_NO", rx.mmoNo, "MedCode", d[0],
                        "ProductName", d[1], "Time", d[6], "Usage", d[4], "UsageAndDosage", d[5]));
                found = rx.date.format(YMD);
            }
        }
        JsonObject r = who instanceof Patient ? status(rows.size() == 0 ? "查無領藥資料" : "", rows, true)
                : status((String) who, rows, false);
        r.addProperty("MMODate", found);
        r.addProperty("PatientName", who instanceof Patient ? ((Patient) who).name : "");
        return r;
    }

    private JsonObject staticInfo(Map<String, String> q, String base) {
        String hospital = get(q, "hospital").toUpperCase();
        if (!authOk(q.get("authkey")) || HospitalData.hospitalIndex(hospital) < 0) {
            return status(authOk(q.get("authkey")) ? "查無此院區" : AUTH_ERROR, new JsonArray(), false);
        }
        String u = base + "/Info.html?hospital=" + hospital + "&topic=";
        JsonArray traffic = new JsonArray(), phones = new JsonArray(), info = new JsonArray(), tree = new JsonArray();
        for (String t : new String[] {"大眾運輸", "自行開車", "停車收費"}) {
            traffic.add(obj("ContentTitle", t, "URL", u + enc(t)));
        }
        for (Division d : data.divisions.values()) {
            phones.add(obj("ContentTitle", d.cht + " " + d.tel, "URL", u + enc(d.cht)));
        }
        // The app lists the SubCategory of entry staticType: 0 the hospital information, 1 the traffic.
        info.add(obj("ContentTitle", HospitalData.hospitalName(hospital) + "簡介", "URL", u + enc("簡介")));
        info.add(obj("ContentTitle", "門診時間", "URL", u + enc("門診時間")));
        info.add(obj("ContentTitle", "各科電話", "SubCategory", phones));
        tree.add(obj("ContentTitle", "院區介紹", "SubCategory", info));
        tree.add(obj("ContentTitle", "交通資訊", "SubCategory", traffic));
        return status("", tree, true);
    }

    private JsonObject parking(Map<String, String> q, String base) {
        String hospital = get(q, "hospital").toUpperCase();
        int h = HospitalData.hospitalIndex(hospital);
        JsonArray rows = new JsonArray();
        LocalTime now = LocalTime.now();
        double load = now.getHour() >= 8 && now.getHour() < 18 ? 0.92 - Math.abs(now.getHour() - 11) * 0.06 : 0.3;
        String[][] lots = {{"第一停車場（門診大樓地下室）", "320"}, {"第二停車場（急診大樓旁）", "150"}, {"機車停車場", "500"}};
        for (int i = 0; i < lots.length && h >= 0; i++) {
            int free = Math.max(0, (int) (Integer.parseInt(lots[i][1]) * (1 - load)) - (now.getMinute() + i * 7) % 11 - h);
            rows.add(obj("Count", free, "Name", lots[i][0], "Url", i == 1 ? "" : base + "/Info.html?hospital="
                    + hospital + "&topic=" + enc(lots[i][0])));
        }
        return status(h < 0 ? "查無此院區" : "", obj("ParkingInfo", rows), h >= 0);
    }

    /** Two counters a place, moving with the time of day. */
    private JsonObject progress(Map<String, String> q, boolean blood) {
        int h = HospitalData.hospitalIndex(get(q, "hospital"));
        int minutes = (int) Duration.between(LocalTime.of(7, 30), LocalTime.now()).toMinutes();
        int booked = blood ? data.bloodSlots.stream().filter(b -> b.date.equals(data.today)).mapToInt(b -> b.booked.size()).sum() : 0;
        String[] places = blood ? new String[] {"一樓抽血櫃檯", "二樓抽血櫃檯"} : new String[] {"門診藥局", "兒科藥局"};
        String[] types = blood ? new String[] {"一般", "優先"} : new String[] {"一般領藥", "慢性處方箋"};
        String[] colors = {"#2E7D32", "#C62828", "#1565C0", "#EF6C00"};
        JsonArray rows = new JsonArray();
        for (int i = 0; i < places.length && h >= 0; i++) {
            JsonArray info = new JsonArray();
            for (int k = 0; k < 2; k++) {
                boolean open = minutes >= 0 && minutes < 810;
                info.add(obj("Color", colors[2 * i + k], "CurrentNo", open ? 1000 * (4 * k + 1) + i * 100 + minutes / (2 + 7 * k) : 0,
                        "Type", types[k], "WaitingCount", open ? (minutes + 3 * i + 5 * k) % 9 + 2 + booked : 0));
            }
            rows.add(obj("CurrentQueueInfo", info, "Place", places[i]));
        }
        return status(h < 0 ? "查無此院區" : "", rows, h >= 0);
    }

    // ---- refill pick-ups (BookingShellService) ----

    /** {StatusType, StatusMessage, ReturnT}. */
    private static JsonObject shell(String message, JsonElement returnT, boolean ok) {
        return obj("StatusType", ok ? "Y" : "N", "StatusMessage", message, "ReturnT", returnT);
    }

    private JsonObject readAvailable(Map<String, String> q, boolean cancellable) {
        Patient p = patientOf(q);
        if (!authOk(q.get("authKey")) || p == null) {
            return shell(p == null ? NO_PATIENT : AUTH_ERROR, new JsonArray(), false);
        }
        JsonArray rows = new JsonArray();
        for (Refill r : data.refills) {
            if (r.patient != p || !r.hospital.equalsIgnoreCase(get(q, "hospital")) || (r.booked != null) != cancellable) {
                continue;
            }
            JsonObject row = obj("PatientName", p.name, "PickUpDEPT", r.div.cht, "PickUpNoonNo", "1",
                    "PickUpPXCode", r.pxCode, "PickUpTimes", r.times, "RegisterDate", r.registerDate + "T00:00:00");
            if (cancellable) {
                row.addProperty("PickUpDate", r.booked + "T00:00:00");
                row.addProperty("MedNo", r.medNo);
                row.addProperty("CanCancelBooking", r.booked.isAfter(data.today) ? "Y" : "N");
            } else {
                List<String> dates = new ArrayList<>();
                r.dates.stream().filter(d -> !d.isBefore(data.today)).forEach(d -> dates.add(d.format(YMD)));
                row.addProperty("PickUpDate", String.join(",", dates));
                row.addProperty("CanBooking", r.canBook && !dates.isEmpty() ? "Y" : "N");
            }
            rows.add(row);
        }
        return shell(rows.size() == 0 ? "查無資料" : "", rows, true);
    }

    private JsonObject isAbsent(Map<String, String> q) {
        Patient p = patientOf(q);
        boolean ok = authOk(q.get("authKey")) && p != null;
        return shell(!ok ? (p == null ? NO_PATIENT : AUTH_ERROR) : p.absent ? "您曾多次預約未領藥，暫停線上預約" : "",
                new JsonPrimitive(ok && p.absent), ok);
    }

    /** Books (confirm) or cancels a pick-up; pickup_dept and pickup_patientname are not checked (the app sends odd values). */
    private JsonObject pick(Map<String, String> q, boolean confirm) {
        Patient p = patientOf(q);
        Refill r = null;
        for (Refill x : data.refills) {
            r = x.patient == p && x.hospital.equalsIgnoreCase(get(q, "hospital")) && x.pxCode.equalsIgnoreCase(get(q, "px_code"))
                    && x.times.equals(get(q, "pickup_times")) ? x : r;
        }
        LocalDate date = dateOf(get(q, "pickup_date"));
        String medNo = get(q, "med_no");
        String problem = !authOk(q.get("authKey")) ? AUTH_ERROR : p == null ? NO_PATIENT : !confirm
                ? (r == null || r.booked == null || !r.booked.equals(date) || !medNo.isEmpty() && !medNo.equalsIgnoreCase(r.medNo)
                ? "查無此筆預約" : !r.booked.isAfter(data.today) ? "領藥當日無法取消預約" : null)
                : p.absent ? "您曾多次預約未領藥，暫停線上預約" : r == null ? "查無此處方箋"
                : r.booked != null ? "此處方箋已預約 " + r.booked.format(SLASH) : !r.canBook ? "尚未到可預約期間"
                : date == null || date.isBefore(data.today) || !r.dates.contains(date) ? "此日期不可預約" : null;
        if (problem == null) {
            r.booked = confirm ? date : null;
            r.medNo = confirm ? String.format("MN%04d", data.nextMedNo++) : null;
        }
        return shell(problem != null ? problem : confirm ? "預約成功" : "取消成功", new JsonPrimitive(problem == null), problem == null);
    }

    // ---- bank pay (BankPayJson) ----

    private Reply bank(String opPath, JsonObject in) {
        String op = null;
        for (String name : BANK_OPS) {
            op = name.equalsIgnoreCase(opPath) ? name : op;
        }
        if (op == null) {
            return new Reply(404, TEXT, "not found: " + opPath);
        }
        JsonObject result = !authOk(str(in, "authKey")) ? bankResult(AUTH_ERROR, null)
                : op.startsWith("Authenticate") ? authenticate(in)
                : op.startsWith("Complete") ? completeAuthenticate(in)
                : op.startsWith("GetBank") ? bankByHospital(in)
                : op.startsWith("GetPayInfo") ? payInfo(in)
                : op.startsWith("Payment") ? payment(in) : receipts(in);
        // The client deletes every \ and the quotes around braces, so no text may hold \ " { or }.
        clean(result);
        return json(op + "Result", result);
    }

    /** {isSuccess, message, resultList}; a null list is a refusal. */
    private static JsonObject bankResult(String message, JsonArray list) {
        return obj("isSuccess", list != null ? "Y" : "N", "message", message, "resultList", list != null ? list : new JsonArray());
    }

    private static JsonArray one(JsonObject row) {
        JsonArray a = new JsonArray();
        a.add(row);
        return a;
    }

    private static void clean(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                if (en.getValue().isJsonPrimitive()) {
                    en.setValue(new JsonPrimitive(en.getValue().getAsString().replaceAll("[\\\\\"{}\\p{Cntrl}\\u2028\\u2029]", "")));
                } else {
                    clean(en.getValue());
                }
            }
        } else if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(StandInServer::clean);
        }
    }

    private JsonObject authenticate(JsonObject in) {
        String phone = str(in, "phoneNum");
        if (HospitalData.hospitalIndex(str(in, "hospitalID")) < 0 || !phone.matches("09[0-9]{8}")) {
            return bankResult(phone.matches("09[0-9]{8}") ? "查無此院區" : "手機號碼格式錯誤", null);
        }
        String id = String.format("M%06d", data.members.size() + 1);
        String[] m = {str(in, "eqptNo").isEmpty() ? "E" + id.substring(1) : str(in, "eqptNo"), String.format("%06d", random.nextInt(1000000))};
        data.members.put(id, m);
        System.out.println("[stand-in] certify code for member " + id + " (phone " + phone + "): " + m[1]);
        return bankResult("認證碼已傳送至 " + phone, one(obj("eqptNo", m[0], "memberID", id)));
    }

    private JsonObject completeAuthenticate(JsonObject in) {
        String[] m = data.members.get(str(in, "memberID"));
        String problem = m == null ? "查無此會員" : !m[0].equals(str(in, "eqptNo")) ? "裝置資料不符"
                : !m[1].equals(str(in, "certifyCode")) ? "認證碼錯誤" : null;
        return bankResult(problem != null ? problem : "認證成功", problem != null ? null : new JsonArray());
    }

    private JsonObject bankByHospital(JsonObject in) {
        String[] b = HospitalData.bank(str(in, "bankNo"));
        return b == null ? bankResult("不支援此銀行：" + str(in, "bankNo"), null)
                : bankResult("", one(obj("bankFee", b[2], "bankNa", b[1], "bankNo", b[0])));
    }

    private Bill bill(String hospital, String clinicNo) {
        for (Bill b : data.bills) {
            if (b.hospital.equalsIgnoreCase(hospital) && b.clinicNo.equalsIgnoreCase(clinicNo.trim())) {
                return b;
            }
        }
        return null;
    }

    private static boolean belongs(Bill b, String idNum) {
        return idNum.isEmpty() || b.patient.idNo.equalsIgnoreCase(idNum) || b.patient.chartNo.equals(idNum);
    }

    private JsonObject payInfo(JsonObject in) {
        String hospital = str(in, "hospitalID");
        boolean paid = "Y".equalsIgnoreCase(str(in, "payStatus"));
        JsonArray list = new JsonArray();
        if (!str(in, "clinicNo").isEmpty()) {
            // A scanned bill: idNum is the chart number, the last 8 characters.
            Bill b = bill(hospital, str(in, "clinicNo"));
            String problem = b == null || !belongs(b, str(in, "idNum")) ? "查無此筆繳費資料"
                    : b.paid != paid ? (b.paid ? "此筆費用已繳清" : "此筆費用尚未繳費") : null;
            return problem != null ? bankResult(problem, null) : bankResult("", one(payRow(b)));
        }
        Patient p = data.patient("", str(in, "idNum"));
        if (p == null || !HospitalData.birthdayMatches(p, str(in, "birthday"))) {
            return bankResult(p == null ? NO_PATIENT : BIRTHDAY_ERROR, null);
        }
        for (Bill b : data.bills) {
            if (b.patient == p && b.hospital.equalsIgnoreCase(hospital) && b.paid == paid) {
                list.add(payRow(b));
            }
        }
        return bankResult(list.size() == 0 ? "查無資料" : "", list);
    }

    private static JsonObject payRow(Bill b) {
        Patient p = b.patient;
        return obj("birthday", p.birthday, "chartNo", p.chartNo, "clinicNo", b.clinicNo, "deptName", b.div.cht,
                "doctorName", b.div.doctors.get(0).cht, "idNum", p.idNo, "lockYN", b.locked ? "Y" : "N",
                "opdDate", b.opdDate.format(YMD), "opdTimeName", HospitalData.NOON_CHT[b.noon], "patientName", p.name,
                "payAmt", b.amount);
    }

    /** Pays payList ("clinicNo:amount,..."): bills of one patient, unpaid, unlocked, at their amount. */
    private JsonObject payment(JsonObject in) {
        List<Bill> paying = new ArrayList<>();
        int sum = 0;
        for (String item : str(in, "payList").split(",")) {
            String[] parts = item.trim().split(":");
            Bill b = bill(str(in, "hospitalID"), parts[0]);
            String no = "單號 " + parts[0].trim();
            String problem = item.trim().isEmpty() ? "" : b == null ? "查無繳費" + no : b.paid ? no + " 已繳費"
                    : b.locked ? no + " 資料異常，無法線上繳費，請洽批價櫃檯"
                    : parts.length < 2 || !parts[1].trim().equals(String.valueOf(b.amount)) ? no + " 金額不符"
                    : str(in, "idNum").isEmpty() || !belongs(b, str(in, "idNum"))
                    || !paying.isEmpty() && paying.get(0).patient != b.patient
                    ? "繳費資料與病患不符" : null;
            if (problem == null && !paying.contains(b)) {
                paying.add(b);
                sum += b.amount;
            } else if (problem != null && !problem.isEmpty()) {
                return bankResult(problem, null);
            }
        }
        String[] bank = HospitalData.bank(str(in, "outBank"));
        String problem = paying.isEmpty() ? "請選擇繳費資料" : bank == null ? "不支援此銀行：" + str(in, "outBank")
                : str(in, "outAccountNo").isEmpty() ? "請輸入扣款帳號" : !bank[2].equals(str(in, "bankFee")) ? "手續費不符"
                : !String.valueOf(sum + Integer.parseInt(bank[2])).equals(str(in, "totalAmt")) ? "繳費總額不符" : null;
        if (problem != null) {
            return bankResult(problem, null);
        }
        LocalDateTime now = LocalDateTime.now();
        String transNo = "T" + now.format(YMD) + String.format("%04d", data.nextTrans++);
        for (int i = 0; i < paying.size(); i++) {
            Bill b = paying.get(i);
            b.paid = true;
            b.transNo = transNo;
            b.receiptNo = "R" + transNo.substring(1) + String.format("%02d", i + 1);
            b.transTime = now.format(STAMP);
        }
        return bankResult("繳費成功，共 " + paying.size() + " 筆，金額 " + (sum + Integer.parseInt(bank[2])) + " 元",
                one(obj("bankMsg", bank[1] + "扣款成功", "bankRc", "0000", "transNo", transNo)));
    }

    private JsonObject receipts(JsonObject in) {
        Bill b = bill(str(in, "hospitalID"), str(in, "clinicNo"));
        if (b == null || !b.paid) {
            return bankResult(b == null ? "查無收據資料" : "此筆費用尚未繳費", null);
        }
        Patient p = b.patient;
        int reg = Math.min(150, b.amount);
        int[] nhi = {0, 0, b.amount + 228, b.amount * 2}, own = {reg, b.amount - reg, 0, 0};
        JsonArray accounts = new JsonArray();
        for (int i = 0; i < 4; i++) {
            accounts.add(obj("Category", new String[] {"掛號費", "部分負擔", "診察費", "藥費"}[i], "NHIInsuranceAmt", nhi[i], "PatientOwnAmt", own[i]));
        }
        return bankResult("", one(obj("AccountList", accounts, "birthday", p.birthday, "chartNo", p.chartNo,
                "clinicNo", b.clinicNo, "deptName", b.div.cht, "doctorName", b.div.doctors.get(0).cht, "idNum", p.idNo,
                "idNum_hidden", p.idNo.replaceAll("^(.{4}).{3}", "$1***"), "insuranceInfo", "健保",
                "opdDate", b.opdDate.format(YMD), "opdTimeName", HospitalData.NOON_CHT[b.noon], "patientName", p.name,
                "payAmt", b.amount, "receiptNo", b.receiptNo, "sex", "F".equals(p.sex) ? "女" : "男",
                "transNo", b.transNo, "transTime", b.transTime)));
    }

    // ---- JSON POST: blood draw, bed and dental bookings, OPD progress URL ----

    /** {Remark, ReturnT}. */
    private static JsonObject remarkResult(String remark, JsonElement returnT) {
        return obj("Remark", remark, "ReturnT", returnT);
    }

    /** The refusal text of a blood-draw call, or null. */
    private static String bloodProblem(JsonObject in) {
        return !authOk(str(in, "authKey")) ? AUTH_ERROR : "KMHK".equalsIgnoreCase(str(in, "hospital")) ? null : "本院區未提供抽血預約";
    }

    /** The free slots (p null) or the patient's bookings, from today on. */
    private JsonObject bloodSlots(JsonObject in, boolean mine) {
        Patient p = mine ? data.patient("", str(in, "idNo")) : null;
        String problem = bloodProblem(in) != null ? bloodProblem(in) : mine && p == null ? NO_PATIENT : null;
        JsonArray rows = new JsonArray();
        for (BloodSlot s : data.bloodSlots) {
            if (problem == null && !s.date.isBefore(data.today) && (!mine || s.booked.contains(p))) {
                JsonObject row = obj("AreaName", s.area, "Date", s.date.format(SLASH), "EndTime", s.end, "StartTime", s.start);
                row.addProperty(mine ? "SectionId" : "Id", s.id);
                if (!mine) {
                    row.addProperty("RemainCount", String.valueOf(s.remain()));
                }
                rows.add(row);
            }
        }
        return remarkResult(problem == null ? "" : problem, rows);
    }

    /** Books (add) or cancels a blood-draw slot. */
    private JsonObject blood(JsonObject in, boolean add) {
        Patient p = data.patient("", str(in, "idNo"));
        LocalDate date = dateOf(str(in, "date"));
        BloodSlot slot = date == null ? null : data.bloodSlot(date, str(in, "sectionId"));
        boolean mine = slot != null && slot.booked.contains(p);
        String problem = bloodProblem(in) != null ? bloodProblem(in) : !add ? (!mine || p == null ? "查無此筆抽血預約" : null)
                : p == null ? "查無此身分證號之病患資料" : slot == null || slot.date.isBefore(data.today) ? "查無此抽血時段"
                : mine ? "您已預約此時段，請勿重複預約" : slot.remain() <= 0 ? "此時段已額滿，請選擇其他時段" : null;
        if (problem == null && add) {
            slot.booked.add(p);
        } else if (problem == null) {
            slot.booked.remove(p);
        }
        return remarkResult(problem != null ? problem : add ? "預約成功" : "取消成功", new JsonPrimitive(problem == null));
    }

    private JsonObject bookings(JsonObject in, List<Rec> all) {
        Patient p = data.patient("", str(in, "idNo"));
        String problem = !authOk(str(in, "authKey")) ? AUTH_ERROR : p == null ? NO_PATIENT
                : !HospitalData.birthdayMatches(p, str(in, "birthday")) ? BIRTHDAY_ERROR : null;
        JsonArray rows = new JsonArray();
        for (Rec r : problem == null ? recs(all, str(in, "hospital"), p) : new ArrayList<Rec>()) {
            rows.add(obj("Chartno", p.chartNo, "Classify", r.f.get("Classify"), "Memo", r.f.get("Memo"),
                    "PatientName", p.name, "SchedulingDate", r.date.format(SLASH)));
        }
        return remarkResult(problem == null ? "" : problem, rows);
    }

    private JsonObject opdProcessUrl(JsonObject in, String base) {
        String hospital = str(in, "hospital").toUpperCase();
        String deptCode = str(in, "deptCode");
        int noon = noonOf(str(in, "noonType"));
        String problem = !authOk(str(in, "authKey")) ? AUTH_ERROR
                : HospitalData.hospitalIndex(hospital) < 0 || !knownDept(deptCode) ? "查無此科別看診進度" : null;
        if (problem != null) {
            return obj("FinishDateTime", "", "Remark", problem, "Url", "");
        }
        return obj("FinishDateTime", data.today.format(SLASH) + " " + HospitalData.NOON_END[noon < 0 ? 2 : noon], "Remark", "",
                "Url", base + "/OPDProcess.html?hospital=" + hospital + "&noonType=" + (noon < 0 ? "" : noon) + "&deptCode=" + deptCode);
    }

    private Reply opdProcessPage(Map<String, String> q) {
        StringBuilder rows = new StringBuilder(LocalDateTime.now().format(STAMP));
        for (Session s : data.sessions.values()) {
            if (s.hospital.equalsIgnoreCase(get(q, "hospital")) && s.date.equals(data.today) && inDept(s.div, get(q, "deptCode"))
                    && (noonOf(get(q, "noonType")) < 0 || s.noon == noonOf(get(q, "noonType")))) {
                rows.append("<br>").append(s.div.cht).append(HospitalData.NOON_CHT[s.noon]).append("診 ")
                        .append(s.seeing().cht).append("醫師：目前看診號 ").append(currentSeq(s));
            }
        }
        return page("看診進度", rows.toString());
    }
}
