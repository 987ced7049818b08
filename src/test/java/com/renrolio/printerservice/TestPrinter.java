/*
 * Acts as a bonded Bluetooth printer: a pipe is set as the socket's output stream, so bytes
 * written there collect in a buffer that the test reads back. bond and unbond also clear
 * PrintManager's singleton, so the next print connects against the current pairing. The static
 * indexOf finds byte sequences in the output.
 */
package com.renrolio.printerservice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.renrolio.printerlibrary.print.PrintManager;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;

/** A bonded Bluetooth printer under Robolectric: what the app writes to its socket is read back here. */
public final class TestPrinter {

    public static final Charset GBK = Charset.forName("GBK");
    /**
     * 1 << 22 bytes is 4 MiB. A piped stream's writer blocks once the buffer is full and the test
     * reads only after a job ends, so a whole job must fit.
     */
    private final PipedInputStream received = new PipedInputStream(1 << 22);

    private TestPrinter() {
    }

    /** Bonds a printer and makes PrintManager connect anew. */
    public static TestPrinter bond() throws IOException {
        // Clearing the cached instance forces a new connection to the device bonded below.
        ReflectionHelpers.setStaticField(PrintManager.class, "instance", null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        TestPrinter printer = new TestPrinter();
        shadowOf(socket).setOutputStream(new PipedOutputStream(printer.received));
        return printer;
    }

    /** No printer at all. */
    public static void unbond() {
        ReflectionHelpers.setStaticField(PrintManager.class, "instance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
    }

    public byte[] bytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads only what is already buffered and removes it, so each call returns the bytes
        // written since the previous call.
        while (received.available() > 0) {
            out.write(received.read());
        }
        return out.toByteArray();
    }

    /** What was received, read as GBK text (commands and image data included). */
    public String text() throws IOException {
        return new String(bytes(), GBK);
    }

    public static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
