/*
 * Tests RunLengthEncoding.encode: a 0x00 or 0xFF byte is followed by its run count, and other
 * bytes pass through as they are. The count stops at 255, so 300 zeros become 0, 255, 0, 45. The
 * number of bytes encoded is the second argument times the third.
 */
package com.bixolon.labelprinter.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunLengthEncodingTest {
	@Test
	public void encodesRunsOfZeroAndFf() {
		byte[] data = {0, 0, 0, 0x41, (byte) 0xFF, (byte) 0xFF, 0x42, 0};
		assertArrayEquals(new byte[] {0, 3, 0x41, (byte) 0xFF, 2, 0x42, 0, 1}, RunLengthEncoding.encode(data, 8, 1));
	}

	@Test
	public void capsRunsAt255() {
		assertArrayEquals(new byte[] {0, (byte) 0xFF, 0, 45}, RunLengthEncoding.encode(new byte[300], 300, 1));
	}

	@Test
	public void encodesLargeImageOfIsolatedZeros() {
		byte[] data = new byte[200000];
		for (int i = 0; i < data.length; i += 2) data[i] = 0x41;
		// The 100000 isolated zeros take two bytes each and the 100000 0x41 bytes take one each,
		// giving 300000 bytes in all.
		assertEquals(300000, RunLengthEncoding.encode(data, 1000, 200).length);
	}
}
