/*
 * Drives the app under Robolectric to check that reminders set from booking and exam screens fire
 * as notifications, that a boot broadcast sets them again, and that push messages are shown and
 * stored only after a subscription. Every test builds a fresh Host and starts just past the
 * opening page. Helpers read the shadow alarm and notification managers, send a scheduled
 * PendingIntent or a notification's content intent, and then let the host settle so any receiver
 * or activity work ends before the assertions run. The booking tests share openBooking, which
 * opens a list screen for one hospital and switches on the first row's reminder.
 */
package tw.org.zalbeto.app.android.netreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import start.Host;
import tw.org.zalbeto.app.android.dataclass.FirebaseMessagingService;
import tw.org.zalbeto.app.android.netreg.Medication.ShowPopUp;
import tw.org.zalbeto.app.android.netreg.Model.SharedPreferencesHelper;

/** Reminders that fire (AlarmReceiver, BootUpReceiver, CHospitalReceiver, ShowPopUp) and push messages. */
@RunWith(RobolectricTestRunner.class)
public class ReminderPushJobsTest {

    /**
     * Rebuilt in setUp for each test, so no screen stack or application state carries over between
     * tests.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The counter's holder keeps the first application it saw; each test has its own.
        ReflectionHelpers.setStaticField(SharedPreferencesHelper.class, "spHelper", null);
        // Host output goes to an in-memory buffer that is never read, which keeps test output
        // quiet.
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.launch();
        // Each test starts from the screen behind the opening page; openSettingsRow reaches the
        // settings screen from there through the hospital menu.
        host.click("btn_m00i01_next_page");
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Lists only alarms that are still scheduled, so cancelled or consumed alarms drop out and the
     * counts below can shrink.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager()).getScheduledAlarms();
    }

    /** Sends the alarm's PendingIntent as the alarm manager would when it is due. */
    private void fire(ScheduledAlarm alarm) throws Exception {
        // The intent is sent directly rather than by advancing the clock, so the alarm's trigger
        // time is not checked here.
        alarm.operation.send();
        host.settle();
    }

    /** Taps a notification; returns the activity it opened. */
    private Class<?> tap(Notification n) throws Exception {
        n.contentIntent.send();
        host.settle();
        // The class of the screen in front after settling, which is what the callers compare.
        return host.current().getClass();
    }

    /**
     * The hospital is fixed to KMUH, and picking row 0 then tapping tbNotify is the step the tests
     * expect to schedule one reminder alarm.
     */
    private void openBooking(Class<?> list, String id, String birthday) {
        Intent intent = new Intent(host.app(), list);
        intent.putExtra("hospitalID", "KMUH");
        intent.putExtra("hospitalName", "總院");
        intent.putExtra("IDNumber", id);
        intent.putExtra("Birthday", birthday);
        host.start(intent, -1);
        host.pick("listView", 0);
        host.click("tbNotify");
    }

    @Test
    public void bookingReminderFiresMarksItNotifiedAndOpensTheApp() throws Exception {
        openBooking(CancerRsvQueryListActivity.class, "A123456789", "19800101");
        assertEquals(CancerRsvQueryListDetailActivity.class, host.current().getClass());
        assertEquals(1, alarms().size());

        fire(alarms().get(0));

        // The reminder is looked up under notification id 2 with no tag.
        Notification n = shadowOf(notificationManager()).getNotification(2);
        assertEquals("cancerRsv", n.getChannelId());
        assertEquals("預約提醒", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("項目 : 化學治療"));
        CancerRsvStore store = new CancerRsvStore(host.app());
        // The record is found through the store's own key set, not by rebuilding its key from ID,
        // number and date.
        store.load(store.getPrefs().getAll().keySet().iterator().next());
        assertEquals("0", store.getIsNotify());
        // After firing, the record's isNotify reads "0" and no alarm is left, so one reminder
        // fires only once.
        assertTrue(alarms().isEmpty());
        assertEquals(KmuhActivity.class, tap(n));
    }

