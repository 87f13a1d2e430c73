/*
 * Binds gHandler to the main looper when the activity is built, so work posted from any thread
 * runs on the UI thread; initView is empty unless overridden.
 */
package dravetro.co.kr;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of the app's screens: a Handler on the main thread for posting UI work, and initView for
 * looking up and setting up the views.
 */
public class BaseActivity extends Activity {
    public Handler gHandler = new Handler(Looper.getMainLooper());

    public void initView()
    {
    }
}
