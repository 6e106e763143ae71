package com.oblarex.ebike.protocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.oblarex.ebike.stubs.Bike;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Connect, read the bike, handshake and keepalive, close. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private App app;

    @After
    public void tearDown() {
        // App stays null when a test never builds one, as in the connect-failure test, or keeps it
        // in a local, as in the close test.
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void connectCancelsDiscoveryAndLinksTheController() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.startDiscovery();
        app = new App();
        // The App constructor connects, and connecting must have stopped the discovery started
        // just before.
        assertFalse(adapter.isDiscovering());
        app.connection.getController().sendKeepalive();
        // The keepalive is the first frame written, so it carries running sequence 00, and its
        // checksum is 00+B9+00 = B9.
        assertEquals("02 00 B9 00 B9 03", app.bike.readFrame());
    }

    @Test
    public void failingConnectThrowsIOException() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        // Bluetooth is off, so no RFCOMM socket can be had.
        assertThrows(IOException.class,
                () -> new Connection(new Status(), adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")));
    }

    @Test
    public void framesAreDecodedIntoMessages() throws Exception {
        app = new App();
        // Two-byte values are big-endian tenths: 0x012C is 300, so 30.0.
        app.bike.send(1, 0xF2, 0x01, 0x2C);       // speed 30.0
        app.bike.send(2, 0xF4, 0x01, 0xA0);       // voltage 41.6
        // Odo takes three bytes: 0x010203 is 66051 tenths, so 6605.1.
        app.bike.send(3, 0xF0, 0x01, 0x02, 0x03); // odo 6605.1
        app.bike.send(4, 0xEF, 0x02, 0x03);       // trip 51.5
        app.bike.send(5, 0xF5, 0x96);             // current 15.0
        // The diameter is not scaled: 0x021C is 540.
        app.bike.send(6, 0xD4, 0x02, 0x1C);       // diameter 540
        app.bike.send(7, 0xFF, 0x01);             // hall error
        app.bike.send(8, 0x42);                   // a command the library does not know
        // Status leaves what 0 to the app, after it has taken every message before it.
        assertEquals(0, app.next(5).what);
        assertEquals(30.0f, app.status.getSpeed(), 0.001f);
        assertEquals(41.6f, app.status.getVoltage(), 0.001f);
        assertEquals(6605.1f, app.status.getOdo(), 0.01f);
        assertEquals(51.5f, app.status.getTrip(), 0.001f);
        assertEquals(15.0f, app.status.getCurrent(), 0.001f);
        assertEquals(540, app.status.getDiameter());
        assertTrue(app.status.isHallError());
    }

    @Test
    public void frameWithWrongChecksumIsDropped() throws Exception {
        app = new App();
        byte[] wrong = Bike.frame(1, 0xF2, 0x03, 0xE8); // speed 100.0
        // Index 6 of this eight-byte frame is the checksum, so only the checksum is off.
        wrong[6]++;
        app.bike.write(wrong);
        app.bike.send(2, 0xF2, 0x00, 0xFA);            // speed 25.0
        app.await(() -> app.status.getSpeed() == 25.0f);
        // A max of 25.0 shows that the 100.0 reading never reached Status.
        assertEquals(25.0f, app.status.getMAXSpeed(), 0.001f);
    }

    @Test
    public void endIsAnsweredWithAckThenKeepalives() throws Exception {
        app = new App();
        app.bike.send(0x21, 0xE0);
        // The ACK echoes the END frame's sequence 0x21, with checksum 01+B9+01+21 = DC.
        assertEquals("02 01 B9 01 21 DC 03", app.bike.readFrame());
        assertEquals("02 00 B9 00 B9 03", app.bike.readFrame());
        // Status is initialized now, so the timer sends the next one.
        assertEquals("02 01 B9 00 BA 03", app.bike.readFrame());
    }

    @Test
    public void afterChecksumErrorEndIsAnsweredWithHelloBeforeKeepalive() throws Exception {
        app = new App();
        byte[] wrong = Bike.frame(1, 0xF2, 0x00, 0xFA);
        wrong[6]++;
        app.bike.write(wrong);
        app.bike.send(2, 0xE0);
        // The first frame read is the ACK for sequence 02, the END frame, so the frame with the
        // bad checksum got no answer.
        assertEquals("02 01 B9 01 02 BD 03", app.bike.readFrame());
        // Hello carries the adapter address set in App and takes running sequence 00.
        assertEquals("02 00 C1 06 00 11 22 33 44 55 C6 03", app.bike.readFrame());
        // Because hello used 00, the keepalive moves on to sequence 01.
        assertEquals("02 01 B9 00 BA 03", app.bike.readFrame());
    }

    @Test
    public void noKeepaliveBeforeStatusIsInitialized() throws Exception {
        app = new App();
        // No END is sent here, so Status stays uninitialized through this real-time wait.
        Thread.sleep(1500);
        assertEquals(0, app.bike.unread());
    }

    @Test
    public void failingReadReportsLostLink() throws Exception {
        app = new App();
        app.bike.send(1, 0x42);
        // The unknown command's what-0 message shows that the reader is running before the bike
        // leaves.
        assertEquals(0, app.next(5).what);
        app.bike.leave();
        assertEquals(-93, app.next(5).what);
    }

    @Test
    public void endOfStreamReportsLostLink() throws Exception {
        app = new App();
        // Closing the feeder gives the reader end of stream rather than an exception, and this too
        // must report -93.
        app.bike.hangUp();
        assertEquals(-93, app.next(5).what);
    }

    @Test
    public void keepaliveBlockedOverASecondReportsLostLink() throws Exception {
        app = new App();
        app.bike.send(1, 0xE0);
        // Keepalives start only once Status is initialized, so the test waits for that first.
        app.await(app.status::isInitialized);
        // The bike reads nothing, so the link's buffer fills and every write blocks.
        Controller controller = app.connection.getController();
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                controller.sendClearOdo();
            }
        });
        // The writer may stay blocked after the test ends, so it is a daemon and cannot hold the
        // JVM open.
        writer.setDaemon(true);
        writer.start();
        assertEquals(-93, app.next(5).what);
    }

    @Test
    public void closeDetachesTheHandlerAndTurnsTheAdapterOff() throws Exception {
        // A local App keeps the field null, so tearDown does not close this connection a second
        // time.
        App app = new App();
        app.bike.send(1, 0x42);
        assertEquals(0, app.next(5).what);
        Thread.sleep(200); // the reader is blocked in its next read now
        app.connection.close();
        // The bike leaving would report -93 to an attached Handler.
        app.bike.leave();
        // Four seconds of silence show that no -93 reached the detached Handler.
        assertNull(app.next(4));
        assertFalse(app.adapter.isEnabled());
    }
}
