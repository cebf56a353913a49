/*
 * Draws a glow from four additively blended sprites whose sizes follow a light position. drawGlow
 * copies the light into its SettingsStore and projects it to window coordinates with the shared
 * GaiaRenderer camera to find its offset from the camera's half width and height. It then draws
 * nodes 0 to 3 at positive and negative multiples of the light coordinates.
 */
package ksm.plylab.gaia.wallpaper;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.Matrix;

import ksm.plylab.Util.SettingsStore;
import ksm.plylab.scene.Material;

public final class GlowRenderer extends Material {
   public Sprite[] nodes;
   public SettingsStore light = new SettingsStore();

   private static ksm.plylab.Util.Camera camera;
   private float offsetX;
   private float offsetY;
   boolean lightActive;

   public final void drawGlow( float[] view, float[] projection, float[] light) {
      this.light.x =  light[0];
      this.light.y =  light[1];
      this.light.z =  light[2];
      this.lightActive = false;
            // camera is a static field refreshed from GaiaRenderer.camera on each call, so that
            // camera must be set before drawGlow runs.
            camera = GaiaRenderer.camera;
      float halfWidth =  camera.halfWidth;
      float halfHeight =  camera.halfHeight;
      Matrix.setIdentityM( matrix, 0);
      float[] projected = new float[]{ 0.0f, 0.0f, 0.0f};
      // Projects the light to window coordinates with an identity model matrix, using
      // camera.viewport as the viewport.
      GLU.gluProject( this.light.x, this.light.y, this.light.z, matrix, 0, projection, 0, camera.viewport, 0, projected, 0);
      // offset of the projected light position from the viewport size
      offsetX = halfWidth - projected[0];
      offsetY = halfHeight - projected[1];
      
      // Multiplying the unit direction by dist below gives back the same offsets.
      float dist =  (float) Math.sqrt( ((offsetX * offsetX) + (offsetY * offsetY)));
      float norm =  offsetX / dist;
      float norm2 =  offsetY / dist;
      offsetX =  norm * dist;
      offsetY =  norm2 * dist;

      // Sprites are added onto what is already drawn, with depth testing off. Only blending is
      // switched off at the end, so depth testing stays disabled for later draws.
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
      GLES20.glUseProgram( program);
      // nodes needs at least four entries. Each scale is a multiple of the light coordinates: a
      // light at (10, 0, 0) gives node 0 an x scale of 1.5, then 0.3, then -0.07, and the negative
      // factors mirror the sprite.
      this.nodes[0].setScale( this.light.x * 0.15f, this.light.y * 0.15f,  this.light.z * 0.15f);
      this.nodes[0].draw( view, projection, null);
      this.nodes[1].setScale( this.light.x * 0.08f, this.light.y * 0.08f,  this.light.z * 0.08f);
      this.nodes[1].draw( view, projection, null);
      this.nodes[0].setScale( this.light.x * 0.03f, this.light.y * 0.03f,  this.light.z * 0.03f);
      this.nodes[0].draw( view, projection, null);
      this.nodes[0].setScale( this.light.x * (-0.007f), this.light.y * (-0.007f),  this.light.z * (-0.007f));
      this.nodes[0].draw( view, projection, null);
      this.nodes[3].setScale( this.light.x * (-0.025f), this.light.y * (-0.025f),  this.light.z * (-0.025f));
      this.nodes[3].draw( view, projection, null);
      this.nodes[2].setScale( this.light.x * (-0.03f), this.light.y * (-0.03f),  this.light.z * (-0.03f));
      this.nodes[2].draw( view, projection, null);
      
      GLES20.glDisable(GLES20.GL_BLEND);
   }

   protected GlowRenderer() {
      super( null, null, null, 0);
      
   }
}
