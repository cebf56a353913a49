/*
 * Holds x, y and z as mutable floats; the array constructor reads only the first three entries.
 */
package ksm.plylab.Util;

/**
 * A point in model space.
 */
public final class SettingsStore {
	public float x;
	public float y;
	public float z;

	public SettingsStore() {
	}

	public SettingsStore(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public SettingsStore(float[] xyz) {
		this(xyz[0], xyz[1], xyz[2]);
	}
}
