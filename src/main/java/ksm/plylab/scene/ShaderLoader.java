/*
 * Builds a GL program from a vertex shader and a fragment shader read as text from raw Android
 * resources. Loading and linking happen in the constructor, which binds each attribute name to its
 * array index before the link. getProgram then yields the program name, or 0 on a fresh loader
 * whose compilation or linking failed.
 */
package ksm.plylab.scene;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ShaderLoader {
	private String vertexSource;
	private String fragmentSource;
	private String[] attributeNames;
	private int vertexShader;
	private int fragmentShader;
	private int programId;
	private boolean linked;
	private int state;

	public ShaderLoader() {
	}

	/**
	 * Reads both sources and links immediately, so a current GL context is needed. A read error is
	 * printed, and linking then uses whatever text was read so far.
	 */
	public ShaderLoader(Context context, String[] attributeNames) {
		StringBuffer vertexCode = new StringBuffer();
		StringBuffer fragmentCode = new StringBuffer();
		this.attributeNames = attributeNames;
		try {
			InputStream vertexStream = context.getResources()
					.openRawResource(-1);
			BufferedReader vertexReader = new BufferedReader(
					new InputStreamReader(vertexStream));
			String line;
			// Each line is appended with a newline and the last newline is removed afterwards; for
			// an empty resource the removal throws, and the catch reports it like a read error.
			for (line = vertexReader.readLine(); line != null; line = vertexReader
					.readLine()) {
				vertexCode.append(line + '\n');
			}
			vertexReader.close();
			vertexCode.deleteCharAt(vertexCode.length() - 1);
			InputStream fragmentStream = context.getResources()
					.openRawResource(-1);
			BufferedReader fragmentReader = new BufferedReader(
					new InputStreamReader(fragmentStream));
			for (line = fragmentReader.readLine(); line != null; line = fragmentReader
					.readLine()) {
				fragmentCode.append(line + '\n');
			}
			fragmentReader.close();
			fragmentCode.deleteCharAt(fragmentCode.length() - 1);
		}
		catch (Exception e) {
			String message = "Could not read shader: "
					+ e.getLocalizedMessage();
			System.err.println(message);
		}
		this.vertexSource = vertexCode.toString();
		this.fragmentSource = fragmentCode.toString();
		linkProgram();
		this.linked = false;
		this.state = 0;
	}

	/**
	 * Returns 0 when GL cannot create a shader or compilation fails; a failed shader is deleted
	 * before returning, so callers only ever get a compiled shader or 0.
	 */
	private static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] status = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
			if (status[0] == 0) {
				String message = "Could not compile shader " + type + ":";
				GLES20.glGetShaderInfoLog(shader);
				GLES20.glDeleteShader(shader);
				return 0;
			}
		}
		return shader;
	}

	private int linkProgram() {
		int result = 0;
		this.vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, this.vertexSource);
		// Failing either shader returns before a program is created, leaving programId unchanged.
		if (this.vertexShader == 0) {
			return 0;
		}
		this.fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, this.fragmentSource);
		if (this.fragmentShader == 0) {
			return 0;
		}
		this.programId = GLES20.glCreateProgram();
		if (this.programId != 0) {
			GLES20.glAttachShader(this.programId, this.vertexShader);
			GLES20.glAttachShader(this.programId, this.fragmentShader);
			// Bindings only take effect at link time, so they must come before glLinkProgram; the
			// first name gets index 0, the second index 1, and so on.
			if (this.attributeNames != null) {
				int count = this.attributeNames.length;
				for (int index = 0; index < count; index++) {
					GLES20.glBindAttribLocation(this.programId, index,
							this.attributeNames[index]);
				}
			}
			GLES20.glLinkProgram(this.programId);
			int[] status = new int[1];
			GLES20.glGetProgramiv(this.programId, GLES20.GL_LINK_STATUS, status, 0);
			// A failed link deletes the program and zeroes programId, so getProgram reports 0.
			if (status[0] != 1) {
				GLES20.glGetProgramInfoLog(this.programId);
				GLES20.glDeleteProgram(this.programId);
				this.programId = 0;
				return result;
			}
		}
		result = 1;
		return result;
	}

	public final int getProgram() {
		return this.programId;
	}
}
