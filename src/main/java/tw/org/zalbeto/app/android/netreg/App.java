/*
 * Application object that owns a four-thread executor for background work and an async Handler on
 * the main looper for posting results back to the UI. It also keeps a process-wide unreadCount
 * that receivers increment. onCreate starts Flurry with its key and logs the app start through
 * NotifyHelper.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.flurry.android.FlurryAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.os.HandlerCompat;

public class App extends Application {

    private final Handler mainHandler;
    private final ExecutorService executor;

    public App() {
        this.unreadCount = 0;
        this.executor = Executors.newFixedThreadPool(4);
        // An async handler's messages are not held back by synchronization barriers on the main
        // looper.
        this.mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    }

    public int unreadCount;

    public ExecutorService getExecutor() {
        return this.executor;
    }

    public Handler getMainHandler() {
        return this.mainHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        NotifyHelper.getInstance().logMessage("start app");
    }

}