    @Test
    public void afterBootFutureRemindersAreSetAgainAndPastOnesDropped() throws Exception {
        openBooking(ToothRsvQueryListActivity.class, "A123456789", "19800101");
        ToothRsvStore store = new ToothRsvStore(host.app());
        // This record's reminder time is already past and isNotify is "1", so the boot receiver
        // should drop it instead of scheduling it.
        store.saveRecord("B223456782", "陳美華", "19900215", "KMUH", "總院", "洗牙", "2020/01/02", "", "00100002",
                "2020-01-02 07:30:00", "1");
        // A reboot clears every alarm.
        for (ScheduledAlarm alarm : alarms()) {
            // Cancelling each alarm by its PendingIntent empties the shadow list, so the count
            // after the broadcast covers only what the boot receiver set.
            alarmManager().cancel(alarm.operation);
        }

        // setPackage limits delivery to the app's own receivers.
        host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Host.PACKAGE));
        host.settle();

        // Only the future reminder from openBooking comes back.
        assertEquals(1, alarms().size());
        // The store key is ID, then booking number, then date: "B223456782" + "00100002" +
        // "2020/01/02".
        store.load("B22345678200100002" + "2020/01/02");
        assertEquals("0", store.getIsNotify());
        fire(alarms().get(0));
        // Dental reminders are posted under tag "toothRsv" with id 1, unlike the untagged id 2
        // that the cancer reminder uses.
        Notification n = shadowOf(notificationManager()).getNotification("toothRsv", 1);
        assertEquals("toothRsv", n.getChannelId());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("項目 : 洗牙"));
    }

    @Test
    public void hospitalReminderPostsInboxNotificationAndItsPopupCountsItRead() throws Exception {
        Intent intent = new Intent(host.app(), M10_I03_Exam_List.class);
        intent.putExtra("hospitalID", "KMUH");
        intent.putExtra("hospitalName", "總院");
        intent.putExtra("IDType", "T");
        intent.putExtra("IDNumber", "A123456789");
        intent.putExtra("Birthday", "19800101");
        intent.putExtra("strisFirst", "N");
        intent.putExtra("PatientName", "王小明");
        host.start(intent, -1);
        // Each pass picks one exam row, turns its reminder on and confirms it, giving one alarm
        // per row.
        for (int row = 0; row < 2; row++) {
            host.pick("lst_m10i03_data", row);
            host.click("tb_m10i05_notifity");
            host.click("btn_m10i05_OK");
        }
        assertEquals(2, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            fire(alarm);
        }

        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(2, posted.size());
        // Each fired reminder raises the application's unread counter, so two fired reminders give
        // 2.
        assertEquals(2, ((App) host.app()).unreadCount);
        Notification first = shadowOf(notificationManager()).getNotification(1);
        // Exam reminders use a channel named after the package, not a booking channel.
        assertEquals(host.app().getPackageName(), first.getChannelId());
        assertTrue(first.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("腹部超音波"));

        // Each notification opens its own message.
        assertEquals(ShowPopUp.class, tap(first));
        String shown = ((TextView) host.find("popup_content")).getText().toString();
        assertTrue(shown, shown.startsWith("看診提醒\n") && shown.contains("腹部超音波"));
        host.click("popOkB");
        // Confirming the popup records one read: the stored NotifyCount becomes 1 and the unread
        // counter drops from 2 to 1.
        assertEquals(1, host.app().getSharedPreferences("App", 0).getInt("NotifyCount", -1));
        assertEquals(1, ((App) host.app()).unreadCount);
    }

    @Test
    public void reminderWithoutNumberIsIgnoredAndAReadOneOpensTheApp() throws Exception {
        // The broadcast carries only "msg" and no other extra, which the test name calls a
        // reminder without a number.
        Intent broadcast = new Intent("tw.org.zalbeto.app.android.netreg.action.BC_ACTION").setPackage(Host.PACKAGE);
        broadcast.putExtra("msg", "院區 : 總院");
        host.app().sendBroadcast(broadcast);
        host.settle();
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        // With default 0, this passes whether NotifyCount was never written or was written as 0.
        assertEquals(0, host.app().getSharedPreferences("App", 0).getInt("NotifyCount", 0));

        // Nothing is unread: the popup hands over to the start screen.
        Intent popup = new Intent(host.app(), ShowPopUp.class).putExtra("pid", "7").putExtra("msg", "院區 : 總院");
        assertEquals(KmuhActivity.class, host.start(popup, -1).getClass());
    }

    private void push(String text) {
        // The service is created and called directly, so no Firebase connection is involved; only
        // the data entry "message" carries the text.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("hospital@fcm.googleapis.com").addData("message", text).build());
        host.settle();
    }

    /** The settings screen as the hospital menu opens it, then one of its hidden push rows clicked. */
    private void openSettingsRow(int row) {
        // Navigates through the hospital menu only when settings is not already in front, so two
        // calls in a row work.
        if (!(host.current() instanceof M00_I02_MySetting)) {
            host.click("btnMainKMUH");
            host.click("btn_m01i03_system");
        }
        // performClick calls the row's listener by its resource id, whatever the row's visibility.
        host.current().findViewById(row).performClick();
        host.settle();
    }

    @Test
    public void subscribedPushIsNotifiedKeptAndListedNewestFirst() throws Exception {
        openSettingsRow(R.id.lynPushNotify);
        assertEquals(PushNotifyActivity.class, host.current().getClass());
        // Subscribing needs both an ID number and a birthday.
        host.type("edt_push_id_number", "A123456789");
        host.click("btn_push_birthday");
        ((DatePickerDialog) host.dialog()).updateDate(1980, 0, 1);
        // button1 is the platform id of a dialog's positive button.
        host.click("button1");
        host.click("btn_push_subscribe");
        assertEquals(host.app().getString(R.string.push_subscribed), ((TextView) host.find("txt_push_status")).getText().toString());
        host.click("btn_push_back");

        push("12/25 許醫師停診");
        push("流感疫苗開打");

        // Both pushes share id 1, so the second replaces the first and the big text shows only the
        // latest message.
        Notification n = shadowOf(notificationManager()).getNotification(1);
        assertEquals("推播通知", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("流感疫苗開打", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(KmuhActivity.class, tap(n));
        openSettingsRow(R.id.lynPushNotifyMessage);
        assertEquals(PushNotifyMessageActivity.class, host.current().getClass());
        ListView list = (ListView) host.find("lst_push_message");
        assertEquals(2, list.getCount());
        // The stored messages are listed newest first, so the later push is at index 0.
        assertEquals("流感疫苗開打", list.getAdapter().getItem(0));
        assertEquals("12/25 許醫師停診", list.getAdapter().getItem(1));
    }

    @Test
    public void withoutConsentPushIsDroppedAndTheMessageListRefused() throws Exception {
        push("12/25 許醫師停診");
        // With no subscription the push is neither shown nor written to the "pushNotifyMessage"
        // preferences.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        assertTrue(host.app().getSharedPreferences("pushNotifyMessage", 0).getAll().isEmpty());

        openSettingsRow(R.id.lynPushNotifyMessage);
        // The message list refuses to open and the settings screen stays in front behind a dialog,
        // which is then dismissed.
        assertEquals(M00_I02_MySetting.class, host.current().getClass());
        host.find("請先訂閱推播");
        host.click("button1");

        openSettingsRow(R.id.lynPushNotify);
        // Subscribing with no ID shows a toast, and the "isReceiveNotify" flag stays false.
        host.click("btn_push_subscribe");
        assertEquals(host.app().getString(R.string.push_need_id), ShadowToast.getTextOfLatestToast());
        assertFalse(host.app().getSharedPreferences("pushNotify", 0).getBoolean("isReceiveNotify", false));
        assertNull(shadowOf(notificationManager()).getNotification(1));
    }
}
