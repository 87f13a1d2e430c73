/*
 * Drives MainActivity under Robolectric against the ClockDevice shadow: each test attaches a fresh
 * device, builds the screen, and stops the activity's timer at the end. Work posted to the main
 * looper runs only when a test idles it. tick and await pair real sleeps with idle so the timer
 * and the send thread can make progress. The first tests cover the screen itself, the later ones
 * the set-time exchange, checking both the bytes the device got and the log the activity wrote.
 */
package dravetro.co.kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import dravetro.co.kr.device.ClockDevice;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The screen's jobs and the set-time exchange, with the stand-in clock device attached. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Same order as setValue's six arguments and the Calendar fields in assertFieldsShowNow.
     */
    private static final int[] FIELDS = {R.id.year_EditText, R.id.month_EditText, R.id.day_EditText,
            R.id.hour_EditText, R.id.Minute_EditText, R.id.second_EditText};
    private UsbDevice device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // attach also empties ClockDevice's static buffers and reply queue, so received() holds
        // only this test's writes.
        device = ClockDevice.attach(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs whatever setup left queued on the main looper before a test reads the views.
        idle();
    }

    @After
    public void stop() {
        // Runs after every test, including the one whose activity was already destroyed.
        activity.closeTimer();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tick() throws InterruptedException {
        // The tests rely on the timer firing within 400 ms; idle then applies what it posted.
        Thread.sleep(400);
        idle();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private String log() {
        return field(R.id.log_data_editText).getText().toString();
    }

    private CheckBox box() {
        return activity.findViewById(R.id.checkBox);
    }

    private void assertFieldsShowNow() {
        int[] value = new int[6];
        for (int i = 0; i < 6; i++) {
            String text = field(FIELDS[i]).getText().toString();
            value[i] = Integer.parseInt(text);
            // Rejects zero padding: a day of 5 must read "5", not "05".
            assertEquals("unpadded", String.valueOf(value[i]), text);
        }
        Calendar shown = Calendar.getInstance();
        // Calendar months start at 0, so a field of 3 becomes 2, March. The milliseconds keep the
        // current instant's value, a shift of up to 999 ms that fits inside the 2 s allowance.
        shown.set(value[0], value[1] - 1, value[2], value[3], value[4], value[5]);
        assertTrue(Math.abs(shown.getTimeInMillis() - System.currentTimeMillis()) < 2000);
    }

    private void assertFieldsEnabled(boolean enabled) {
        for (int id : FIELDS) {
            assertEquals(enabled, field(id).isEnabled());
        }
    }

    @Test
    public void startShowsVersionClockAndDisabledFields() {
        // Exactly two lines after start; the box starts checked, which keeps the fields disabled
        // and following the clock.
        assertEquals("V01.00.02C\nInitial processing completed.\n", log());
        assertFieldsShowNow();
        assertTrue(box().isChecked());
        assertFieldsEnabled(false);
    }

    @Test
    public void timerKeepsFieldsOnTheClock() throws InterruptedException {
        // While the box is checked, the next tick overwrites these values.
        activity.setValue("2000", "1", "1", "0", "0", "0");
        tick();
        assertFieldsShowNow();
    }

    @Test
    public void uncheckingLeavesUserValuesAndCheckingRestoresTheClock() throws InterruptedException {
        // Unchecked, the fields become editable and the timer leaves them alone.
        box().performClick();
        assertFieldsEnabled(true);
        activity.setValue("2000", "1", "1", "0", "0", "0");
        tick();
        assertEquals("2000", field(R.id.year_EditText).getText().toString());
        box().performClick();
        assertFieldsEnabled(false);
        tick();
        assertFieldsShowNow();
    }

    @Test
    public void fieldsClampToTheirRangesAndShortYearBecomes2019() {
        box().performClick();
        EditText month = field(R.id.month_EditText);
        // Clamping happens as the text is set, without idling: 13 becomes 12, 0 becomes 1, an hour
        // of 24 becomes 23.
        month.setText("13");
        assertEquals("12", month.getText().toString());
        month.setText("0");
        assertEquals("1", month.getText().toString());
        EditText hour = field(R.id.hour_EditText);
        hour.setText("24");
        assertEquals("23", hour.getText().toString());

        EditText year = field(R.id.year_EditText);
        year.setText("19");
        // A two-digit year has become 2019 once focus is on the year field.
        year.requestFocus();
        assertEquals("2019", year.getText().toString());
        // After clearing, the year reads 2019 again once focus has moved to month.
        year.setText("");
        month.requestFocus();
        assertEquals("2019", year.getText().toString());
    }

    @Test
    public void logKeepsTheLast100Lines() {
        // Startup already wrote two lines, so 102 lines go in; only the last 100 are kept, which
        // drops both startup lines and puts L1 first.
        for (int i = 1; i <= 100; i++) {
            activity.setEditText("L" + i);
        }
        idle();
        String[] lines = log().split("\n");
        assertEquals(100, lines.length);
        assertEquals("L1", lines[0]);
        assertEquals("L100", lines[99]);
    }

    @Test
    public void backKeyFinishesAndDestroyStopsTheClock() throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // The 50 ms sleep and idle drain anything still in flight; a value that then survives a
        // tick shows the clock stopped.
        controller.pause().stop().destroy();
        Thread.sleep(50);
        idle();
        activity.setValue("2000", "1", "1", "0", "0", "0");
        tick();
        assertEquals("2000", field(R.id.year_EditText).getText().toString());
    }

    /** Runs the main looper until the log ends with the given text and the button is enabled. */
    private void await(String logEnd) throws InterruptedException {
        // Gives up after 10 s without failing; the caller's assertions report it.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            // The sleep lets the send thread work and idle runs what it posted. A re-enabled
            // button is required as well, since it stays disabled during an exchange.
            Thread.sleep(10);
            idle();
        } while (!(log().endsWith(logEnd) && activity.findViewById(R.id.SettingButton).isEnabled())
                && System.currentTimeMillis() < deadline);
    }

    private void press(String logEnd) throws InterruptedException {
        assertTrue(activity.findViewById(R.id.SettingButton).performClick());
        await(logEnd);
    }

    @Test
    public void setSendsTheFieldsAndLogsOk() throws InterruptedException {
        // Unchecked first, or the clock would replace setValue's values before the send.
        box().performClick();
        activity.setValue("2024", "3", "5", "7", "8", "9");
        // Queued before the press, since ClockDevice hands out a reply as soon as a line ending in
        // CR LF arrives.
        ClockDevice.answer("OK\r");
        press("\nSend:$TIMESET$ 2024.03.05_07:08:09*08\nReceiving...\nTime setting complete.\n");
        // Fields go out padded to two digits, then two hex digits after the asterisk and CR LF.
        assertEquals("$TIMESET$ 2024.03.05_07:08:09*08\r\n", ClockDevice.received());
        assertTrue(log().endsWith(
                "\nSend:$TIMESET$ 2024.03.05_07:08:09*08\nReceiving...\nTime setting complete.\n"));
        assertTrue(activity.findViewById(R.id.SettingButton).isEnabled());
    }

    @Test
    public void errorsTimeoutAndMissingDevice() throws InterruptedException {
        box().performClick();
        activity.setValue("2024", "3", "5", "7", "8", "9");
        String frame = "$TIMESET$ 2024.03.05_07:08:09*08\r\n";
        // Three ERR replies make the app send the same frame three times, then log "Recycle out.".
        ClockDevice.answer("ERR\r", "ERR\r", "ERR\r");
        press("\nRecycle out.\n");
        assertEquals(frame + frame + frame, ClockDevice.received());
        assertTrue(log().endsWith("\nRecycle out.\n"));

        // The silent device leaves the UI thread free and the button disabled while it waits.
        long begin = System.currentTimeMillis();
        assertTrue(activity.findViewById(R.id.SettingButton).performClick());
        assertTrue(System.currentTimeMillis() - begin < 1000);
        while (!log().endsWith("\nReceiving...\n") && System.currentTimeMillis() - begin < 2000) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(log().endsWith("\nReceiving...\n"));
        assertFalse(activity.findViewById(R.id.SettingButton).isEnabled());
        // With no reply left, ClockDevice sleeps each read's full timeout; "Time out." must come 3
        // to 5 s after the click.
        await("\nReceiving...\nTime out.\n");
        long took = System.currentTimeMillis() - begin;
        assertTrue(took >= 3000 && took < 5000);
        assertTrue(log().endsWith("\nReceiving...\nTime out.\n"));

        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(device);
        press("\nTime out.\nDevice not found.\n");
        assertTrue(log().endsWith("\nTime out.\nDevice not found.\n"));
        // split drops the trailing empty piece, so 4 frames give 4: three from the ERR round, one
        // from the timed-out attempt, none after removal.
        assertEquals(4, ClockDevice.received().split("\r\n").length);
        assertTrue(activity.findViewById(R.id.SettingButton).isEnabled());
    }

    @Test
    public void emptyFieldsGetDefaultsBeforeSending() throws InterruptedException {
        box().performClick();
        // An empty month becomes 12 and "19" becomes 2019 before sending, which also changes the
        // checksum to 06.
        activity.setValue("19", "", "5", "7", "8", "9");
        ClockDevice.answer("OK\r");
        press("\nTime setting complete.\n");
        assertEquals("$TIMESET$ 2019.12.05_07:08:09*06\r\n", ClockDevice.received());
    }

    @Test
    public void sendTimeToIoTSendsTheGivenTime() throws InterruptedException {
        ClockDevice.answer("OK\r");
        // Called with the box still checked; the given string is sent as it stands, not read from
        // the fields.
        activity.SendTimeToIoT("2020.01.02_03:04:05");
        await("\nTime setting complete.\n");
        assertEquals("$TIMESET$ 2020.01.02_03:04:05*0D\r\n", ClockDevice.received());
        assertTrue(log().endsWith("\nTime setting complete.\n"));
    }
}
