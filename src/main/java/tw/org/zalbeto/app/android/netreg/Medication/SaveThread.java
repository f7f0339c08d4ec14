/*
 * Runs the database update for the collected rows off the main thread. It first attaches a
 * TableListener to the activity's listener so the update's outcome flows back to the activity.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import java.util.ArrayList;

class SaveThread extends Thread {
    final M14_I02_Med_Notification_03 activity;
    final ArrayList valuesList;

    SaveThread(M14_I02_Med_Notification_03 paramActivity, ArrayList paramArrayList) {
        this.activity = paramActivity;
        this.valuesList = paramArrayList;
    }

    public void run() {
        super.run();
        this.activity.listener.setOnTableListener(new TableListener(this));

        this.activity.dbHelper.updateNotification(this.activity.database, this.valuesList, this.activity.listener);
    }
}
