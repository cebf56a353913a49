/*
 * Holds minimum and maximum extents on three axes, all starting at zero.
 */
package ksm.plylab.Util;

public final class Bounds {
	public float minX = 0.0f;
	public float maxX = 0.0f;
	public float minY = 0.0f;
	public float maxY = 0.0f;
	public float minZ = 0.0f;
	public float maxZ = 0.0f;
}
