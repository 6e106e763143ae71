package com.oblarex.ebike.stubs;

import android.bluetooth.BluetoothSocket;

import com.oblarex.ebike.protocal.Connection;
import com.oblarex.ebike.protocal.Tools;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the e-bike's controller, a device that is not rebuilt here. It sits on the far end
 * of the Connection's Bluetooth socket, which Robolectric's ShadowBluetoothSocket backs with pipes:
 * it writes frames the way the bike does into the socket's input and reads back what the library
 * wrote to its output. Its writes come from a thread of its own, the bike's radio; when the bike
 * leaves, that thread ends and the library's next read fails, as a dropped RFCOMM link does.
 */
public class Bike {
    /** How long the bike waits for the library to write, in steps of 10 ms. */
    private static final int WAIT_STEPS = 500;

    private final OutputStream mToApp;
    private final InputStream mFromApp;
    private final ExecutorService mRadio = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BikeRadio");
        thread.setDaemon(true);
        return thread;
    });

    public Bike(Connection connection) throws ReflectiveOperationException {
        // The socket is private to Connection; reaching it is the host's part.
        Field socket = Connection.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        ShadowBluetoothSocket shadow = Shadow.extract((BluetoothSocket) socket.get(connection));
        mToApp = shadow.getInputStreamFeeder();
        mFromApp = shadow.getOutputStreamSink();
    }

    /** Builds 0x02, seq, cmd, length, payload, Tools.sum over seq..payload, 0x03. */
    public static byte[] frame(int seq, int cmd, int... payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = 0x02;
        frame[1] = (byte) seq;
        frame[2] = (byte) cmd;
        frame[3] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
        }
        frame[frame.length - 2] = Tools.sum(frame, 1, frame.length - 3);
        frame[frame.length - 1] = 0x03;
        return frame;
    }

    public void send(int seq, int cmd, int... payload) throws IOException {
        write(frame(seq, cmd, payload));
    }

    /** Writes the bytes as they are, through the bike's radio. */
    public void write(byte[] bytes) throws IOException {
        try {
            mRadio.submit(() -> {
                mToApp.write(bytes);
                mToApp.flush();
                return null;
            }).get();
        } catch (InterruptedException | ExecutionException ex) {
            throw new IOException(ex);
        }
    }

    /** Reads the next frame the library wrote, as hex bytes "02 00 B9 00 B9 03". */
    public String readFrame() throws IOException {
        StringBuilder hex = new StringBuilder();
        int length = 0;
        for (int i = 0; i < length + 6; i++) {
            int b = next();
            if (i == 3) {
                length = b;
            }
            hex.append(String.format(i == 0 ? "%02X" : " %02X", b));
        }
        return hex.toString();
    }

    /** How many bytes the library wrote that the bike has not read. */
    public int unread() throws IOException {
        return mFromApp.available();
    }

    /** The bike goes out of range: its radio stops and sends no more. */
    public void leave() {
        mRadio.shutdownNow();
    }

    /** The bike closes its end of the link, so the library reads the end of the stream. */
    public void hangUp() throws IOException {
        mToApp.close();
    }

    private int next() throws IOException {
        // Counted steps, since Robolectric's clock stands still unless the test moves it.
        for (int step = 0; mFromApp.available() == 0; step++) {
            if (step == WAIT_STEPS) {
                throw new IOException("the library wrote nothing to the bike");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
        }
        return mFromApp.read();
    }
}
