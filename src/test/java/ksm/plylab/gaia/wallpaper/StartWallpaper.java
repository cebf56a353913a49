package ksm.plylab.gaia.wallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ksm.plylab.feed.FeedEntry;

/**
 * Starts the wallpaper in Robolectric, Android's host here, with the stand-in server of stubs/,
 * and prints what came back. It is not part of the test run: README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {
   @Test
   public void start() throws Exception {
      WallpaperHost host = new WallpaperHost();
      host.startGl();
      host.frames(5);
      System.out.println("Quakes in the fetched page:");
      for (Object entry : KsmGaiaWpService.feedPages[0].entries) {
         System.out.println("  " + ((FeedEntry) entry).getTitle() + ", " + ((FeedEntry) entry).getDate());
      }
      System.out.println("Cloud map: " + GaiaRenderer.cloudBitmap.getWidth() + "x" + GaiaRenderer.cloudBitmap.getHeight());
      System.out.println(GaiaRenderer.camera.surfaceWidth == 0
            ? "Nothing was drawn: the licence gate is closed."
            : "Frames were drawn at " + GaiaRenderer.camera.surfaceWidth + "x" + GaiaRenderer.camera.surfaceHeight + ".");
      host.engine.onDestroy();
   }
}
