/*
 * Owns an off-screen render target: a framebuffer object, three RGBA textures sized to it and an
 * optional 16-bit depth renderbuffer. allocate (or setSize, which skips depth) frees what a
 * previous call made and rebuilds everything at the new size, leaving the framebuffer bound.
 * attachTexture then hooks the first texture to colour attachment 0 of the bound framebuffer, and
 * bind later restores both the framebuffer and a matching viewport.
 */
package ksm.plylab.gfx;

import android.opengl.GLES20;

public final class FrameBuffer {
	private int width;
	private int height;
	private int framebufferId = -1, depthRenderbuffer = -1, extraRenderbuffer = -1;
	/**
	 * Empty until allocate runs, so getTexture throws before then; afterwards it holds three
	 * texture names, valid indices 0 to 2.
	 */
	private int[] textures = new int[0];

	public final int getTexture(int id) {
		return textures[id];
	}

	public final void bind() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
		// The viewport must follow this target's own size, otherwise drawing would be clipped or
		// scaled to whatever size the previous target set.
		GLES20.glViewport(0, 0, width, height);
	}

	
	public final void setSize(int width, int height) {
		allocate(width, height, false);
	}

	
	public final void allocate(int width, int height, boolean allocDepth) {
		int buffers[] = { framebufferId };
		GLES20.glDeleteFramebuffers(1, buffers, 0);
		buffers[0] = depthRenderbuffer;
		GLES20.glDeleteRenderbuffers(1, buffers, 0);
		buffers[0] = extraRenderbuffer;
		GLES20.glDeleteRenderbuffers(1, buffers, 0);
		GLES20.glDeleteTextures(textures.length, textures, 0);

		extraRenderbuffer = -1;
		depthRenderbuffer = -1;
		framebufferId = -1;
		textures = new int[0];

		this.width = width;
		this.height = height;

		GLES20.glGenFramebuffers(1, buffers, 0);
		framebufferId = buffers[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);

		// Each texture gets storage but no pixels (null data), and none is attached here; they are
		// clamped at the edges, with nearest minification and linear magnification.
		textures = new int[3];
		GLES20.glGenTextures(textures.length, textures, 0);

		for (int textureId : textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
					width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
					null);
		}

		if (allocDepth) {
			GLES20.glGenRenderbuffers(1, buffers, 0);
			depthRenderbuffer = buffers[0];
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRenderbuffer);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,
					width, height);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
					GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthRenderbuffer);
		}

		
	}

	
	/**
	 * Attaches to whichever framebuffer is currently bound, so call it right after allocate (which
	 * leaves this one bound) or after bind.
	 */
	public final void attachTexture() {
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, textures[0], 0);
	}
}
