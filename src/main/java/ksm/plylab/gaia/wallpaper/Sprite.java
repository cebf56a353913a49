package ksm.plylab.gaia.wallpaper;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

import ksm.plylab.Util.BufferUtil;
import ksm.plylab.Util.TextureHelper;
import ksm.plylab.shader.ShaderProgram;

/**
 * A textured square of the given size at a position, always turned to the eye. It draws with the
 * built-in program whose id it is given, so it needs a current GL context.
 */
public final class Sprite {
   /**
    * Eye-space units that move the sprite toward the eye.
    */
   public float depthOffset = 0.0f;
   private final float size;
   private final float[] position = new float[3];
   private final float[] scale = {1.0f, 1.0f, 1.0f};
   private final float[] modelView = new float[16];
   private final float[] mvp = new float[16];
   private final int program;
   private final int textureId;
   private final int positionAttrib;
   private final int texCoordAttrib;
   private final int mvpUniform;
   private final int texUniform;
   // A unit square as a triangle strip: bottom left, bottom right, top left, top right.
   private final FloatBuffer corners = BufferUtil.createFloatBuffer(12);
   private final FloatBuffer texCoords = BufferUtil.createFloatBuffer(8);

   /**
    * pose, when given, starts with the position x, y, z.
    */
   public Sprite(float size, Context context, int resource, float[] pose, int shaderId) {
      this.size = size;
      if (pose != null) {
         setPosition(pose[0], pose[1], pose[2]);
      }
      corners.put(new float[]{-0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0.5f, 0}).position(0);
      texCoords.put(new float[]{0, 1, 1, 1, 0, 0, 1, 0}).position(0);
      program = new ShaderProgram(shaderId, new String[]{"a_Position", "a_texCoords"}).getProgram();
      positionAttrib = GLES20.glGetAttribLocation(program, "a_Position");
      texCoordAttrib = GLES20.glGetAttribLocation(program, "a_texCoords");
      mvpUniform = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
      texUniform = GLES20.glGetUniformLocation(program, "u_texId");
      textureId = TextureHelper.loadTexture(context, resource, null);
   }

   public final void setPosition(float x, float y, float z) {
      position[0] = x;
      position[1] = y;
      position[2] = z;
   }

   /**
    * Factors on the size per axis; a negative one mirrors the sprite.
    */
   public final void setScale(float x, float y, float z) {
      scale[0] = x;
      scale[1] = y;
      scale[2] = z;
   }

   /**
    * light is the sun in eye space, or null; the square itself is unlit.
    */
   public final void draw(float[] view, float[] projection, float[] light) {
      Matrix.setIdentityM(mvp, 0);
      Matrix.translateM(mvp, 0, position[0], position[1], position[2]);
      Matrix.multiplyMM(modelView, 0, view, 0, mvp, 0);
      // The rotation is replaced by the size, so the square faces the eye.
      for (int column = 0; column < 3; column++) {
         for (int row = 0; row < 3; row++) {
            modelView[column * 4 + row] = column == row ? size * scale[column] : 0.0f;
         }
      }
      modelView[14] += depthOffset;
      Matrix.multiplyMM(mvp, 0, projection, 0, modelView, 0);

      GLES20.glUseProgram(program);
      GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvp, 0);
      GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, corners);
      GLES20.glEnableVertexAttribArray(positionAttrib);
      GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoords);
      GLES20.glEnableVertexAttribArray(texCoordAttrib);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
      GLES20.glUniform1i(texUniform, 0);
      // Added as the sun is, so transparent texels leave what lies behind.
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GLES20.glDisable(GLES20.GL_BLEND);
   }
}
