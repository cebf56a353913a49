/*
 * Allocates direct native-order float buffers: count 3 reserves 12 bytes and holds 3 floats.
 */
package ksm.plylab.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class BufferUtil {
	public static FloatBuffer createFloatBuffer(int count) {
		ByteBuffer buffy = ByteBuffer.allocateDirect(4 * count);
		buffy.order(ByteOrder.nativeOrder());
		return buffy.asFloatBuffer();
	}
}
