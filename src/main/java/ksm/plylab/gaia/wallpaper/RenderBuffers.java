/*
 * Groups the sun's homogeneous position, a float buffer of it, a model matrix and the scratch
 * vectors viewPos and clipPos that the renderer refills each frame.
 */
package ksm.plylab.gaia.wallpaper;

import java.nio.FloatBuffer;

public final class RenderBuffers {
  public float[] sunPosition;
  FloatBuffer vertexBuffer;
  float[] modelMatrix;
  public final float[] clipPos;
  final float[] viewPos;
  final GaiaRenderer renderer;

  public RenderBuffers(GaiaRenderer r) {
    renderer = r;
    modelMatrix = new float[16];
    clipPos =     new float[4];
    viewPos =     new float[4];
    sunPosition = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
  }
}
