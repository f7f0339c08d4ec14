/*
 * Relays the outcome of a notification update to the activity. On a successful update it fetches
 * related alarm rows, using keys from the first saved row, and passes them with the saved rows to
 * scheduleAlarms. A failed row or time-table update posts 0 to the activity's handler. The query
 * callbacks and the time-table success callback only log.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;

import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.Model.MyListener;

class TableListener implements MyListener.OnTableListener {
    final SaveThread saveThread;

    TableListener(SaveThread paramSaveThread) {
        this.saveThread = paramSaveThread;
    }

    public void OnMedTableQueryComplete() {
        Log.v("tag ", "OnMedTableQueryComplete!");
    }

    public void OnMedTableQueryFail(String msg) {
        Log.v("OnMedTableQueryFail ", msg);
    }

    public void OnMedTableUpdateComplete() {
        Log.v("tag ", "OnMedTableUpdateComplete!");
        ArrayList alarmRecords = new ArrayList();
        // Every enabled slot of the other drugs (SETTIME > ""): a cancelled shared alarm is set again for them on all days.
        String tNowTime = "";
        // Hospital, end time, department, order number and parent key all come from row 0 of the
        // saved list, so that list must not be empty.
        alarmRecords = this.saveThread.activity.dbHelper.queryConflicting(this.saveThread.activity.hospitalId, ((ContentValues) this.saveThread.valuesList.get(0)).getAsString("ENDTIME"),

                ((ContentValues) this.saveThread.valuesList.get(0)).getAsString("DEPT_ID"), ((ContentValues) this.saveThread.valuesList.get(0)).getAsString("MMO_NO"), tNowTime, ((ContentValues) this.saveThread.valuesList.get(0)).getAsInteger("PARENT_KEY"));

        this.saveThread.activity.scheduleAlarms(this.saveThread.valuesList, alarmRecords);
    }

    public void OnMedTableUpdateFail(String msg) {
        Log.v("OnMedTableUpdateFail! ", msg);
        // Message 0 makes the activity dismiss its progress dialog, reload the rows and show the
        // failure alert.
        this.saveThread.activity.handler.sendEmptyMessage(0);
    }

    public void OnMedTimeTableUpdateComplete() {
        Log.v("tag ", "OnMedTimeTableUpdateComplete!");
    }

    public void OnMedTimeTableUpdateFail(String msg) {
        Log.v("MedTimeTableUpdateFail ", msg);
        this.saveThread.activity.handler.sendEmptyMessage(0);
    }
}
