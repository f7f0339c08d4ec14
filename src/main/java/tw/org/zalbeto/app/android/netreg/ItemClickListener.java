/*
 * Handles taps on rows of DrawBloodQueryResultActivity's result list by logging the tapped row's
 * position at debug level.
 */
package tw.org.zalbeto.app.android.netreg;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final DrawBloodQueryResultActivity activity;
    ItemClickListener(DrawBloodQueryResultActivity activity){
        this.activity = activity;
    }
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Log.d("demo",String.valueOf(position));
    }
}
