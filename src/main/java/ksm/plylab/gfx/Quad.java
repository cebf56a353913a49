/*
 * Draws a texture over the whole viewport as a four-vertex triangle strip spanning clip space from
 * -1 to 1, and keeps two FrameBuffer targets at half and quarter of a given size. init must run
 * with a GL context before draw, since it links the program that draw uses.
 */
package ksm.plylab.gfx;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class Quad {
	private static final float[] VERTICES = new float[] { -1, 1,

	-1, -1,

	1, 1,

	1, -1 };
	private ShaderProgram program;
	private FrameBuffer sourceBuffer;
	private FrameBuffer targetBuffer;
	private FloatBuffer vertexBuffer;

	public Quad() {
		sourceBuffer = new FrameBuffer();
		targetBuffer = new FrameBuffer();
		program = new ShaderProgram();

		// 8 floats times 32 bits over 8 bits per byte gives 32 direct bytes in native order, the
		// form GL reads vertex data from.
		vertexBuffer = ByteBuffer.allocateDirect(
				VERTICES.length * Float.SIZE / Byte.SIZE).order(
				ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.position(0);
		vertexBuffer.put(VERTICES);
	}

	public final void init() {
		program.link();
	}

	public final void draw(int textureId) {
		program.use();

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

		int positionLocation = program.getLocation("aPosition");
		vertexBuffer.position(0);
		// Stride 8 is two 4-byte floats per vertex; the position is reset first because the put in
		// the constructor left it at the end.
		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT,
				false, 8, vertexBuffer);
		GLES20.glEnableVertexAttribArray(positionLocation);
		// Both stay disabled after draw returns, so later 3D drawing must enable them again.
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	public final void resize(int width, int height) {
		// Integer division: 1920x1080 gives 960x540 for the source and 480x270 for the target.
		sourceBuffer.setSize(width / 2, height / 2);
		targetBuffer.setSize(width / 4, height / 4);
	}
	
	/**
	 * Absolute puts restore the original corners without moving the buffer position.
	 */
	public final void resetVertices() {
		vertexBuffer.put(0, -1);
		vertexBuffer.put(1, 1);
		vertexBuffer.put(2, -1);
		vertexBuffer.put(3, -1);
		vertexBuffer.put(4, 1);
		vertexBuffer.put(5, 1);
		vertexBuffer.put(6, 1);
		vertexBuffer.put(7, -1);
	}
}
