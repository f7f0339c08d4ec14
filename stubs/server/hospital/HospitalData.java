// Part of the stand-in for the hospital's web services: the seeded hospital and its state.
package hospital;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A small hospital with five sites, seeded from the start date; used only under this object's lock. */
final class HospitalData {

    static final String[] HOSPITALS = {"KMUH", "KMHK", "KMTTH", "KMCH", "KMUGH"};
    static final String[] HOSPITAL_NAMES = {"總院", "港區院區", "東區院區", "旗津院區", "山區院區"};
    static final String[] NOON = {"AM", "PM", "Night"};
    static final String[] NOON_CHT = {"上午", "下午", "夜間"};
    static final String[] NOON_START = {"08:30", "13:30", "18:00"};
    static final String[] NOON_END = {"12:00", "17:00", "21:00"};
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    // Department code, name, English name, division code, name, English name, night clinic, note.
    static final String[][] DIVISIONS = {
        {"0100", "內科", "Internal Medicine", "0101", "心臟內科", "Cardiology", "Y", ""},
        {"0100", "內科", "Internal Medicine", "0102", "腸胃內科", "Gastroenterology", "N", ""},
        {"0200", "外科", "Surgery", "0201", "一般外科", "General Surgery", "Y", ""},
        {"0200", "外科", "Surgery", "0202", "骨科", "Orthopedics", "N", "請攜帶X光片"},
        {"0300", "兒科", "Pediatrics", "0301", "小兒科", "Pediatrics", "Y", "限18歲以下"},
        {"0400", "牙科", "Dentistry", "0401", "一般牙科", "General Dentistry", "N", ""},
    };
    // Division, doctor ID, name, English name, expert skills, contact.
    static final String[][] DOCTORS = {
        {"0101", "D001", "許文彬", "Hsu Wen-Pin", "高血壓、冠狀動脈疾病", "分機 5101"},
        {"0101", "D002", "蔡佩君", "Tsai Pei-Chun", "心臟衰竭、心臟超音波", ""},
        {"0102", "D003", "郭俊宏", "Kuo Chun-Hung", "胃鏡、大腸鏡、肝炎", "分機 5102"},
        {"0102", "D004", "周雅婷", "Chou Ya-Ting", "胃食道逆流、腸躁症", ""},
        {"0201", "D005", "楊志明", "Yang Chih-Ming", "疝氣、膽結石", "分機 5201"},
        {"0202", "D006", "鄭淑惠", "Cheng Shu-Hui", "人工關節、運動傷害", ""},
        {"0202", "D007", "謝承翰", "Hsieh Cheng-Han", "脊椎疾病、骨折", ""},
        {"0301", "D008", "洪美玲", "Hung Mei-Ling", "兒童過敏、氣喘", "分機 5301"},
        {"0401", "D009", "曾國華", "Tseng Kuo-Hua", "齲齒治療、牙周病", ""},
    };
    // ID number, ID type, chart number, name, sex, birthday, phone, address.
    static final String[][] PATIENTS = {
        {"A123456789", "T", "00100001", "王小明", "M", "19800101", "0912345678", "高雄市三民區自由路100號"},
        {"B223456782", "T", "00100002", "陳美華", "F", "19900215", "0922333444", "高雄市苓雅區四維路20號"},
        {"E123456783", "T", "00100003", "林志豪", "M", "20150620", "0933555666", "高雄市前鎮區中山路8號"},
        {"A800000014", "R", "00100004", "阮氏梅", "F", "19920310", "0955111222", "高雄市旗津區廟前路5號"},
    };
    // Bank code, name, fee.
    static final String[][] BANKS = {{"004", "臺灣銀行", "10"}, {"005", "土地銀行", "10"}, {"006", "合作金庫", "10"},
        {"007", "第一銀行", "10"}, {"008", "華南銀行", "10"}, {"012", "台北富邦", "15"}, {"013", "國泰世華", "15"},
        {"700", "中華郵政", "0"}, {"808", "玉山銀行", "15"}, {"822", "中國信託", "15"}};
    // MedCode, ProductName, ChineseName, DosageForm, Usage, UsageAndDosage, Time.
    static final String[][] DRUGS = {
        {"AML05", "Amlodipine 5mg", "脈優錠", "錠劑", "QD", "每日一次，每次1錠，早餐後", "0800"},
        {"MET500", "Metformin 500mg", "庫魯化錠", "錠劑", "BID", "每日兩次，每次1錠，早晚餐後", "0800;1800"},
        {"ASA100", "Aspirin 100mg", "伯基腸溶錠", "腸溶錠", "QD", "每日一次，每次1錠，早餐後", "0800"},
        {"FAM20", "Famotidine 20mg", "蓋舒泰錠", "錠劑", "BID", "每日兩次，每次1錠，早餐後及睡前", "0800;2100"},
        {"ACE500", "Acetaminophen 500mg", "普拿疼錠", "錠劑", "TID", "每日三次，每次1錠，三餐飯後", "0800;1200;1800"},
        {"AMX250", "Amoxicillin 250mg/5ml", "安莫西林懸液", "口服液", "TID", "每日三次，每次5ml，三餐飯後", "0800;1200;1800"},
    };
    static final String[][] COUNTRIES = {{"KHH", "高雄市"}, {"TPE", "臺北市"}, {"TNN", "臺南市"}, {"PIF", "屏東縣"}};
    // Country, zone code, zone name; each zone has three villages, named from VILLAGES.
    static final String[][] ZONES = {{"KHH", "KHH01", "三民區"}, {"KHH", "KHH02", "苓雅區"}, {"KHH", "KHH03", "前鎮區"},
        {"KHH", "KHH04", "旗津區"}, {"TPE", "TPE01", "中正區"}, {"TPE", "TPE02", "大安區"}, {"TNN", "TNN01", "東區"},
        {"TNN", "TNN02", "北區"}, {"PIF", "PIF01", "屏東市"}, {"PIF", "PIF02", "潮州鎮"}};
    static final String[] VILLAGES = {"中正里", "民生里", "復興里", "光明里", "仁愛里", "和平里", "信義里"};
    // Description, recommended division ("" for none), recommended department name.
    static final String[][] SYMPTOMS = {{"胸痛、胸悶", "0101", "心臟內科"}, {"心悸、心跳不規則", "0101", "心臟內科"},
        {"胃痛、腹脹、胃食道逆流", "0102", "腸胃內科"}, {"外傷、傷口縫合", "0201", "一般外科"},
        {"膝蓋痛、關節疼痛", "0202", "骨科"}, {"兒童發燒、咳嗽", "0301", "小兒科"}, {"牙痛、牙齦出血", "0401", "一般牙科"},
        {"頭痛（原因不明）", "", "請洽服務台"}};

