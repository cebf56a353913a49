package ksm.plylab.quake;

/**
 * A program and the locations that QuakePoint draws with.
 */
final class ShaderHandles
{
	int program;
	int mvpHandle;
	int positionHandle;
	int colorHandle;
	int magniHandle;
	int texIdHandle;
	int alphaHandle;
	int timeHandle;
	// No lookup sets this one; -1 makes GL ignore the matrix sent to it.
	int modelViewHandle = -1;
	int textureHandle;
}
