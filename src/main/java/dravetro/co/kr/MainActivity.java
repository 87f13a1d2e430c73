/*
 * Shows a date and time in six range-limited fields and sends the entered values as one formatted
 * time string over a USB serial link. While the check box is ticked, the fields are locked and a
 * TimerUtil callback keeps refilling them from the device clock; unticking lets the user type
 * values. The setting button's eventBut fills empty fields with defaults, builds the string and
 * hands it to a new thread that runs dataSend. dataSend drives SerialIoT through connect, open,
 * send, receive and close, makes up to three attempts with a three-second reply wait each, and
 * reports every outcome through setEditText.
 */
package dravetro.co.kr;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import dravetro.co.kr.tools.RegionNumberEditText;
import dravetro.co.kr.tools.TimerUtil;

import java.util.Calendar;
import java.util.Date;

public class MainActivity extends BaseActivity {
    private String TAG = "debug";
    /**
     * Replaced with a fresh Calendar on each getTime call, so it holds only the moment of the last
     * refresh.
     */
    private Calendar calendars;

    private RegionNumberEditText yearEditText = null;
    private RegionNumberEditText monthEditText = null;
    private RegionNumberEditText dayEditText = null;
    private RegionNumberEditText hourEditText = null;
    private RegionNumberEditText MinuteEditText = null;
    private RegionNumberEditText secondEditText = null;
    /**
     * While ticked, the time fields are disabled and each timer tick overwrites them with the
     * current time.
     */
    private CheckBox CheckBox = null;

    private Button SettingButton = null;
    private EditText contEditText = null;
    private LinearLayout back_ground = null;

    // タイマ
    private TimerUtil gTimer = null;
    private TimerUtil flickerTimer = null;

    boolean isRed = false;
    /**
     * Counts every log line appended by setEditText and is never reset, so once past 100 each new
     * line first removes the oldest one.
     */
    int count =0;

