/*
 * Holds one serializable completion callback that notifyComplete invokes; setOnAlarmListener must
 * run first, since notifyComplete calls the callback without a null check.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import java.io.Serializable;

public class MyAlarmListener implements Serializable {
	public interface OnAlarmListener extends Serializable {
		public void onComplete() ;
	}
	OnAlarmListener onAlarmListener;
	public void setOnAlarmListener(final OnAlarmListener listener) {
		onAlarmListener = listener;
	}
	public void notifyComplete() {
		onAlarmListener.onComplete();
	}
}
