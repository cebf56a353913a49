/*
 * Holds one mesh's index, vertex, texture-coordinate and normal arrays, fills them from a binary
 * stream and copies them into GL buffer objects. read consumes a fixed order of big-endian ints,
 * floats and chars, each optional block preceded by an int flag or length, and replaces every
 * buffer it reads. uploadBuffers then runs per node: a node with a parent reuses the parent's
 * buffer names, uploading the parent first if needed, so shared data reaches GL once.
 */
package ksm.plylab.scene;

import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import ksm.plylab.Util.BufferUtil;
import ksm.plylab.Util.Bounds;

public final class Geometry {
	protected FloatBuffer vertexBuffer;
	protected ByteBuffer colorBuffer;
	protected FloatBuffer normalBuffer;
	protected FloatBuffer texCoordBuffer;
	public ShortBuffer indexBuffer;
	public int elementCount;

	/**
	 * Zero means not yet uploaded; uploadBuffers tests it to decide whether to create buffers.
	 */
	public int vertexVbo;
	private int colorVbo;
	private int normalVbo;
	private int texCoordVbo;
	public int indexVbo;

	public int indexCount;

	protected String name;
	public int primitiveType;

	public int flagsA;
	public int flagsB;
	public float[] position;
	public float[] rotation;
	public float[] scale;

	protected float[] offset;
	protected boolean identity;
	protected Geometry parent;
	protected Bounds transform;

	public Geometry(String name) {
		this.name = "unnamed node";
		this.primitiveType = GLES20.GL_TRIANGLES;
		this.flagsA = 0;
		this.flagsB = 0;
		this.offset = new float[3];
		this.identity = true;
		this.parent = null;
		this.transform = new Bounds();
		this.name = name;
	}

	/**
	 * Returns a read-only view sharing the internal contents but with its own position, or null
	 * when no vertices were read.
	 */
	public final FloatBuffer getVertices() {
		return vertexBuffer != null ? vertexBuffer.asReadOnlyBuffer() : null;
	}

	public final void read(DataInputStream stream) throws IOException {
		primitiveType = stream.readInt();
		flagsA = stream.readInt();
		// A zero flag resets the offset to zeros; any other value is followed by three floats.
		if (stream.readInt() == 0) {
			offset = new float[3];
		} else {
			offset[0] = stream.readFloat();
			offset[1] = stream.readFloat();
			offset[2] = stream.readFloat();
		}
		// A zero flag means identity with fresh default bounds; otherwise six floats follow, read
		// into the max fields first and then the min fields.
		if (stream.readInt() == 0) {
			transform = new Bounds();
			identity = true;
		} else {
			transform.maxX = stream.readFloat();
			transform.maxY = stream.readFloat();
			transform.maxZ = stream.readFloat();
			transform.minX = stream.readFloat();
			transform.minY = stream.readFloat();
			transform.minZ = stream.readFloat();
			identity = false;
		}
		int indexLength = stream.readInt();
		ShortBuffer iBuffer = null;
		// A length of zero leaves the buffer null. Indices arrive as 2-byte unsigned chars; values
		// above 32767 become negative shorts but keep their bit pattern, so an unsigned-short
		// reader sees the original value.
		if (indexLength != 0) {
			ByteBuffer ibb = ByteBuffer.allocateDirect(indexLength * 2);
			ibb.order(ByteOrder.nativeOrder());
			iBuffer = ibb.asShortBuffer();
			iBuffer.clear();
			for (int i = 0; i < indexLength; i++) {
				iBuffer.put((short) stream.readChar());
			}
		}
		indexBuffer = iBuffer;
		int vertexLength = stream.readInt();
		FloatBuffer vBuffer = null;
		if (vertexLength != 0) {
			vBuffer = BufferUtil.createFloatBuffer(vertexLength);
			vBuffer.clear();
			for (int i = 0; i < vertexLength; i++) {
				vBuffer.put(stream.readFloat());
			}
		}
		vertexBuffer = vBuffer;
		int texCoordLength = stream.readInt();
		FloatBuffer tBuffer = null;
		if (texCoordLength != 0) {
			tBuffer = BufferUtil.createFloatBuffer(texCoordLength);
			tBuffer.clear();
			for (int i = 0; i < texCoordLength; i++) {
				tBuffer.put(stream.readFloat());
			}
		}
		texCoordBuffer = tBuffer;
		int normalLength = stream.readInt();
		FloatBuffer nBuffer = null;
		if (normalLength != 0) {
			nBuffer = BufferUtil.createFloatBuffer(normalLength);
			nBuffer.clear();
			for (int i = 0; i < normalLength; i++) {
				nBuffer.put(stream.readFloat());
			}
		}
		normalBuffer = nBuffer;
	}

