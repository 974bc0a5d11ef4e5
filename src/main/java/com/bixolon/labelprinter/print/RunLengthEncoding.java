/*
 * Compresses a monochrome-style byte array by run-length encoding only its 0x00 and 0xFF bytes.
 * encode allocates one output buffer and makes a single compress pass over the whole input.
 * compress calls getCodeCount at each 0x00 or 0xFF byte to measure the run, then skips past it.
 * The buffer's final position gives the encoded length.
 */
package com.bixolon.labelprinter.print;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RunLengthEncoding {

    private static final String TAG = RunLengthEncoding.class.getSimpleName();
    public static final boolean D = true;

    private static int FIRST_HEIGHT = 600;
    private static int HEIGHT = 200;
    /**
     * Minimum buffer size; larger inputs get twice their length instead.
     */
    static int BUFFER_CAPACITY = 172032;

    public static byte[] encode(byte[] data, int width, int height) {

        // A byte encodes to at most two, so twice the input always fits.
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(BUFFER_CAPACITY, data.length * 2));
        byte[] newArray = null;

        compress(data, buffer, data.length, 0, data.length);

        // Only bytes up to the buffer's position were written, so this trims the unused capacity.
        newArray = Arrays.copyOfRange(buffer.array(), 0, buffer.position());

        if (D) Log.i(TAG, "New array lenght: " + newArray.length);

        return newArray;

    }

    // Runs of 0x00 and 0xFF are written as the byte followed by the run length; other bytes are copied as is.
    private static int compress(byte[] chunk, ByteBuffer buffer, int chunkLength, int readByte, int readItems) {

        byte comparativeByte;
        int sequentialBytes;
        int i;

        for (i = 0; i < chunkLength; i++) {

            if (chunk[i + readByte] == 0) {
                comparativeByte = 0;
                sequentialBytes = getCodeCount(chunk, comparativeByte, i + readByte, readItems);
                buffer.put((byte) 0x00);
                buffer.put((byte) sequentialBytes);
                // Minus one because the loop's i++ steps past the last run byte; e.g.
                // {0,0,0,0x12,0xFF} gives 00 03 12 FF 01.
                i += sequentialBytes - 1;
            } else if ((chunk[i + readByte] & 0xFF) == 0xFF) {
                // -1 is 0xFF as a signed Java byte, so it matches raw array values.
                comparativeByte = -1;
                sequentialBytes = getCodeCount(chunk, comparativeByte, i + readByte, readItems);
                buffer.put((byte) 0xFF);
                buffer.put((byte) sequentialBytes);
                i += sequentialBytes - 1;
            } else {
                buffer.put(chunk[i + readByte]);
                sequentialBytes = 0;
            }
        }

        return i;
    }

    // Counts repeated bytes from readByte on, at most 255.
    private static int getCodeCount(byte[] chunk, byte compareCode, int readByte, int readItems) {

        int count = 0;

        for (int i = readByte; i < readItems; i++) {
            if (compareCode != chunk[i]) {
                break;
            }
            count++;
            // The cap keeps the count within one unsigned byte, so 300 zeros become 00 FF 00 2D.
            if (count == 255) {
                break;
            }
        }

        return count;
    }

}
