// Stand-in for usb-serial-for-android's UsbSerialProber, which no registry here serves: only the
// members SerialIoT calls, written from those callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /** One driver for each attached device. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        // Every attached device gets a driver here; the library skips unrecognized devices.
        for (UsbDevice device : manager.getDeviceList().values()) {
            drivers.add(new UsbSerialDriver(device));
        }
        return drivers;
    }
}
