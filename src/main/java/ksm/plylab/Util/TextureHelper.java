package ksm.plylab.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.Random;

public final class TextureHelper {
	private static Random random;
	/**
	 * Equals π/180, so 90 degrees becomes about 1.5708 radians.
	 */
	public final float degToRad = 0.017453292f;
	
    public TextureHelper() {
    	// Each new instance reseeds the shared static generator.
    	random = new Random(System.currentTimeMillis());
    }
    
	/**
	 * Needs a current GL context. A positive resourceId is decoded; otherwise preloaded is
	 * uploaded. Errors are printed and the handle is still returned, 0 if none was generated.
	 */
	public static int loadTexture(final Context context, final int resourceId, Bitmap preloaded) {
		Bitmap bitmap;
		final int[] textureHandle = new int[1];
		try{
			if(resourceId > 0) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
			}else{
				bitmap = preloaded;
			}
			
	        // Create a new OpenGL texture.
			GLES20.glGenTextures(1, textureHandle, 0);
	        // Bind to the texture in OpenGL
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
	        // Set filtering.
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	        // Set wrapping mode.
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			// ES 2.0 allows REPEAT only for power-of-two sizes such as 1024x512.
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
	        // Load the bitmap into the bound texture.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		} catch (Exception e) {
			String failure = e.toString()+":"+e.getMessage()+":"+e.getLocalizedMessage();
			System.err.println(failure);
		}
		return textureHandle[0];
	}	
}
