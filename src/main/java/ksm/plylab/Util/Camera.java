/*
 * Orbit camera that places the eye on a sphere of radius distance around center and builds a
 * look-at view matrix. setYaw and setPitch cache the sines and cosines that computeViewMatrix
 * reads, so both must run first; until then those values are zero and eye equals center.
 * computeViewMatrix also rewrites the public eye and up arrays in place.
 */
package ksm.plylab.Util;

import android.opengl.Matrix;

public final class Camera {
	public int surfaceWidth;
	private boolean needsUpdate = true;
	public int halfWidth;
	public int halfHeight;
	public int surfaceHeight;
	
	public int[] viewport;
	
	TextureHelper helper;
	
	public float[][] matrix4;
	private float[] viewMatrix;
	public float yaw;
	public float pitch;
	public float sinYaw;
	public float cosYaw;
	public float sinPitch;
	public float cosPitch;
	public float distance;
	public float aspect;
	public float near;
	public float far;
	
	public float offsetX;
	public float turnSpeed;
	public float fieldOfView;
	
	public float speed;
	public float[] center;
	public float[] eye;
	public float[] up;
	public SettingsStore orbit;

	private float[] identityMatrix;
	private float[] tempMatrix;
	
	public Camera() {
		matrix4 = new float[4][4];
		
		identityMatrix = new float[] {
			1.0f, 0.0f, 0.0f, 0.0f, // x axis
			0.0f, 1.0f, 0.0f, 0.0f, // y axis
			0.0f, 0.0f, 1.0f, 0.0f, // z axis
			0.0f, 0.0f, 0.0f,  1.0f // w axis
		};
		
		tempMatrix = new float [16];
		
		helper = new TextureHelper();
	
		center = new float[3];
		eye    = new float[3];
		up     = new float[3];
		orbit = new SettingsStore(eye);
	}
	
	public final float[] computeViewMatrix() {
		viewMatrix = new float[16];
		// With center at the origin, distance 3, yaw 0 and pitch 0, eye is (0, -3, 0) and up is
		// (0, 0, 1).
		eye[0] = center[0] + distance * sinYaw * cosPitch;
		eye[1] = center[1] - distance * cosYaw * cosPitch;
		eye[2] = center[2] - distance * sinPitch;

		up[0] = sinYaw * sinPitch;
		up[1] = -cosYaw * sinPitch;
		up[2] = cosPitch;
		Matrix.setLookAtM(viewMatrix, 0, eye[0], eye[1], eye[2], center[0], center[1], center[2], up[0], up[1], up[2]);
		return viewMatrix;
	}
	
	public final void setYaw(float yaw) { 
		this.yaw   = yaw;
		// Only one 360-degree shift is made: 190 becomes -170, but 600 becomes 240.
		if (this.yaw > 180.0) {
			this.yaw -= 360.0;
		} else if (this.yaw < -180.0) {
			this.yaw += 360.0;
		}
		sinYaw = (float) Math.sin(this.yaw   * helper.degToRad);
		cosYaw = (float) Math.cos(this.yaw   * helper.degToRad);
	}

	public final void setPitch(float pitch) {
		this.pitch = pitch;
		// Pitch is clamped to plus or minus 90; at 90 cosPitch is 0, so up lies flat in the x-y
		// plane.
		if (this.pitch > 90.0) {
			this.pitch = +90.0f;
		} else if (this.pitch < -90.0) {
			this.pitch = -90.0f;
		}
		sinPitch = (float) Math.sin(this.pitch * helper.degToRad);
		cosPitch = (float) Math.cos(this.pitch * helper.degToRad);
	}
}
