package ksm.plylab.gaia.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.android.internal.os.HandlerCaller;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import ksm.plylab.stubs.StubServer;

/**
 * Does the host's part, as the system and the GL thread would: binds the service, asks it for an
 * engine and attaches it, and plays the GL thread's calls. Downloads go to the stand-in server of
 * stubs/ and run at once on the calling thread.
 */
final class WallpaperHost {
   final KsmGaiaWpService service;
   final GaiaWallpaperEngine engine;
   private long touchTime = 1000;

   WallpaperHost() throws IOException {
      StubServer.start();
      // The statics outlive a test; the system would start a fresh process.
      KsmGaiaWpService.ready = KsmGaiaWpService.refreshDone = KsmGaiaWpService.licenseInProgress = false;
      GaiaRenderer.dataReady = GaiaRenderer.vibrate = GaiaRenderer.weekFeed = false;
      GaiaRenderer.cloudBitmap = null;
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      service = Robolectric.setupService(KsmGaiaWpService.class);
      engine = (GaiaWallpaperEngine) service.onCreateEngine();
      // attach() would give the engine the caller it posts surface changes through.
      ReflectionHelpers.setField(engine, "mCaller",
            new HandlerCaller(service, Looper.getMainLooper(), message -> { }, true));
      engine.onCreate(engine.getSurfaceHolder());
      idle();
   }

   static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * The GL thread's first calls, at a phone's size.
    */
   GaiaRenderer startGl() {
      engine.onVisibilityChanged(true);
      engine.renderer.onSurfaceCreated(null, null);
      engine.renderer.onSurfaceChanged(null, 1080, 1920);
      idle();
      return engine.renderer;
   }

   void frames(int count) {
      for (int i = 0; i < count; i++) {
         engine.renderer.onDrawFrame(null);
      }
      idle();
   }

   /**
    * A touch event that comes after the last one by the given milliseconds.
    */
   void touch(int action, float x, float y, long after) {
      touchTime += after;
      engine.onTouchEvent(MotionEvent.obtain(touchTime, touchTime, action, x, y, 0));
   }
}
