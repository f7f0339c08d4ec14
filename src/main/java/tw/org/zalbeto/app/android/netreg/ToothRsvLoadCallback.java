/*
 * Lets a Handler on the main thread hand a dental booking query message to
 * ToothRsvQueryListActivity. The constructor stores the screen and the seven lists by reference,
 * not as copies. handleMessage passes all of them, with the message, to the static
 * handleRecordsMessage and returns its answer.
 */
package tw.org.zalbeto.app.android.netreg;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Handler callback of the dental booking query: hands the lists filled by the worker thread to
 * the screen, in the order they were given.
 */
public class ToothRsvLoadCallback implements Handler.Callback {
    private ToothRsvQueryListActivity activity;
    private ArrayList<String> idNoList;
    private ArrayList<String> nameList;
    private ArrayList<String> chartNoList;
    private ArrayList<String> hospitalNames;
    private ArrayList<String> classifyList;
    private ArrayList<String> dateList;
    private ArrayList<String> descriptionList;

    /**
     * The arguments must follow handleRecordsMessage's parameter order; swapping two of these
     * same-typed lists still compiles but mixes up columns.
     */
    public ToothRsvLoadCallback(ToothRsvQueryListActivity activity, ArrayList<String> idNoList,
            ArrayList<String> nameList, ArrayList<String> chartNoList, ArrayList<String> hospitalNames,
            ArrayList<String> classifyList, ArrayList<String> dateList, ArrayList<String> descriptionList) {
        this.activity = activity;
        this.idNoList = idNoList;
        this.nameList = nameList;
        this.chartNoList = chartNoList;
        this.hospitalNames = hospitalNames;
        this.classifyList = classifyList;
        this.dateList = dateList;
        this.descriptionList = descriptionList;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The returned boolean tells the Handler whether the message was dealt with.
        return ToothRsvQueryListActivity.handleRecordsMessage(activity, idNoList, nameList, chartNoList,
                hospitalNames, classifyList, dateList, descriptionList, msg);
    }
}