    static final class Division {
        String deptCode, deptCht, deptEn, code, cht, en, note, tel;
        boolean night;
        int room;
        final List<Doctor> doctors = new ArrayList<>();
    }

    static final class Doctor {
        Division div;
        String id, cht, en, skill, contact;
    }

    static final class Patient {
        String idNo, idType, chartNo, name, sex, birthday, phone, address;
        boolean absent;
    }

    /** One clinic session: a division at a site on a date and noon. */
    static final class Session {
        String hospital, comment = "";
        LocalDate date;
        int noon, capacity, others, nextSeq;
        Division div;
        Doctor doctor, takePlace;
        boolean closed;
        final Map<Patient, Integer> seats = new LinkedHashMap<>(); // seat numbers of online bookings

        boolean full() {
            return others + seats.size() >= capacity;
        }

        /** Takes the next seat for the patient. */
        int take(Patient p) {
            seats.put(p, nextSeq);
            return nextSeq++;
        }

        /** The doctor who sees the patients: the substitute when there is one. */
        Doctor seeing() {
            return takePlace != null ? takePlace : doctor;
        }
    }

    /** A record kept as reply fields: an exam, a long prescription, a bed or dental booking. */
    static final class Rec {
        String hospital;
        Patient patient;
        LocalDate date, last;
        final Map<String, String> f = new LinkedHashMap<>();
    }

    static final class Prescription {
        String hospital, mmoNo;
        Patient patient;
        LocalDate date;
        Division div;
        int[] drugs;
        int days;
    }

    static final class Refill {
        String hospital, pxCode, times, medNo;
        Patient patient;
        Division div;
        LocalDate registerDate, booked;
        final List<LocalDate> dates = new ArrayList<>();
        boolean canBook;
    }

    static final class Bill {
        String hospital, clinicNo, transNo, receiptNo, transTime;
        Patient patient;
        LocalDate opdDate;
        int noon, amount;
        Division div;
        boolean locked, paid;
    }

