/*
 * Calls each Controller sender once on one App and reads each frame back from the bike as hex. The
 * running sequence climbs from 00 by one per frame, so the order of the calls fixes every expected
 * sequence and checksum. The checksum is the low byte of the sum of sequence, command, length and
 * payload.
 */
package com.oblarex.ebike.protocal;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every sender writes one frame with the running sequence and its checksum. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    private App app;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void everySenderWritesOneFrame() throws Exception {
        app = new App();
        Controller controller = app.connection.getController();
        controller.sayHello(new byte[] {0x00, 0x11, 0x22, 0x33, 0x44, 0x55});
        // The six hello bytes go out in the given order; 00+C1+06+00+11+22+33+44+55 is 0x1C6, so
        // the checksum is C6.
        assertEquals("02 00 C1 06 00 11 22 33 44 55 C6 03", app.bike.readFrame());
        controller.sendPrimaryPassword(Tools.normalizePassword("1234"));
        // normalizePassword pads "1234" with spaces, 0x20, to eight bytes, and the checksum
        // 01+C0+08+31+32+33+34+4×20 = 0x213 keeps 13.
        assertEquals("02 01 C0 08 31 32 33 34 20 20 20 20 13 03", app.bike.readFrame());
        controller.sendSecondaryPassword(Tools.normalizePassword("abcdefgh"));
        // Eight characters go out as they are, with no padding.
        assertEquals("02 02 BF 08 61 62 63 64 65 66 67 68 ED 03", app.bike.readFrame());
        controller.sendChangePassword(Tools.normalizePassword("99"));
        assertEquals("02 03 AD 08 39 39 20 20 20 20 20 20 EA 03", app.bike.readFrame());
        // ACK and customer id carry the fixed sequence 0x01 and leave the running one as it is.
        controller.sendCustomerID((byte) 5);
        assertEquals("02 01 BC 01 05 C3 03", app.bike.readFrame());
        controller.sendACK((byte) 0x42);
        assertEquals("02 01 B9 01 42 FD 03", app.bike.readFrame());
        controller.sendHeadLight(Constants.POWER_ON);
        // The running sequence goes on at 04 after the three password frames, so the two
        // fixed-sequence frames did not move it.
        assertEquals("02 04 9F 01 01 A5 03", app.bike.readFrame());
        controller.sendClearOdo();
        assertEquals("02 05 AF 00 B4 03", app.bike.readFrame());
        controller.sendCL((byte) 12);
        assertEquals("02 06 AA 01 0C BD 03", app.bike.readFrame());
        controller.sendSpeedLimit((byte) 25);
        assertEquals("02 07 B2 01 19 D3 03", app.bike.readFrame());
        controller.sendSpeedSensor(Constants.SENSOR_FAIL);
        assertEquals("02 08 A1 01 01 AB 03", app.bike.readFrame());
        controller.sendAssistLevel((byte) 3);
        assertEquals("02 09 B0 01 03 BD 03", app.bike.readFrame());
        controller.sendOfflineMode(Constants.POWER_ON);
        assertEquals("02 0A AB 01 01 B7 03", app.bike.readFrame());
        controller.sendBluetoothLock(Constants.POWER_ON);
        assertEquals("02 0B A9 01 01 B6 03", app.bike.readFrame());
        controller.sendDisconnectRequest(Constants.POWER_ON);
        assertEquals("02 0C A3 01 01 B1 03", app.bike.readFrame());
        controller.sendSetDualDisplayMode((byte) 2);
        assertEquals("02 0D A2 01 02 B2 03", app.bike.readFrame());
        controller.sendKeepalive();
        // Keepalive has no payload: 0E+B9+00 is C7.
        assertEquals("02 0E B9 00 C7 03", app.bike.readFrame());
        // The diameter goes out as the bike reports it: 540 is 02 1C.
        controller.sendDiameter(540);
        // The checksum is 0F+AE+02+02+1C = DD.
        assertEquals("02 0F AE 02 02 1C DD 03", app.bike.readFrame());
    }
}
