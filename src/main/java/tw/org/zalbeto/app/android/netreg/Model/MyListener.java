/*
 * Serializable holder for one OnTableListener that forwards six table update and query outcomes to
 * it. Each public method calls the callback of the same name and passes any error string through
 * unchanged.
 */
package tw.org.zalbeto.app.android.netreg.Model;

import java.io.Serializable;

public class MyListener implements Serializable {

    public MyListener() {}

    /**
     * 宣告 Listener
     */
    public interface OnTableListener {

        /** 藥品連結緩補條碼資料表更新成功 */
        void OnMedTableUpdateComplete();
        /** 藥品連結緩補條碼資料表更新失敗 */
        void OnMedTableUpdateFail(String error);

        /** 同步完的藥品資料表缺條碼的查詢 */
        void OnMedTableQueryComplete();
        /** 同步完的藥品資料表缺條碼的查詢 */
        void OnMedTableQueryFail(String error);

        /** 藥囑資料表同步緩補條碼更新成功 */
        void OnMedTimeTableUpdateComplete();
        /** 藥囑資料表同步緩補條碼更新失敗 */
        void OnMedTimeTableUpdateFail(String error);
    }

    /**
     * Must be set with setOnTableListener before any forwarding method runs; while it is null,
     * every forwarder throws a NullPointerException. Setting it again replaces the previous
     * listener.
     */
    OnTableListener onTableListener;

    /**
     * 設定事件監聽器
     * @param listener
     */
    public void setOnTableListener(OnTableListener listener) {
        this.onTableListener = listener;
    }

    /** 藥品連結緩補條碼資料表更新成功 */
    public void OnMedTableUpdateComplete() {
        // Forwarding adds no checks, threading or buffering, so the callback runs on the caller's
        // thread.
        onTableListener.OnMedTableUpdateComplete();
    }

    /** 更新藥品連結緩補資料表條碼更新失敗 */
    public void OnMedTableUpdateFail(String error) {
        onTableListener.OnMedTableUpdateFail(error);
    }

    /** 同步完的藥品資料表缺條碼的查詢 */
    public void OnMedTableQueryComplete() {
        onTableListener.OnMedTableQueryComplete();
    }

    /** 同步完的藥品資料表缺條碼的查詢 */
    public void OnMedTableQueryFail(String error) {
        onTableListener.OnMedTableQueryFail(error);
    }

    /** 某一藥囑的緩補在同步時，此緩補條碼已在連結緩補資料表中更新成功 */
    public void OnMedTimeTableUpdateComplete() {
        onTableListener.OnMedTimeTableUpdateComplete();
    }

    /** 某一藥囑的緩補在同步時，此緩補條碼已在連結緩補資料表中更新失敗 */
    public void OnMedTimeTableUpdateFail(String error) {
        onTableListener.OnMedTimeTableUpdateFail(error);
    }
}
