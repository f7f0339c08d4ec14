/*
 * Opens the system ringtone picker for alarm sounds and turns its result into the picked URI
 * string and its title. The context must be an Activity, since the picker is started for result
 * with request code 111.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class RingtonePicker {
    private final int requestCode = 111; 
    Context context;
    public RingtonePicker(Context context) {        
        this.context = context;
    }

    public void openRingtonePicker() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Set Alarm Ring");

        // Marks the system notification sound as the current choice in the picker.
        Uri existingUri = Uri.parse("content://settings/system/notification_sound");
        if (existingUri != null)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);

        ((Activity)context).startActivityForResult(intent, requestCode);
}
    /**
     * Returns {uri, title} only for an OK result carrying request code 111 and a picked URI;
     * otherwise it returns null.
     */
    public String[] parseRingtoneResult(int requestCode, int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode){                      
            Uri uri = (Uri) data.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);   
            String title = ringtone.getTitle(context);   
  
        if (uri != null && requestCode == this.requestCode) {
            return new String[]{uri.toString(), title};
        } 
    
    }    return null;
}   
}
