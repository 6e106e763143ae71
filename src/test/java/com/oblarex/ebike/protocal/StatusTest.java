/*
 * Feeds frames from the Bike into a fresh App for each test and checks the fields Status keeps. It
 * also checks how a flag reads its byte, how a disconnect response resets state, and how the
 * average speed window moves. Where no field changes to wait on, an unknown 0x42 frame is sent
 * last and its what-0 message awaited, so every frame before it has been taken.
 */
package com.oblarex.ebike.protocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblarex.ebike.stubs.Bike;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Status, as the Handler's callback, keeps the bike's state. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    private App app;
    private Bike bike;
    private Status status;

    @Before
    public void setUp() throws Exception {
        app = new App();
        bike = app.bike;
        status = app.status;
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void statusKeepsTheBikesState() throws Exception {
        bike.send(1, 0xF2, 0x00, 0xC8); // speed 20.0
        bike.send(2, 0xF2, 0x01, 0x2C); // speed 30.0
        bike.send(3, 0xF2, 0x00, 0x64); // speed 10.0
        bike.send(4, 0xF3, 80);         // battery level
        bike.send(5, 0xE6, 0xC8);       // battery capacity 200
        bike.send(6, 0xEC, 3);          // assist level
        bike.send(7, 0xE7, 20);         // CL
        bike.send(8, 0xD8, 32);         // speed limit
        bike.send(9, 0xE3, 7);          // customer id
        bike.send(10, 0xC8, 2);         // dual display
        bike.send(11, 0xF6, 1);         // headlight
        bike.send(12, 0xCE, 1);         // power locker
        bike.send(13, 0xCF, 1);         // Bluetooth locker
        bike.send(14, 0xD2, 1);         // PAS mode
        bike.send(15, 0xEB, 1);         // walk mode
        bike.send(16, 0xEA, 1);         // cruise mode
        // Sends the eight error commands from 0xFF down to 0xF8, each with payload 1 and its
        // command as its sequence.
        for (int error = 0xFF; error >= 0xF8; error--) {
            bike.send(error, error, 1);
        }
        bike.send(17, 0xC4);            // asks for the primary password
        bike.send(18, 0xC3);            // asks for the password: Status leaves it to the app
        bike.send(19, 0xE0);            // END
        // -61 is the first message left, after the 0xC3 request, so no frame before it left one;
        // the 0xC4 request is kept in Status instead.
        assertEquals(-61, app.next(5).what);
        app.await(status::isInitialized);
        assertEquals(10.0f, status.getSpeed(), 0.001f);
        assertEquals(30.0f, status.getMAXSpeed(), 0.001f);
        // The average covers the three speed samples: (20 + 30 + 10) / 3 = 20.
        assertEquals(20.0f, status.getAVGSpeed(), 0.001f);
        assertTrue(status.isAskForPrimaryPasswd());
        assertEquals(80, status.getBatteryLevel());
        assertEquals(200, status.getBatteryCapacity());
        assertEquals(3, status.getPowerLevel());
        assertEquals(20, status.getCL());
        assertEquals(32, status.getSpeedLimit());
        assertEquals(7, status.getCustomerID());
        assertEquals(2, status.getDualDisplay());
        assertTrue(status.isHeadLightOn() && status.isPowerLocker() && status.isBluetoothLocker());
        assertTrue(status.isPASMode() && status.isWAMMode() && status.isCCSMode());
        assertTrue(status.isHallError() && status.isThrottleError() && status.isControllerError()
                && status.isLowVoltageError() && status.isMotorError() && status.isCurrentAbnormal()
                && status.isBrakeError() && status.isCommunicationError());
    }

    @Test
    public void flagIsOnOnlyForOne() throws Exception {
        bike.send(1, 0xF6, 1);
        app.await(status::isHeadLightOn);
        // Payload 2 turns the flag off, since only 1 means on.
        bike.send(2, 0xF6, 2);
        bike.send(3, 0x42);
        assertEquals(0, app.next(5).what);
        assertFalse(status.isHeadLightOn());
    }

    @Test
    public void disconnectResponseClearsTheState() throws Exception {
        bike.send(1, 0xF2, 0x01, 0x2C);
        bike.send(2, 0xE7, 20);
        bike.send(3, 0xC4);
        bike.send(4, 0xE0);
        app.await(status::isInitialized);
        // A disconnect response with payload 1 clears the state and the initialized flag.
        bike.send(5, 0xC9, 1);
        app.await(() -> !status.isInitialized());
        assertFalse(status.isAskForPrimaryPasswd());
        assertEquals(0.0f, status.getSpeed(), 0.001f);
        assertEquals(0.0f, status.getMAXSpeed(), 0.001f);
        // After the reset CL reads 15, not 0, while speed and max read 0.
        assertEquals(15, status.getCL());
    }

    @Test
    public void averageSpeedCoversTheLast64Samples() throws Exception {
        // 0x02E4 is 740 tenths, 74.0, the first of 65 samples.
        bike.send(0, 0xF2, 0x02, 0xE4); // speed 74.0
        for (int seq = 1; seq <= 64; seq++) {
            bike.send(seq, 0xF2, 0x00, 0x64); // speed 10.0
        }
        bike.send(65, 0x42);
        assertEquals(0, app.next(5).what);
        // An average of 10.0 means the 74.0 sample has left the window; over all 65 samples it
        // would be (74 + 64 × 10) / 65 ≈ 10.98.
        assertEquals(10.0f, status.getAVGSpeed(), 0.001f);
        // The max is not windowed and keeps 74.0.
        assertEquals(74.0f, status.getMAXSpeed(), 0.001f);
    }
}