    static final class BloodSlot {
        LocalDate date;
        String id, area, start, end;
        int capacity, others;
        final List<Patient> booked = new ArrayList<>();

        int remain() {
            return Math.max(0, capacity - others - booked.size());
        }
    }

    final LocalDate today;
    final Map<String, Division> divisions = new LinkedHashMap<>();
    final Map<String, Doctor> doctors = new LinkedHashMap<>();
    final List<Patient> patients = new ArrayList<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final List<Rec> exams = new ArrayList<>(), longPx = new ArrayList<>(), beds = new ArrayList<>(), teeth = new ArrayList<>();
    final List<Prescription> prescriptions = new ArrayList<>();
    final List<Refill> refills = new ArrayList<>();
    final List<Bill> bills = new ArrayList<>();
    final List<BloodSlot> bloodSlots = new ArrayList<>();
    final Map<String, String[]> members = new LinkedHashMap<>(); // member ID: eqptNo, certify code
    int nextChart = 100005, nextMedNo = 1, nextTrans = 1;

    HospitalData(LocalDate today) {
        this.today = today;
        for (String[] r : DIVISIONS) {
            Division v = new Division();
            v.deptCode = r[0];
            v.deptCht = r[1];
            v.deptEn = r[2];
            v.code = r[3];
            v.cht = r[4];
            v.en = r[5];
            v.night = "Y".equals(r[6]);
            v.note = r[7];
            v.tel = "07-3121101#5" + r[3].substring(1);
            v.room = divisions.size() + 1;
            divisions.put(v.code, v);
        }
        for (String[] r : DOCTORS) {
            Doctor d = new Doctor();
            d.div = divisions.get(r[0]);
            d.id = r[1];
            d.cht = r[2];
            d.en = r[3];
            d.skill = r[4];
            d.contact = r[5];
            d.div.doctors.add(d);
            doctors.put(d.id, d);
        }
        for (String[] r : PATIENTS) {
            addPatient(r);
        }
        patients.get(3).absent = true;
        seedSessions();
        seedRecords();
        seedBloodSlots();
    }

    /** Every division at every site for two weeks: AM and PM daily, Night on weekdays where it has one. */
    private void seedSessions() {
        for (int d = 0; d < 14; d++) {
            LocalDate date = today.plusDays(d);
            for (int noon = 0; noon < 3; noon++) {
                for (int h = 0; h < HOSPITALS.length; h++) {
                    for (Division div : divisions.values()) {
                        if (noon == 2 && (!div.night || date.getDayOfWeek().getValue() > 5)) {
                            continue;
                        }
                        Session s = new Session();
                        s.hospital = HOSPITALS[h];
                        s.date = date;
                        s.noon = noon;
                        s.div = div;
                        s.doctor = div.doctors.get((int) ((date.toEpochDay() + noon + h) % div.doctors.size()));
                        s.capacity = noon == 2 ? 20 : 30;
                        // Seats taken at the counter or by phone.
                        s.others = (int) ((date.toEpochDay() % 97) * 7 + div.room * 5 + noon * 3 + h * 2) % 12 + 3;
                        s.nextSeq = s.others + 1;
                        sessions.put(key(s.hospital, date, noon, div.code), s);
                    }
                }
            }
        }
        // At KMUH: tomorrow AM 0101 is full, +2 days PM 0201 is closed, +3 days AM 0102 has a substitute.
        Session full = session("KMUH", today.plusDays(1), 0, "0101");
        full.others = full.capacity;
        full.nextSeq = full.capacity + 1;
        Session closed = session("KMUH", today.plusDays(2), 1, "0201");
        closed.closed = true;
        closed.comment = "醫師休診";
        Session sub = session("KMUH", today.plusDays(3), 0, "0102");
        sub.takePlace = sub.div.doctors.get(sub.div.doctors.get(0) == sub.doctor ? 1 : 0);
        sub.comment = "代診";
        // At KMUGH every 一般牙科 session is full: its doctor has no other date there.
        for (Session s : sessions.values()) {
            if (s.hospital.equals("KMUGH") && s.div.code.equals("0401")) {
                s.others = s.capacity;
                s.nextSeq = s.capacity + 1;
            }
        }
        // Bookings made before the start take seats like any other.
        session("KMUH", today, 0, "0101").take(patients.get(0));
        session("KMUH", today.plusDays(4), 1, "0202").take(patients.get(0));
        session("KMUH", today.plusDays(2), 0, "0102").take(patients.get(1));
        session("KMUH", today, 1, "0301").take(patients.get(2));
    }

