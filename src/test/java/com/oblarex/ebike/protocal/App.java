package com.oblarex.ebike.protocal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.oblarex.ebike.stubs.Bike;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Joins the library as an Android app does: a Status, a Connection to the bike,
 * a Handler on its own thread with the Status as callback, setHandler, start(). The bike stand-in
 * is on the far end; the messages that Status leaves queue up in {@link #left}.
 */
class App {
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final Status status = new Status();
    final BlockingQueue<Message> left = new LinkedBlockingQueue<>();
    final Connection connection;
    final Bike bike;
    private final HandlerThread mThread = new HandlerThread("app");

    App() throws Exception {
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        shadowOf(adapter).setEnabled(true);
        // This throws IOException unless the adapter was enabled above.
        connection = new Connection(status, adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"));
        mThread.start();
        connection.setHandler(new Handler(mThread.getLooper(), status) {
            @Override
            public void handleMessage(Message msg) {
                // The Looper recycles msg once handleMessage returns, so the queue keeps a copy.
                left.add(Message.obtain(msg));
            }
        });
        connection.start();
        bike = new Bike(connection);
    }

    /** The next message Status left, or null after the given seconds. */
    Message next(int seconds) throws InterruptedException {
        return left.poll(seconds, TimeUnit.SECONDS);
    }

    /** Waits up to five seconds, in real time, for the app's state to come true. */
    void await(BooleanSupplier state) throws InterruptedException {
        // 500 steps of 10 ms make about five seconds of real time.
        for (int step = 0; step < 500 && !state.getAsBoolean(); step++) {
            Thread.sleep(10);
        }
        // The test fails here if the state never came true.
        assertTrue(state.getAsBoolean());
    }

    void close() {
        // Closing first detaches the Handler, so the bike leaving afterwards reports no -93.
        connection.close();
        bike.leave();
        mThread.quitSafely();
    }
}