    /**
     * The same SerialIoT is reused by every dataSend call, which initialises, connects, opens and
     * finally finishes it each time.
     */
    private SerialIoT SerialIoTHandle = new SerialIoT();
    UsbManager usbManager = null;
    /**
     * Start of the current reply wait; SetBaseTime must run before GetElapsedTime reads it.
     */
    private Date BaseDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initView();
    }
    @Override
    protected void onDestroy() {
        // Stops the clock timer, so it no longer posts to this screen's views.
        closeTimer();
        super.onDestroy();
    }
    @Override
    public void initView()
    {
        //UI初期化
        //年月日時分秒
        yearEditText = findViewById(R.id.year_EditText);
        monthEditText = findViewById(R.id.month_EditText);
        dayEditText = findViewById(R.id.day_EditText);
        hourEditText = findViewById(R.id.hour_EditText);
        MinuteEditText = findViewById(R.id.Minute_EditText);
        secondEditText = findViewById(R.id.second_EditText);
        // 年
        yearEditText.setRegion(3000, 0);
        // 月
        monthEditText.setRegion(12, 1);
        // 日
        dayEditText.setRegion(31, 1);
        // 時
        hourEditText.setRegion(23, 0);
        // 分
        MinuteEditText.setRegion(59, 0);
        // 秒
        secondEditText.setRegion(59, 0);
        // 年月日
        yearEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {
                // Runs both when the year field gains focus and when it loses it; an empty year,
                // or one shorter than four characters, is replaced by 2019.
                try {
                    // 年は４文字必要
                    if(yearEditText.getEditableText().toString().length() < 4) {
                        yearEditText.setText("2019");
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        //ログ
        contEditText = findViewById(R.id.log_data_editText);
        back_ground = findViewById(R.id.back_ground);

        contEditText.setFocusable(false); //選択無効

        CheckBox = findViewById(R.id.checkBox);
        // Starts ticked, which matches setEditTextFocusable(false) below, so the fields open
        // read-only and follow the clock.
        CheckBox.setChecked(true);
        CheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            // チェック状態変化時の動作を定義
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Ticking disables the fields; the timer callback checks the same box before each
                // refresh, so unticking also stops the overwriting.
                try {
                    // 時間設定チェック時の動作
                    setEditTextFocusable(!isChecked);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        SettingButton = findViewById(R.id.SettingButton);
        SettingButton.setEnabled(true);

        //初期化
        setEditTextFocusable(false);
        // Fills the fields at once; startConnectTimer then keeps refreshing them.
        getTime();
        startConnectTimer();
        back_ground.setBackgroundResource(R.color.boundingBoxColor);
        setEditText("V01.00.02C");
        setEditText("Initial processing completed.");
    }
    /**
     * Appends str and a newline to the log from a Runnable posted to gHandler, so the worker
     * thread in dataSend can call it. Past 100 calls, text up to and including the first newline
     * is deleted first; on the 101st call the first line goes before the new one is added. If the
     * log has no newline, indexOf gives -1 and the delete range 0 to 0 removes nothing.
     */
    public void setEditText(final String str)
    {
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                count++;
                try {
                    final Editable editable = contEditText.getEditableText();
                    if(count > 100) {
                        editable.delete(0, contEditText.getText().toString().indexOf("\n") + 1);
                    }
                    editable.append(str+"\n");
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Each call starts a new thread that ends when dataSend returns.
     */
    public void SendTimeToIoT(final String timeStr)
    {
        // dataSend waits for the device, so it runs on its own thread, not the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dataSend(timeStr);
            }
        }).start();
    }

    /**
     * Calls setEnabled with the same value on all six time fields, so disabled fields also ignore
     * taps.
     */
    public void setEditTextFocusable(boolean focusable)
    {
        yearEditText.setEnabled(focusable);
        monthEditText.setEnabled(focusable);
        dayEditText.setEnabled(focusable);
        hourEditText.setEnabled(focusable);
        MinuteEditText.setEnabled(focusable);
        secondEditText.setEnabled(focusable);
    }

    // タイマー
    private void startConnectTimer() {
        // Stops any earlier timer first, so a second call does not leave the previous gTimer
        // running.
        closeTimer();
        gTimer = new TimerUtil(TimerUtil.STARTNOW, 300, new TimerUtil.TimerCallback() {
            @Override
            public void doTask() {
                // The UI update is posted to gHandler; while the box is unticked a tick does
                // nothing, so typed values stay in place.
                if(CheckBox.isChecked()){
                        gHandler.post(new Runnable(){
                            public void run() {
                                //時刻取得
                                getTime();
                            }
                        });
                }
            }
        });
        gTimer.startTimer(); // Timerスタート
    }
    // タイマー終了
    public void closeTimer() {

        if(gTimer != null) {
            // Does nothing until startConnectTimer has created a timer.
            gTimer.stopTimer();
        }
    }
    // 時刻取得
    public void getTime(){
        calendars = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1: a January date gives 0 and is shown as 1.
        // HOUR_OF_DAY gives 0 to 23, matching the hour field's range.
        setValue(String.valueOf(calendars.get(Calendar.YEAR)),
                String.valueOf(calendars.get(Calendar.MONTH)+1),
                String.valueOf(calendars.get(Calendar.DAY_OF_MONTH)),
                String.valueOf(calendars.get(Calendar.HOUR_OF_DAY)),
                String.valueOf(calendars.get(Calendar.MINUTE)),
                String.valueOf(calendars.get(Calendar.SECOND))
                );
    }

    //背景を設定
    public void FuncSetBackgroundColor()
    {
        // Applies the same colour resource that initView sets at start-up.
        back_ground.setBackgroundResource(R.color.boundingBoxColor);
    }
    //値設定
    public void setValue(String year,String month,String day,String hour,String minute,String second)
    {
        // Called from initView and from the Runnable the timer posts to gHandler.
        try {
            yearEditText.setText(year);
            monthEditText.setText(month);
            dayEditText.setText(day);
            hourEditText.setText(hour);
            MinuteEditText.setText(minute);
            secondEditText.setText(second);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity, and the event is still passed to the superclass, whose result
        // is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Backキーが押されたときに呼び出される
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //ボタンを押したとき
    public void eventBut(View view)
    {
        //　見込みのないデータがある場合は、デフォルトをセットする
        try {
            // Defaults apply only to empty fields, or to a year under four characters, so a minute
            // of 5 is sent as typed and padded below.
            if (yearEditText.getEditableText().toString().length() < 4) {
                yearEditText.setText("2019");
            }
            if (monthEditText.getEditableText().toString().length() == 0) {
                monthEditText.setText("12");
            }
            if (dayEditText.getEditableText().toString().length() == 0) {
                dayEditText.setText("31");
            }
            if (hourEditText.getEditableText().toString().length() == 0) {
                hourEditText.setText("12");
            }
            if (MinuteEditText.getEditableText().toString().length() == 0) {
                MinuteEditText.setText("59");
            }
            if (secondEditText.getEditableText().toString().length() == 0) {
                secondEditText.setText("59");
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        // 年月日時分秒を取得
        String year = yearEditText.getText().toString();
        String month = monthEditText.getText().toString();
        String day = dayEditText.getText().toString();
        String hour = hourEditText.getText().toString();
        String minute = MinuteEditText.getText().toString();
        String second = secondEditText.getText().toString();
        // 年月日（データ）
        String timeRecData = "";
        // %Ns right-aligns a value in N characters with spaces, which are then turned into zeros:
        // year 2019, month 3, day 7, hour 9, minute 5, second 0 give 2019.03.07_09:05:00. A value
        // longer than the width is kept whole, not cut.
        String paddingZero = "0";
        // 年：４桁
        timeRecData += String.format("%4s", year).replace(" ",paddingZero);
        // 月：２桁
        timeRecData += "." + String.format("%2s", month).replace(" ",paddingZero);
        // 日：２桁
        timeRecData += "." + String.format("%2s", day).replace(" ",paddingZero);
        // 時：２桁
        timeRecData += "_" + String.format("%2s", hour).replace(" ",paddingZero);
        // 分：２桁
        timeRecData += ":" + String.format("%2s", minute).replace(" ",paddingZero);
        // 秒：２桁
        timeRecData += ":" + String.format("%2s", second).replace(" ",paddingZero);
        // Sends on its own thread, as dataSend waits for the device.
        SendTimeToIoT(timeRecData);
    }

    public void SetBaseTime()
    {
        BaseDate = new Date();
    }
    public long GetElapsedTime()
    {
        Date CurrentDate = new Date();
        long BaseTimeInMillis = BaseDate.getTime();
        long CurrentTimeInMillis = CurrentDate.getTime();
        // Milliseconds since SetBaseTime; dataSend compares this with maxTimeOut.
        long diff = CurrentTimeInMillis - BaseTimeInMillis;
        return diff;
    }

    //送信
    // Runs off the UI thread: log lines and button changes are posted to gHandler.
    public void dataSend(String timeRec)
    {
        // rec gathers one reply line across reads, while rec2 receives each raw read of up to 256
        // bytes.
        byte[] rec = new byte[256];
        byte[] rec2 = new byte[256];
        int reclen = 0;
        String resultStr = "";
        // timeOut is set to 0 before each wait, so only a wait that runs out leaves it at 1.
        int timeOut = 1;
        boolean finishSend = false;
        boolean finishRec = false;
        int reTimes = 0;
        int readBytes = 0;
        // Up to three sends, each waiting at most 3000 ms for a reply.
        int maxRetransmitCount = 3;
        int maxTimeOut=3000;

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        SerialIoTHandle.InitSerial(usbManager);

        resultStr = SerialIoTHandle.ConnectSerial();
        // Returning here leaves the setting button enabled, because it is only disabled after a
        // successful connect.
        if(resultStr != "OK" ) {
            setEditText(resultStr);
            return;
        }
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                SettingButton.setEnabled(false);
            }
        });
        resultStr = SerialIoTHandle.OpenSerial();
        if (resultStr == "OK") {
            // A matching reply or a timeout ends the loop; only a reply that matches the four-byte
            // patterns sends again. reTimes therefore reaches maxRetransmitCount only after three
            // such replies, and a timeout on the third attempt is reported as a timeout.
            for(reTimes=0;reTimes<maxRetransmitCount;reTimes++){
                finishSend = false;
                finishRec = false;
                // データ送信、改行コードを付加
                resultStr = SerialIoTHandle.SendStrSpSerial(timeRec);
                setEditText("Send:"+resultStr);
                setEditText("Receiving...");
                timeOut = 0;
                // 送信開始時刻を記録
                SetBaseTime();
                reclen = 0;
                while(true) {
                    // A result of -1 from an IOException still enters the block below, but its for
                    // loop then runs zero times.
                    readBytes = SerialIoTHandle.ReceiveSerial(rec2, 100);
                    if(readBytes != 0) {
                        for(int i=0;i<readBytes;i++)
                        {
                            rec[reclen] = rec2[i];
                            reclen++;
                            // Patterns are checked only when exactly 3 or 4 bytes have gathered
                            // since reclen was last reset, so a match must start a reply line.
                            if(reclen==3) {
                                if ((((rec[0] == 79) && (rec[1] == 75) && (rec[2] == 13)) ||
                                        ((rec[0] == 111) && (rec[1] == 107) && (rec[2] == 13)))) {
                                    finishSend = true;
                                    break;
                                }
                            }
                            if(reclen==4) {
                                if ((((rec[0] == 69) && (rec[1] == 82) && (rec[2] == 82) && (rec[3] == 13)) ||
                                        ((rec[0] == 101) && (rec[1] == 114) && (rec[2] == 114) && (rec[3] == 13)))) {
                                    finishRec = true;
                                    break;
                                }
                            }
                            // reclen restarts after CR, LF or a full buffer, so each line is
                            // matched from its first byte and rec is never written past index 255.
                            if ((reclen == 256) ||
                                    (rec2[i] == 0x0a) || (rec2[i] == 0x0d)) {
                                reclen = 0;
                            }
                        }
                        // The break above leaves only the for loop; this one leaves the wait loop.
                        if(finishSend == true || finishRec == true) {
                            break;
                        }
                    }
                    // タイムアウト判定
                    if(GetElapsedTime() > maxTimeOut)
                    {
                        // Checked after each read, so a wait can run past 3000 ms by up to one 100
                        // ms read.
                        timeOut = 1;
                        break;
                    }
                }
                // タイムアウト、もしくは正常動作ならば抜ける
                if(timeOut == 1 || finishSend == true)
                {
                    break;
                }
            }
            if(reTimes==maxRetransmitCount) {
                setEditText("Recycle out.");
            }
            // タイムアウト発生？
            else if(timeOut == 1)
            {
                setEditText("Time out.");
            }
            else
            {
                setEditText("Time setting complete.");
            }
            // The port is closed first, then FinishSerial releases the connection.
            resultStr = SerialIoTHandle.CloseSerial();
            if(resultStr != "OK" ) {
                setEditText(resultStr);
            }
            SerialIoTHandle.FinishSerial();
        }
        else
        {
            // When the port fails to open, the connection is still released before the message is
            // logged.
            SerialIoTHandle.FinishSerial();
            setEditText(resultStr);
        }
        // Reached on every path after a successful connect, so the button disabled above is
        // enabled again.
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                SettingButton.setEnabled(true);
            }
        });
    }

}