    private void seedRecords() {
        // Patient, site, days, time, order number, exam, division, department, place, note, memo.
        String[][] exams = {
            {"0", "KMUH", "3", "09:30", "EX0001", "腹部超音波", "0102", "影像醫學部", "B1 超音波室", "請於檢查前30分鐘報到，檢查前8小時禁食", "禁食8小時"},
            {"0", "KMUH", "5", "14:00", "EX0002", "心電圖", "0101", "心臟內科", "2樓 心電圖室", "請於檢查前15分鐘報到", "無"},
            {"1", "KMUH", "6", "08:30", "EX0003", "上消化道內視鏡", "0102", "腸胃內科", "3樓 內視鏡室", "請於檢查前30分鐘報到", "需家屬陪同"},
            {"2", "KMHK", "4", "10:00", "EX0004", "胸部X光", "0301", "小兒科", "1樓 放射科", "請於檢查前10分鐘報到", "無"},
        };
        for (String[] e : exams) {
            Rec r = rec(this.exams, e[1], e[0], e[2]);
            Division div = divisions.get(e[6]);
            put(r, "CheckTimeAndNote", e[9], "DeptTel", div.tel, "DoctorName", div.doctors.get(0).cht,
                    "ExamDate", r.date + "T" + e[3] + ":00", "ExamDeptCode", e[6], "ExamDeptName", e[7], "ExamFromType", "門診",
                    "ExamLocation", e[8], "Memo", e[10], "OrderName", e[5], "OrderNumber", e[4]);
        }
        // Patient, site, PX code, division, issued, times, window from, to, bookable, booked (days from today).
        String[][] refills = {{"0", "KMUH", "LP0001", "0101", "-25", "2", "3", "9", "Y", ""},
            {"0", "KMUH", "LP0002", "0102", "-55", "3", "1", "6", "Y", "2"},
            {"0", "KMUH", "LP0003", "0101", "-5", "2", "20", "26", "N", ""},
            {"1", "KMUH", "LP0004", "0102", "-26", "2", "2", "8", "Y", ""}};
        for (String[] x : refills) {
            Refill r = new Refill();
            r.patient = patients.get(Integer.parseInt(x[0]));
            r.hospital = x[1];
            r.pxCode = x[2];
            r.div = divisions.get(x[3]);
            r.registerDate = today.plusDays(Integer.parseInt(x[4]));
            r.times = x[5];
            for (int d = Integer.parseInt(x[6]); d <= Integer.parseInt(x[7]); d++) {
                r.dates.add(today.plusDays(d));
            }
            r.canBook = "Y".equals(x[8]);
            if (!x[9].isEmpty()) {
                r.booked = today.plusDays(Integer.parseInt(x[9]));
                r.medNo = String.format("MN%04d", nextMedNo++);
            }
            this.refills.add(r);
            // The same prescription as a long prescription.
            Rec lp = rec(longPx, x[1], x[0], x[4]);
            lp.last = lp.date.plusDays(90);
            put(lp, "DeptTel", r.div.tel, "DoctorName", r.div.doctors.get(0).cht, "StartDate", lp.date + "T09:00:00",
                    "EndDate", lp.last + "T00:00:00", "Frequency", "每28天領藥一次", "Memo", "慢性處方箋，可調劑3次",
                    "OrderDeptCode", r.div.code, "OrderDeptName", r.div.cht, "OrderNumber", r.pxCode,
                    "RegDate", lp.date + "T00:00:00");
        }
        // Bed (B) or dental (T), patient, site, days from today, kind, memo.
        String[][] bookings = {{"B", "0", "KMUH", "7", "化學治療", "請於當日08:00至癌症中心報到，並攜帶健保卡"},
            {"B", "1", "KMUH", "10", "放射治療", "請於當日09:00至放射腫瘤科報到"},
            {"T", "0", "KMUH", "5", "洗牙", "請於約診前10分鐘至牙科櫃檯報到"},
            {"T", "2", "KMUH", "9", "兒童塗氟", "請家長陪同，約診前10分鐘報到"},
            // More than one booking a patient: the list screens keep each one.
            {"B", "0", "KMUH", "14", "化學治療", "第二次療程，請於當日08:00至癌症中心報到"},
            {"B", "0", "KMUH", "21", "放射治療", "請於當日09:00至放射腫瘤科報到"},
            {"T", "0", "KMUH", "12", "補牙", "請於約診前10分鐘至牙科櫃檯報到"}};
        for (String[] b : bookings) {
            put(rec("B".equals(b[0]) ? beds : teeth, b[2], b[1], b[3]), "Classify", b[4], "Memo", b[5]);
        }
        // Patient, site, days from today, division, drugs (rows of DRUGS), days supplied.
        String[][] rx = {{"0", "KMUH", "0", "0101", "012", "28"}, {"0", "KMUH", "-7", "0102", "34", "7"},
            {"1", "KMUH", "0", "0102", "34", "14"}, {"2", "KMUH", "0", "0301", "54", "5"},
            // An ended drug listed before one still taken (M0005).
            {"1", "KMUH", "-10", "0101", "40", "28"}};
        for (String[] x : rx) {
            Prescription p = new Prescription();
            p.patient = patients.get(Integer.parseInt(x[0]));
            p.hospital = x[1];
            p.date = today.plusDays(Integer.parseInt(x[2]));
            p.div = divisions.get(x[3]);
            p.drugs = x[4].chars().map(c -> c - '0').toArray();
            p.days = Integer.parseInt(x[5]);
            p.mmoNo = String.format("M%04d", prescriptions.size() + 1);
            prescriptions.add(p);
        }
        // Patient, site, days from today, noon, division, amount, locked, paid.
        String[][] bills = {{"0", "KMUH", "-1", "0", "0101", "350", "N", "N"}, {"0", "KMUH", "-3", "1", "0102", "520", "N", "N"},
            {"0", "KMUH", "-10", "0", "0202", "800", "Y", "N"}, {"0", "KMUH", "-20", "0", "0101", "250", "N", "Y"},
            {"1", "KMUH", "-2", "0", "0102", "200", "N", "N"}, {"2", "KMHK", "-4", "1", "0301", "180", "N", "N"},
            // At KMHK, where the app offers payment: more than one bill a patient, a locked one, a paid one.
            {"0", "KMHK", "-2", "0", "0101", "300", "N", "N"}, {"0", "KMHK", "-6", "1", "0201", "450", "N", "N"},
            {"0", "KMHK", "-9", "0", "0202", "600", "Y", "N"}, {"0", "KMHK", "-12", "0", "0102", "220", "N", "Y"},
            {"1", "KMHK", "-3", "0", "0101", "260", "N", "N"}, {"1", "KMHK", "-7", "1", "0202", "380", "Y", "N"},
            {"1", "KMHK", "-15", "0", "0102", "150", "N", "Y"}, {"3", "KMHK", "-1", "0", "0301", "120", "N", "N"},
            {"3", "KMHK", "-5", "0", "0401", "340", "N", "N"}};
        for (String[] x : bills) {
            Bill b = new Bill();
            b.patient = patients.get(Integer.parseInt(x[0]));
            b.hospital = x[1];
            b.opdDate = today.plusDays(Integer.parseInt(x[2]));
            b.noon = Integer.parseInt(x[3]);
            b.div = divisions.get(x[4]);
            b.amount = Integer.parseInt(x[5]);
            b.locked = "Y".equals(x[6]);
            // 20 characters ending in the chart number (the app cuts it at 12).
            b.clinicNo = x[1].charAt(2) + b.opdDate.format(YMD) + "APN".charAt(b.noon)
                    + String.format("%02d", this.bills.size() + 1) + b.patient.chartNo;
            if ("Y".equals(x[7])) {
                b.paid = true;
                b.transNo = "T" + b.opdDate.plusDays(1).format(YMD) + String.format("%04d", nextTrans++);
                b.receiptNo = "R" + b.transNo.substring(1) + "01";
                b.transTime = b.opdDate.plusDays(1).format(SLASH) + " 10:15:30";
            }
            this.bills.add(b);
        }
    }

