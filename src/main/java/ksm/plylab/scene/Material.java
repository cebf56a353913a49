/*
 * Bundles per-material GL state: a texture name, a colour, model, view and projection matrices, a
 * vertex and index buffer pair, and fixed vertex-layout constants. The Android context sits in a
 * static field shared by every instance and is replaced by whichever context the most recent
 * constructor received.
 */
package ksm.plylab.scene;

import android.content.Context;
import android.opengl.GLES20;

import ksm.plylab.Util.SettingsStore;

public class Material {
	public static Context appContext;
	public int textureId;
	public SettingsStore position;
	private String name;
	public float[] color;
	private int vboId;
	private int iboId;
	private int flags;
	private int componentCount;
	private final int bytesPerFloat;
	final int colorComponents;
	private ShaderLoader shader;
	private int mvpLocation;
	protected int positionLocation;
	protected int colorLocation;
	protected int sizeLocation;
	protected int texLocation;
	protected int program;
	private final int vertexStride;
	private final int offsetBase;
	private final int texCoordOffset;
	private String vertexSource;
	private String fragmentSource;
	public float[] matrix;
	public float[] projMatrix;
	public float[] viewMatrix;
	public float[] tempMatrix;
	private float[] extraData;

	public Material(String name, SettingsStore position, Context context,
			int flags) {
		componentCount = 3;
		bytesPerFloat = 4;
		colorComponents = 4;
		// 28 bytes per vertex: 3 position floats plus 4 colour floats, times 4 bytes each.
		vertexStride = 28;
		offsetBase = 0;
		texCoordOffset = 3;
		matrix = new float[16];
		projMatrix = new float[16];
		viewMatrix = new float[16];
		tempMatrix = new float[16];
		extraData = null;
		vboId = -1;
		iboId = -1;
		vertexSource = "";
		fragmentSource = "";

		if (appContext == null || appContext != context) {
			appContext = context;
		}
		this.name = name;
		this.textureId = -1;
		this.position = position;
		this.color = null;
		this.vboId = -1;
		this.iboId = -1;

		this.flags = flags;

		if (vboId != -1) {
			shader = new ShaderLoader(
					context,
					new String[] { "aPosition", "uColor", "u_MVP", "uSize", "uTexId" });

			this.program = shader.getProgram();
			this.mvpLocation = GLES20.glGetUniformLocation(program, "u_MVP");
			this.positionLocation = GLES20
					.glGetAttribLocation(program, "aPosition");
			this.colorLocation = GLES20.glGetUniformLocation(program, "uColor");
			this.sizeLocation = GLES20.glGetUniformLocation(program, "uSize");
			this.texLocation = GLES20.glGetUniformLocation(program, "uTexId");
		}
	}

	/**
	 * Generates both names in one call, the first for vertices and the second for indices; it
	 * needs a current GL context, and calling it again replaces the ids without deleting the old
	 * buffers.
	 */
	public final void loadBufferIds() {
		int ids[] = new int[2];
		GLES20.glGenBuffers(2, ids, 0);
		this.vboId = ids[0];
		this.iboId = ids[1];
	}

	/**
	 * Expects at least two entries, vertex first and fragment second; extra entries are ignored
	 * and a shorter array throws.
	 */
	public final void setShaderNames(String[] shaderNames) {
		vertexSource = shaderNames[0];
		fragmentSource = shaderNames[1];
	}
}
