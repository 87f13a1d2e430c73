/*
 * Wraps one USB serial port from the usbserial driver library for a single exchange. InitSerial
 * stores the UsbManager, ConnectSerial opens the first device found and takes its first port, and
 * OpenSerial sets 115200 baud with 8 data bits, 1 stop bit and no parity. SendStrSpSerial and
 * ReceiveSerial then move the data, and CloseSerial and FinishSerial release the port and the
 * connection. Calls must follow this order, since each step uses a field set by the one before.
 * The methods report results as "OK" or a short message string, except ReceiveSerial, which
 * returns a byte count.
 */
package dravetro.co.kr;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

public class SerialIoT {
    private UsbManager manager = null;    // USB Managerクラス
    private UsbSerialPort port = null;    // ドライバから取得されたポートオブジェクト（シリアル送受信に使う）
    /**
     * Set by ConnectSerial and used by OpenSerial; FinishSerial closes it and sets it to null.
     */
    UsbDeviceConnection connection = null;   // USB 接続状態

    //コネクタ構造体の初期化
    public String InitSerial(UsbManager GManager){
        manager = GManager;
        return "OK";
    }
    //コネクタを開く
    public String ConnectSerial()
    {
        // Finds only the devices the default prober recognises; when there are several, only the
        // first is used.
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
        if( availableDrivers.isEmpty() ) // アクセス可能なデバイスが見つからない場合
        {
            return "Device not found.";
        }

        // 取得されたリストの先頭を取得
        UsbSerialDriver driver = availableDrivers.get(0);
        // driverからデバイスの取得を行う
        connection = manager.openDevice(driver.getDevice());
        // openDevice returns null when the device cannot be opened, such as when the app has no
        // USB permission for it.
        if( connection == null )
        {
            return "connection NULL.";
        }

        //ホストポート（ドライバポート）の取得 コネクタはひとつしかない
        port = driver.getPorts().get(0);
        return "OK";
    }
    //終了処理
    public void FinishSerial(){
        // Needs a successful ConnectSerial first, because it dereferences connection.
        connection.close();
        connection = null;
    }
    //コネクタを開く
    public String OpenSerial()
    {
        try {
            port.open(connection);   // ポートをオープン
            port.setParameters(
                    115200,           // ビットレートは115200bps
                    UsbSerialPort.DATABITS_8,   // データ長8bit
                    UsbSerialPort.STOPBITS_1,   // ストップビット1bit
                    UsbSerialPort.PARITY_NONE  // パリティなし
            );
        } catch (IOException e) {
            //見つからなかったら終了処理
            return "Exception.";
        }
        return "OK";
    }
    //コネクタを閉じる
    public String CloseSerial(){
        try {
            port.close();
            port = null;
        } catch (IOException e) {
            //見つからなかったら終了処理
            return "Exception.";
        }
        return "OK";
    }
    //送信
    public String SendSerial(byte[] data,int timeout)
    {
        try{
            port.write(data, timeout);   // データを書き込む
        } catch (IOException e) {
            return "Exception.";
        }
        return "OK";
    }
    //受信
    public int ReceiveSerial(byte[] data,int timeout)
    {
        try{
        // Returns the number of bytes placed in data, at most data.length.
        return port.read(data, timeout);   // データを読み込む
        } catch (IOException e) {
            return -1;
        }
    }

    // CRCを求める
    // 引数の文字列にNULLを含むことは想定しない
    public byte crc_make (String data)
    {
        // XOR of the low byte of each char before the first '*', or of the whole string when there
        // is no '*'; an empty string gives 0. For example, "AB*" gives 0x41 ^ 0x42 = 0x03.
        int i = 0;
        byte result = 0;

        // 「*」の手前までの各文字のXORを求める
        for(i=0; i<data.length(); i++){
            if(data.charAt(i) == '*')
            {
                break;
            }
            result ^= (byte)data.charAt(i);
        }

        return result;
    }

    // 送信処理
    //  data …　送信したいデータ
    public String SendStrSpSerial(String data) {
        byte[] sendData = new byte[1];
        byte crc=0;
        int i = 0;
        String dataStr = "";

        // データ生成
        dataStr = "TIMESET$ " + data;
        // データの終端記号「*」を付ける
        dataStr += "*";
        // チェックサムを算出
        crc= crc_make(dataStr);
        // The leading '$' is added after crc_make, so the checksum covers "TIMESET$ " (including
        // its '$') plus the data. A time of 2019.03.07_09:05:00 becomes "$TIMESET$
        // 2019.03.07_09:05:00*" followed by two hex digits.
        dataStr="$" + dataStr;
        // %02X on a byte gives two hex digits, read as unsigned: 0x0A gives "0A", 0xF3 gives "F3".
        dataStr += String.format("%02X",crc);

        // Sent one byte per write with a 100 ms timeout; the cast keeps only the low byte of each
        // char.
        for(i=0;i<dataStr.length();i++)
        {
            sendData[0] = (byte)dataStr.charAt(i);
            // 送信
            if(!"OK".equals(SendSerial(sendData,100))) {
                return "Exception.";
            }
        }
        // 改行コードを付加
        sendData[0] = 0x0d;
        // 送信
        if(!"OK".equals(SendSerial(sendData,100))) {
            return "Exception.";
        }
        sendData[0] = 0x0a;
        // 送信
        if(!"OK".equals(SendSerial(sendData,100))) {
            return "Exception.";
        }

        // Returns the frame without the CR LF, for the "Send:" log line, or "Exception." as soon as
        // a write fails.
        return dataStr;
    }

}
