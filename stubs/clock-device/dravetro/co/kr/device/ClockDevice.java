// Stand-in for the clock device on the USB serial line, which is not here: a Robolectric shadow
// of UsbDeviceConnection (Robolectric's own can't answer a read with a timeout). It keeps every
// byte the app writes and, after each line ending in CR LF, answers with the next reply it was
// given, or with nothing when it has none.
package dravetro.co.kr.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ClockDevice {
    private static final StringBuilder received = new StringBuilder();
    private static final StringBuilder toSend = new StringBuilder();
    private static final Deque<String> replies = new ArrayDeque<>();

    /** Attaches the device to the UsbManager, permission granted, with nothing received yet. */
    public static UsbDevice attach(Context context) {
        received.setLength(0);
        toSend.setLength(0);
        replies.clear();
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 2, 0, 0,
                "clock", "clock", "1.0", new UsbConfiguration[] {configuration}, "1", false, false,
                false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Queues replies, one for each line the device receives. */
    public static void answer(String... lines) {
        replies.addAll(Arrays.asList(lines));
    }

    /** Every byte written to the device so far. */
    public static String received() {
        return received.toString();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always succeeds here; Android's claimInterface returns false when the interface can't be
        // claimed.
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int length, int timeout) {
        // Sends nothing and reports every byte sent, so line settings always succeed here.
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // Writes reach no device here: bytes are kept, and a queued reply becomes readable once
        // everything written so far ends in CR LF.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.append(new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
            if (received.toString().endsWith("\r\n") && !replies.isEmpty()) {
                toSend.append(replies.poll());
            }
            return length;
        }
        if (toSend.length() == 0) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        int count = Math.min(length, toSend.length());
        byte[] bytes = toSend.substring(0, count).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, buffer, 0, count);
        toSend.delete(0, count);
        return count;
    }

    @Implementation
    protected void close() {
    }
}
