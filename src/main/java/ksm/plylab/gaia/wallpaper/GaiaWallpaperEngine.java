/*
 * Runs the live wallpaper, with a GaiaRenderer drawing through an OpenGL ES 2.0 GLSurfaceView tied
 * to this engine's SurfaceHolder. onCreate sets up preferences, the renderer, service updates and
 * the view, and leaves the view paused until onVisibilityChanged reports it visible. Touches write
 * drag velocity, touch position and pick flags straight into renderer fields, and a short tap arms
 * tapPending for the next COMMAND_TAP. onDestroy unregisters from preferences, clears the static
 * prefs and releases the view.
 */
package ksm.plylab.gaia.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public final class GaiaWallpaperEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
   final KsmGaiaWpService service;
   private GestureDetector gestureDetector;
   private GaiaSurfaceView surfaceView;
   private long lastTapTime;
   GaiaRenderer renderer;

   private float swipeScaleX = 0.24f;
   private float swipeScaleY = 0.18f;
   private float maxSwipeDelta = 35.0f;
   /**
    * A quick ACTION_UP sets this and the next COMMAND_TAP in onCommand consumes it, so a pick is
    * requested only for a tap that was both short and reported as a wallpaper tap.
    */
   private boolean tapPending = false;

   public GaiaWallpaperEngine( KsmGaiaWpService service) {
      service.super();
      this.service = service;
   }

   @Override
   public final Bundle onCommand( String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
   	if (action.equals(WallpaperManager.COMMAND_TAP) && tapPending) {
   		renderer.pickRequested = true;
   		tapPending = false;
   	}
   	return super.onCommand(action, x, y, z, extras, resultRequested);
   }

   @Override
   public final void onCreate(SurfaceHolder surfaceHolder) {
      surfaceHolder.setFormat(PixelFormat.RGBA_8888);
      super.onCreate(surfaceHolder);
      renderer = new GaiaRenderer(service);
      // prefs is assigned before loadPreferences reads it, and this engine registers so that later
      // changes reach onSharedPreferenceChanged.
      KsmGaiaWpService.prefs = PreferenceManager.getDefaultSharedPreferences(service);
      KsmGaiaWpService.prefs.registerOnSharedPreferenceChangeListener(this);
      GaiaRenderer.loadPreferences(KsmGaiaWpService.prefs);
      GaiaRenderer.reloadPreferences();
      KsmGaiaWpService.loadSettings(service);
      KsmGaiaWpService.startUpdates(service);
      surfaceView = new GaiaSurfaceView(service);
      surfaceView.setEGLContextClientVersion(2);
      surfaceView.setRenderer(renderer);
      surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
      // pending mirrors licenseInProgress: set while licensing is in progress, cleared otherwise.
      if (!KsmGaiaWpService.licenseInProgress) {
         renderer.pending = false;
      } else {
         renderer.pending = true;
      }
      // The GL view starts paused; onVisibilityChanged resumes it once the wallpaper is shown.
      surfaceView.onPause();
      gestureDetector = new GestureDetector(new DoubleTapListener(this));
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      // prefs is static and shared by every engine, so each engine releases its own view once,
      // whichever engine is destroyed first.
      if (surfaceView != null) {
         PreferenceManager.getDefaultSharedPreferences(service).unregisterOnSharedPreferenceChangeListener(this);
         KsmGaiaWpService.prefs = null;
         surfaceView.release();
         surfaceView = null;
         renderer = null;
      }
   }

   @Override
   public final void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
   	super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
   }


   @Override
   public final void onSharedPreferenceChanged( SharedPreferences prefs, String key) {
      GaiaRenderer.loadPreferences( prefs);
   }

   @Override
   public final void onTouchEvent( MotionEvent event) {
   	// renderer is null after onDestroy, so late touch events are dropped, and the gesture detector
   	// never sees them.
   	if (renderer == null) {
         return;
      }
      float x = event.getX();
      float y = event.getY();
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      	lastTapTime = System.currentTimeMillis();
         renderer.touchX = x;
         renderer.touchY = y;
         renderer.dragState.velocityY = 0.0f;
         renderer.dragState.velocityX = 0.0f;
         break;
      case MotionEvent.ACTION_UP:
      	// A press released within 120 ms counts as a tap: down at 1000 ms and up at 1100 ms arms
      	// tapPending, but up at 1120 ms does not.
      	if ((System.currentTimeMillis() - lastTapTime) < 120) {
      		tapPending = true;
      	}
      	break;
      case MotionEvent.ACTION_MOVE:
      	if (!renderer.dragging) {
	         // Deltas are the movement since the last event, scaled per axis. For example, a 100
	         // px horizontal move gives 100 * 0.24 = 24. A horizontal delta is held to 35 either way.
	         renderer.dragState.velocityY = (x - renderer.touchX) * swipeScaleX;
	         // Horizontal movement feeds velocityY and vertical movement feeds velocityX, and only
	         // velocityY is clamped. While renderer.dragging is set, neither the velocities nor
	         // touchX/touchY change.
	         renderer.dragState.velocityX = (y - renderer.touchY) * swipeScaleY;
	         if (Math.abs(renderer.dragState.velocityY) > maxSwipeDelta) {
	         	renderer.dragState.velocityY = Math.copySign(maxSwipeDelta, renderer.dragState.velocityY);
	         }
	         renderer.touchX = x;
	         renderer.touchY = y;
      	}
         // Any move clears a standing pick.
         renderer.hasPick = false;
         break;
      default:
         break;
      }
      // The detector sees each event after the fields above are set, so a double tap toggles
      // dataReady through DoubleTapListener.
      gestureDetector.onTouchEvent( event);
   }

   @Override
   public final void onVisibilityChanged(boolean visible) {
      super.onVisibilityChanged( visible);
      if (surfaceView != null) {
         if (visible) {
            surfaceView.onResume();
         } else {
            surfaceView.onPause();
         }
      }
   }

   /**
    * An inner class, so that its engine is known while GLSurfaceView's constructor already calls
    * getHolder.
    */
   final class GaiaSurfaceView extends GLSurfaceView {
      GaiaSurfaceView( Context ctx) {
         super( ctx);
      }

      /**
       * Runs GLSurfaceView's window-detach teardown directly. onDestroy calls it once before
       * dropping the view.
       */
      public final void release() {
         super.onDetachedFromWindow();
      }

      @Override
      public final SurfaceHolder getHolder() {
         // Hands GLSurfaceView the engine's wallpaper SurfaceHolder, so GL output goes to the
         // wallpaper surface.
         return getSurfaceHolder();
      }
   }
}
