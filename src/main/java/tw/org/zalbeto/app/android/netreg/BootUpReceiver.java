/*
 * Whenever this receiver gets a broadcast, it asks both helpers to schedule the tooth and cancer
 * reminder alarms again, whatever the intent's action.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ToothAlarmHelper.scheduleAlarms(context);
        CancerAlarmHelper.scheduleAlarms(context);
    }
}