	public final FloatBuffer getNormals() {
		return normalBuffer != null ? normalBuffer.asReadOnlyBuffer() : null;
	}

	public final FloatBuffer getTexCoords() {
		return texCoordBuffer != null ? texCoordBuffer.asReadOnlyBuffer()
				: null;
	}

	public final void uploadBuffers() {
		if (parent != null) {
			if (parent.vertexVbo == 0) {
				parent.uploadBuffers();
			}
			// Copies ids and counts only; elementCount takes the parent's indexCount, and the
			// child keeps its own CPU-side buffers.
			this.vertexVbo = parent.vertexVbo;
			this.indexVbo = parent.indexVbo;
			this.normalVbo = parent.normalVbo;
			this.texCoordVbo = parent.texCoordVbo;
			this.colorVbo = parent.colorVbo;
			this.indexCount = parent.indexCount;
			this.elementCount = parent.indexCount;
		} else {
			// Vertex and index data are required here; normals, colours and texture coordinates
			// are uploaded only when present. Each buffer is rewound first because read leaves its
			// position at the end.
			if (vertexVbo == 0) {
				int[] buff = new int[1];
				vertexBuffer.rewind();
				indexBuffer.rewind();
				GLES20.glGenBuffers(1, buff, 0);
				vertexVbo = buff[0];
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexVbo);
				// glBufferData takes bytes, so float counts are multiplied by 4, colour bytes by 1
				// and index counts by 2.
				GLES20
						.glBufferData(GLES20.GL_ARRAY_BUFFER, 4
								* vertexBuffer.capacity(), vertexBuffer,
								GLES20.GL_STATIC_DRAW);
				if (normalBuffer != null) {
					normalBuffer.rewind();
					GLES20.glGenBuffers(1, buff, 0);
					normalVbo = buff[0];
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, normalVbo);
					GLES20
							.glBufferData(GLES20.GL_ARRAY_BUFFER, 4
									* normalBuffer.capacity(), normalBuffer,
									GLES20.GL_STATIC_DRAW);
				}
				if (colorBuffer != null) {
					colorBuffer.rewind();
					GLES20.glGenBuffers(1, buff, 0);
					colorVbo = buff[0];
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colorVbo);
					GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
							colorBuffer.capacity(), colorBuffer,
							GLES20.GL_STATIC_DRAW);
				}
				if (texCoordBuffer != null) {
					texCoordBuffer.rewind();
					GLES20.glGenBuffers(1, buff, 0);
					texCoordVbo = buff[0];
					GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordVbo);
					GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
							4 * texCoordBuffer.capacity(), texCoordBuffer,
							GLES20.GL_STATIC_DRAW);
				}
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				GLES20.glGenBuffers(1, buff, 0);
				indexVbo = buff[0];
				GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
				GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER,
						2 * indexBuffer.capacity(), indexBuffer,
						GLES20.GL_STATIC_DRAW);
				// Unbinding leaves no buffer bound, so later buffer calls elsewhere cannot
				// overwrite this mesh's data.
				GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
				// read fills each index buffer to its capacity, so the limit equals the index
				// count: 36 indices give 72 uploaded bytes and an indexCount of 36.
				indexCount = indexBuffer.limit();
				elementCount = indexBuffer.limit();
			}
		}
	}
}
