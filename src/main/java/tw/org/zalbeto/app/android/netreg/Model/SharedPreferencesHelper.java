/*
 * Process-wide wrapper around the private preferences file named App. It stores the account,
 * password, hospital selection, database flag and notification count under keys the caller
 * supplies. Every setter writes through one shared editor and commits synchronously.
 */
package tw.org.zalbeto.app.android.netreg.Model;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    /**
     * Created on the first getInstance call and reused afterwards; contexts passed in later calls
     * are ignored.
     */
    private static SharedPreferencesHelper spHelper;
    private SharedPreferences sp;
    /**
     * Reused for every write rather than opening a new editor each time.
     */
    private SharedPreferences.Editor edit;

    private final String app = "App";

    private SharedPreferencesHelper(Context mContext) {
        sp = mContext.getSharedPreferences(app,Context.MODE_PRIVATE);
        edit = sp.edit();
    }

    public static SharedPreferencesHelper getInstance(Context context){
        if(spHelper==null){
            spHelper = new SharedPreferencesHelper(context);
        }
        return spHelper;
    }

    /**
     * 获取保存的账号。
     */

    public String getAccount(String saveAccount){
        // Missing keys yield an empty string here, while the hospital getters below yield null.
        return sp.getString(saveAccount, "");
    }

    public boolean getCreateDBFlag(String saveCreateDBFlag){
        return sp.getBoolean(saveCreateDBFlag,false);
    }

    public int getNotifyCount(String saveNotifyCount){
        return sp.getInt(saveNotifyCount,0);
    }

    /**
     * 获取保存的密码。
     */

    public String getPassword(String savePassword){
        return sp.getString(savePassword, "");
    }

    public String getSelectHospitalID(String saveSelectHospitalID){
        return sp.getString(saveSelectHospitalID,null);
    }

    public String getSelectHospitalName(String saveSelectHospitalName){
        return sp.getString(saveSelectHospitalName,null);
    }

    /**
     * 保存账号。
     */

    public void saveAccount(String saveAccount,String name){
        edit.putString(saveAccount, name);
        edit.commit();
    }

    /**
     * 保存密码。
     */

    public void savePassword(String savePassword,String pwd){
        edit.putString(savePassword, pwd);
        edit.commit();
    }

    public void setCreateDBFlag(String saveCreateDBFlag,boolean flag){
        edit.putBoolean(saveCreateDBFlag,flag);
        edit.commit();
    }

    public void setNotifyCount(String setNotifyCountAdd,int i){
        // Reads the current total from the NotifyCount key, adds i, and commits the sum under the
        // given key. A stored 3 with an i of 2 writes 5, and a negative i lowers the total.
        int n = getNotifyCount("NotifyCount") + i;

        edit.putInt(setNotifyCountAdd,n);
        edit.commit();
    }

    public void setNotifyCountInit(String setNotifyCountInit){
        // Resets the count under the given key to zero.
        edit.putInt(setNotifyCountInit,0);
        edit.commit();
    }

    public void setSelectHospitalID(String saveSelectHospitalID,String name){
        edit.putString(saveSelectHospitalID, name);
        edit.commit();
    }

    public void setSelectHospitalName(String saveSelectHospitalName,String name){
        edit.putString(saveSelectHospitalName, name);
        edit.commit();
    }
}
