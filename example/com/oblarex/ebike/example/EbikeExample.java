package com.oblarex.ebike.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.oblarex.ebike.protocal.Connection;
import com.oblarex.ebike.protocal.Constants;
import com.oblarex.ebike.protocal.Controller;
import com.oblarex.ebike.protocal.Status;
import com.oblarex.ebike.protocal.Tools;
import com.oblarex.ebike.stubs.Bike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's start: the calling app's part, with Robolectric as the Android host and the bike
 * stand-in from stubs/ on the far end of the link. Run it with: mvn -q test -Dtest=EbikeExample
 */
@RunWith(RobolectricTestRunner.class)
public class EbikeExample {

    @Test
    public void ride() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // This address is what the hello frame carries: 00 11 22 33 44 55.
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        // With Bluetooth off, the Connection constructor throws IOException, so this must come
        // before it.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");

        Status status = new Status();
        Connection connection = new Connection(status, device);
        HandlerThread appThread = new HandlerThread("app");
        appThread.start();
        // As the Handler's Callback, Status sees every message first. Only what it leaves reaches
        // handleMessage.
        connection.setHandler(new Handler(appThread.getLooper(), status) {
            @Override
            public void handleMessage(Message msg) {
                // What Status leaves: password requests and errors, -93 for a lost link, ...
                System.out.println("app: message what=" + msg.what + " obj=" + msg.obj);
            }
        });
        connection.start();

        // Bike reaches into the Connection's socket, so it can only be built after the Connection.
        Bike bike = new Bike(connection);
        // The speed payload is big-endian tenths: 0x00FA is 250, so 25.0. After these three frames
        // the maximum is 30.0 and the average of 25, 30 and 20 is 25.0.
        bike.send(1, 0xF2, 0x00, 0xFA);       // speed 25.0
        bike.send(2, 0xF2, 0x01, 0x2C);       // speed 30.0
        bike.send(3, 0xF2, 0x00, 0xC8);       // speed 20.0
        bike.send(4, 0xF3, 80);               // battery 80 %
        bike.send(5, 0xF4, 0x01, 0xA0);       // 41.6 V
        // Three bytes in tenths: 0x003039 is 12345, so 1234.5.
        bike.send(6, 0xF0, 0x00, 0x30, 0x39); // odo 1234.5
        bike.send(7, 0xEF, 0x00, 0x7B);       // trip 12.3
        bike.send(8, 0xC4);                   // asks for the primary password
        bike.send(9, 0xC3);                   // asks for the password
        bike.send(10, 0xE0);                  // END
        // The ACK echoes the END's sequence 10: 02 01 B9 01 0A C5 03, with checksum 01+B9+01+0A =
        // C5.
        System.out.println("app wrote ACK:       " + bike.readFrame());
        System.out.println("app wrote keepalive: " + bike.readFrame());
        // A written ACK does not mean Status has taken END yet, so poll in real time for up to 500
        // × 10 ms.
        for (int i = 0; i < 500 && !status.isInitialized(); i++) {
            Thread.sleep(10);
        }
        System.out.println("speed=" + status.getSpeed() + " max=" + status.getMAXSpeed()
                + " average=" + status.getAVGSpeed() + " battery=" + status.getBatteryLevel()
                + "% voltage=" + status.getVoltage() + " odo=" + status.getOdo()
                + " trip=" + status.getTrip() + " initialized=" + status.isInitialized()
                + " askForPrimaryPasswd=" + status.isAskForPrimaryPasswd());

        Controller controller = connection.getController();
        // This is true here because the bike sent 0xC4 above.
        if (status.isAskForPrimaryPasswd()) {
            controller.sendPrimaryPassword(Tools.normalizePassword("1234"));
        }
        controller.sendHeadLight(Constants.POWER_ON);
        controller.sendAssistLevel((byte) 3);
        // close() also turns the adapter off, which the last line prints.
        connection.close();
        appThread.quitSafely();
        // What the app wrote stays readable after close(); a keepalive may show among the commands.
        while (bike.unread() > 0) {
            System.out.println("app wrote:           " + bike.readFrame());
        }
        System.out.println("closed; adapter enabled=" + adapter.isEnabled());
    }
}
