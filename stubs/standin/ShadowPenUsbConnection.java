/*
 * Stand-in shadow of UsbDeviceConnection: Robolectric's own never fills a read buffer, so this one
 * carries UsbController's transfers to and from the StandInPen.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowPenUsbConnection extends ShadowUsbDeviceConnection {

    static volatile StandInPen pen;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        StandInPen attached = pen;
        if (attached == null) {
            return -1;
        }
        // Ignores length, unlike Android's bulkTransfer, which moves at most length bytes.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            attached.writeUsbReport(buffer);
            return length;
        }
        try {
            return attached.readUsbReport(buffer, timeout);
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
