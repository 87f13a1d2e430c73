// Stand-in for usb-serial-for-android's UsbSerialDriver, which no registry here serves: only the
// members SerialIoT calls, written from those callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port;

    public UsbSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new UsbSerialPort(device);
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** A CDC serial device has one port. */
    public List<UsbSerialPort> getPorts() {
        // Always one port here, whatever interfaces the device has.
        return Collections.singletonList(port);
    }
}