    private Rec rec(List<Rec> list, String hospital, String patient, String days) {
        Rec r = new Rec();
        r.hospital = hospital;
        r.patient = patients.get(Integer.parseInt(patient));
        r.date = today.plusDays(Integer.parseInt(days));
        r.last = r.date;
        list.add(r);
        return r;
    }

    private static void put(Rec r, String... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            r.f.put(kv[i], kv[i + 1]);
        }
    }

    /** Blood-draw slots at KMHK for a week, four a day; the first of tomorrow is full. */
    private void seedBloodSlots() {
        String[][] sections = {{"1", "一樓抽血區", "07:30", "09:00", "20"}, {"2", "一樓抽血區", "09:00", "10:30", "20"},
            {"3", "二樓抽血區", "10:30", "12:00", "15"}, {"4", "二樓抽血區", "13:30", "15:00", "15"}};
        for (int d = 0; d < 7; d++) {
            for (int i = 0; i < sections.length; i++) {
                BloodSlot s = new BloodSlot();
                s.date = today.plusDays(d);
                s.id = sections[i][0];
                s.area = sections[i][1];
                s.start = sections[i][2];
                s.end = sections[i][3];
                s.capacity = Integer.parseInt(sections[i][4]);
                s.others = d == 1 && i == 0 ? s.capacity : (int) ((s.date.toEpochDay() % 89) * 3 + i * 5) % 10;
                bloodSlots.add(s);
            }
        }
        bloodSlot(today.plusDays(2), "2").booked.add(patients.get(0));
    }

    // ---- look-ups and changes ----

    static String key(String hospital, LocalDate date, int noon, String deptCode) {
        return hospital.toUpperCase() + "|" + date + "|" + noon + "|" + deptCode;
    }

    Session session(String hospital, LocalDate date, int noon, String deptCode) {
        return sessions.get(key(hospital, date, noon, deptCode));
    }

    static int hospitalIndex(String code) {
        for (int i = 0; i < HOSPITALS.length; i++) {
            if (HOSPITALS[i].equalsIgnoreCase(code == null ? "" : code.trim())) {
                return i;
            }
        }
        return -1;
    }

    static String hospitalName(String code) {
        int i = hospitalIndex(code);
        return i < 0 ? "" : HOSPITAL_NAMES[i];
    }

    /** By chart number for type "C", by ID number otherwise, then the other way. */
    Patient patient(String idType, String value) {
        String v = value == null ? "" : value.trim();
        boolean chart = "C".equalsIgnoreCase(idType == null ? "" : idType.trim());
        for (int pass = 0; pass < 2 && !v.isEmpty(); pass++) {
            for (Patient p : patients) {
                if ((chart == (pass == 0)) ? p.chartNo.equals(v) : p.idNo.equalsIgnoreCase(v)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Adds a patient from a PATIENTS row; a null chart number takes the next one. */
    Patient addPatient(String... r) {
        Patient p = new Patient();
        p.idNo = r[0].toUpperCase();
        p.idType = r[1];
        p.chartNo = r[2] != null ? r[2] : String.format("%08d", nextChart++);
        p.name = r[3];
        p.sex = r[4];
        p.birthday = r[5];
        p.phone = r[6];
        p.address = r[7];
        patients.add(p);
        return p;
    }

    /** Birthday as yyyyMMdd or yyyy/MM/dd; one that is not 8 digits is not checked. */
    static boolean birthdayMatches(Patient p, String birthday) {
        String digits = birthday == null ? "" : birthday.replaceAll("[^0-9]", "");
        return digits.length() != 8 || digits.equals(p.birthday);
    }

    BloodSlot bloodSlot(LocalDate date, String id) {
        for (BloodSlot s : bloodSlots) {
            if (s.date.equals(date) && s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** The bank row (code, name, fee) for a code, or a code followed by the name. */
    static String[] bank(String code) {
        for (String[] b : BANKS) {
            if (code != null && code.trim().startsWith(b[0])) {
                return b;
            }
        }
        return null;
    }

    /** Taiwan ID rule (also new resident certificates): weighted sum % 10 == 0. */
    static boolean validTaiwanId(String id) {
        if (id == null || !id.matches("[A-Z][0-9]{9}")) {
            return false;
        }
        int letter = "ABCDEFGHJKLMNPQRSTUVXYWZIO".indexOf(id.charAt(0)) + 10;
        int sum = letter / 10 + letter % 10 * 9 + id.charAt(9) - '0';
        for (int i = 1; i < 9; i++) {
            sum += (id.charAt(i) - '0') * (9 - i);
        }
        return sum % 10 == 0;
    }
}
