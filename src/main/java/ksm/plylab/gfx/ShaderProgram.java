/*
 * Wraps a program built by ksm.plylab.shader.ShaderProgram and memoises name lookups; link must
 * run before use or getLocation, and relinking empties the cache since locations belong to the old
 * program.
 */
package ksm.plylab.gfx;

import android.opengl.GLES20;

import java.util.HashMap;

public final class ShaderProgram {
	private int programId;
	private final HashMap<String, Integer> locationCache;

	public ShaderProgram() {
		programId = -1;
		locationCache = new HashMap<>();
	}

	public final int getLocation(String name) {
		if (locationCache.containsKey(name)) {
			return locationCache.get(name);
		}

		// Attributes are tried first, then uniforms; a -1 result is not cached, so a missing name
		// is queried again on every call.
		int location = GLES20.glGetAttribLocation(programId, name);

		if (location == -1) {
			location = GLES20.glGetUniformLocation(programId, name);
		}

		if (location == -1) {
			"Could not get attrib location for ".concat(String.valueOf(name));
		} else {
			locationCache.put(name, location);
		}

		return location;
	}

	public final void link() {
		String attribs[] = { "a_Position", "a_Color", "a_Normal", "u_texId",
				"u_texId2", "a_texCoords", "u_time", "u_LightPos", "u_alfa" };
		ksm.plylab.shader.ShaderProgram sProgram = new ksm.plylab.shader.ShaderProgram(
				4, attribs);
		programId = sProgram.getProgram();

		locationCache.clear();
	}

	public final void use() {
		GLES20.glUseProgram(programId);
	}
}
