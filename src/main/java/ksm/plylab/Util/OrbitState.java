/*
 * Holds orbit motion state tied to a TextureHelper: inactive, counters and velocities at zero,
 * both modes at 1, and zoom limited to 1.5 through 4 by default.
 */
package ksm.plylab.Util;

public final class OrbitState {
	final TextureHelper owner;
	boolean active;
	int tickA;
	int tickB;
	public float velocityX;
	public float velocityY;
	float accumX;
	float accumY;
	float accumZ;
	int modeA;
	int modeB;
	int stage;
	public float minZoom;
	public float maxZoom;
	
	public OrbitState(TextureHelper owner){
		this.owner= owner;
		active	= false;
		tickA = 0; tickB = 0;
		velocityX = 0; velocityY = 0;
		accumX = 0; accumY = 0; accumZ = 0;
		modeA = 1;
		modeB = 1;
		stage	= 0;
		minZoom = 1.5f; maxZoom = 4;
	}
}
