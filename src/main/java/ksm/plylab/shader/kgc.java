/*
 * Loads the native ksglc library on class load and declares its shader maker.
 */
package ksm.plylab.shader;

public class kgc {
	static{ System.loadLibrary("ksglc"); }
	
	public static native int makeShader(int vShaderID, int fShaderID);
}
