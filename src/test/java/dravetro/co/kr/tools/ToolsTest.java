/*
 * Exercises MsgNotify's dialogs and toasts and TimerUtil's three start modes. MsgNotify needs a
 * live activity for its context and main-thread handler. clickDialog idles the main looper before
 * looking, so posted dialogs have appeared, and again after clicking, so callbacks have run. The
 * TimerUtil test runs in real time and checks counts after fixed sleeps.
 */
package dravetro.co.kr.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Toast;

import dravetro.co.kr.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private final List<String> calls = new ArrayList<>();

    /** Checks the latest dialog's message and labels, then clicks the named button. */
    private void clickDialog(String message, String positive, String negative, int click) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(positive, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // An expected "" checks a button that carries no text.
        assertEquals(negative, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(click).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void msgNotifyShowsDialogsAndRunsCallbacks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the activity's context and handler are needed, so its timer is closed at once.
        activity.closeTimer();
        MsgNotify notify = new MsgNotify(activity, activity.gHandler);
        MsgNotify.CallBack callBack = calls::add;

        notify.notifyPost("a", callBack);
        // The labels are swapped against the roles: "No" is on the positive button, "Yes" on the
        // negative.
        clickDialog("a", "No", "Yes", DialogInterface.BUTTON_POSITIVE);
        notify.notifyPost("a", callBack);
        clickDialog("a", "No", "Yes", DialogInterface.BUTTON_NEGATIVE);
        notify.confirmPost("b", callBack);
        clickDialog("b", "Yes", "", DialogInterface.BUTTON_POSITIVE);
        notify.confirmPostForOK("c", callBack);
        clickDialog("c", "OK", "", DialogInterface.BUTTON_POSITIVE);
        notify.notify("d", callBack);
        clickDialog("d", "No", "Yes", DialogInterface.BUTTON_NEGATIVE);
        // Five clicks but four callbacks: one of the two answers to "a" does not reach the
        // callback.
        assertEquals(4, calls.size());

        // The one-argument forms show only a Cancel button on the negative side; clicking it
        // closes the dialog and calls nothing, so the count stays 4.
        notify.notifyPost("e");
        clickDialog("e", "", "Cancel", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        notify.notify("f");
        clickDialog("f", "", "Cancel", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, calls.size());

        notify.showToast("g", Toast.LENGTH_SHORT);
        assertEquals("g", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // 5000 comes out as LENGTH_LONG, so showToast maps durations rather than passing them
        // through.
        notify.showToast("h", 5000);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void timerUtilModes() throws InterruptedException {
        AtomicInteger now = new AtomicInteger();
        AtomicInteger once = new AtomicInteger();
        AtomicInteger later = new AtomicInteger();
        // STARTNOW runs at once and every 100 ms: at least once by 50 ms, at least five times by
        // 900 ms.
        TimerUtil nowTimer = new TimerUtil(TimerUtil.STARTNOW, 100, now::incrementAndGet);
        // ONLYONE runs a single time after 150 ms: 0 at 50 ms, 1 at 250 ms and still 1 at 900 ms.
        TimerUtil onceTimer = new TimerUtil(TimerUtil.ONLYONE, 150, once::incrementAndGet);
        // For STARTLATER the first number is the delay, the second the period: nothing by 250 ms,
        // then runs from 500 ms every 100 ms, at least two by 900 ms.
        TimerUtil laterTimer = new TimerUtil(TimerUtil.STARTLATER, 500, 100, later::incrementAndGet);
        nowTimer.startTimer();
        onceTimer.startTimer();
        laterTimer.startTimer();
        Thread.sleep(50);
        assertTrue(now.get() >= 1);
        assertEquals(0, once.get());
        Thread.sleep(200);
        assertEquals(1, once.get());
        assertEquals(0, later.get());
        Thread.sleep(650);
        assertTrue(now.get() >= 5);
        assertEquals(1, once.get());
        assertTrue(later.get() >= 2);

        nowTimer.stopTimer();
        laterTimer.stopTimer();
        // The 50 ms pause lets a run in progress finish before the count is taken; 250 ms later it
        // must be unchanged.
        Thread.sleep(50);
        int stopped = now.get();
        Thread.sleep(250);
        assertEquals(stopped, now.get());
    }
}
