// Stand-in for usb-serial-for-android's UsbSerialPort, which no registry here serves: only the
// members SerialIoT calls, written from those callers. A CDC ACM port: bulk transfers for data,
// SET_LINE_CODING for the line settings.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    /** Claims the first interface that has both a bulk IN and a bulk OUT endpoint. */
    public void open(UsbDeviceConnection connection) throws IOException {
        // Claims only the data interface found by its bulk endpoints; the library's CDC driver
        // also claims the control interface.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                if (!connection.claimInterface(usbInterface, true)) {
                    throw new IOException("Could not claim the data interface");
                }
                this.connection = connection;
                dataInterface = usbInterface;
                readEndpoint = in;
                writeEndpoint = out;
                return;
            }
        }
        throw new IOException("No interface with bulk IN and OUT endpoints");
    }

    /**
     * No argument checks here; the library rejects values such as a baud rate of zero or less.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // bCharFormat counts 0 for one stop bit, 1 for one and a half, 2 for two.
        byte charFormat = (byte) (stopBits == STOPBITS_1 ? 0 : stopBits);
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                charFormat, (byte) parity, (byte) dataBits};
        int result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                dataInterface.getId(), lineCoding, lineCoding.length, 5000);
        if (result < 0) {
            throw new IOException("SET_LINE_CODING failed: " + result);
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        // One bulk transfer with no check for a short count; the library writes in chunks and
        // throws on a timeout.
        int written = connection.bulkTransfer(writeEndpoint, src, src.length, timeout);
        if (written < 0) {
            throw new IOException("Write failed: " + written);
        }
    }

    /** Returns the number of bytes read, 0 when nothing came within the timeout. */
    public int read(byte[] dest, int timeout) throws IOException {
        int read = connection.bulkTransfer(readEndpoint, dest, dest.length, timeout);
        return Math.max(read, 0);
    }

    public void close() throws IOException {
        // Releases the interface but leaves the connection open; the library also closes it.
        connection.releaseInterface(dataInterface);
        connection = null;
    }
}
