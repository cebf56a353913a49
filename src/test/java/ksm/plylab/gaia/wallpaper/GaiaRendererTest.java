/*
 * Drives GaiaRenderer through a WallpaperHost with the licence gate open, checking frames, touches
 * and picking. openTheGate sets licenseInProgress before each test, since no drawing happens while
 * it is false. Each test then starts GL, runs frames and reads the renderer's static state:
 * camera, planetLayers and quakeData. Touches go through the host. In the pick test, a tap is
 * followed by COMMAND_TAP on the engine, and the next frame runs the pick pass.
 */
package ksm.plylab.gaia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ksm.plylab.quake.QuakeModel;
import ksm.plylab.quake.QuakePoint;
import ksm.plylab.quake.QuakeRenderer;

@RunWith(RobolectricTestRunner.class)
public class GaiaRendererTest {
   private WallpaperHost host;

   @Before
   public void openTheGate() throws Exception {
      host = new WallpaperHost();
      // Set after the host exists; theClosedLicenceGateDrawsNothing sets it back to false.
      KsmGaiaWpService.licenseInProgress = true;
   }

   @Test
   public void aFrameCyclePlacesTheCameraAndTurnsTheGlobe() {
      host.startGl();
      host.frames(1);
      // Yaw after the first frame, compared with yaw after two more frames.
      float yaw = GaiaRenderer.camera.yaw;
      host.frames(2);
      // Auto camera is on by default.
      assertNotEquals(yaw, GaiaRenderer.camera.yaw, 0.0f);
      assertEquals(1080, GaiaRenderer.camera.surfaceWidth);
      assertEquals(1920, GaiaRenderer.camera.surfaceHeight);
      // Both planet layers are expected to hold 16 * 32 * 6 = 3072 elements.
      assertEquals(16 * 32 * 6, GaiaRenderer.planetLayers[1].model.elementCount);
      assertEquals(16 * 32 * 6, GaiaRenderer.planetLayers[0].model.elementCount);
      float[] eye = GaiaRenderer.camera.eye;
      // The eye's distance from the origin is expected to be 23 units.
      assertEquals(23.0, Math.sqrt(eye[0] * eye[0] + eye[1] * eye[1] + eye[2] * eye[2]), 1e-3);
   }

   @Test
   public void theClosedLicenceGateDrawsNothing() {
      KsmGaiaWpService.licenseInProgress = false;
      host.startGl();
      host.frames(3);
      // With the gate closed, the camera never receives the surface size and the eye stays at the
      // origin, so both read 0.
      assertEquals(0, GaiaRenderer.camera.surfaceWidth);
      assertEquals(0.0f, GaiaRenderer.camera.eye[0] + GaiaRenderer.camera.eye[1] + GaiaRenderer.camera.eye[2], 0.0f);
   }

   @Test
   public void aDoubleTapShowsTheQuakesAndSavesThem() {
      host.startGl();
      // Two down and up pairs at one spot make the double tap.
      host.touch(MotionEvent.ACTION_DOWN, 300, 300, 0);
      host.touch(MotionEvent.ACTION_UP, 300, 300, 50);
      host.touch(MotionEvent.ACTION_DOWN, 300, 300, 100);
      host.touch(MotionEvent.ACTION_UP, 300, 300, 50);
      // The double tap sets dataReady, and the next frame acts on it.
      assertTrue(GaiaRenderer.dataReady);
      host.frames(1);
      QuakeRenderer layer = GaiaRenderer.quakeData.layers[0];
      assertEquals(3, layer.points.size());
      assertTrue(layer.changed);

      QuakeModel stored = new QuakeModel(RuntimeEnvironment.getApplication(), 0);
      // A fresh QuakeModel reads three points back from the store, and their titles match in
      // order, so the shown quakes were saved.
      assertEquals(3, stored.load());
      for (int i = 0; i < 3; i++) {
         assertEquals(((QuakePoint) layer.points.get(i)).getTitle(),
               ((QuakePoint) stored.layers[0].points.get(i)).getTitle());
      }
   }

   @Test
   public void aSpentPageSendsTheRendererToTheStoredQuakes() {
      host.startGl();
      // Setting dataReady directly makes the next frame take the page's entries.
      GaiaRenderer.dataReady = true;
      host.frames(1);
      // The frame's addEntries has emptied the page.
      assertEquals(0, KsmGaiaWpService.feedPages[0].itemCount());
      // A new surface brings a new model that has not shown anything yet.
      host.startGl();
      host.frames(1);
      // With the page empty, the new model shows the three quakes read from the store.
      assertEquals(3, GaiaRenderer.quakeData.layers[0].points.size());
      assertEquals(3, new QuakeModel(RuntimeEnvironment.getApplication(), 0).load());
   }

   @Test
   public void aHorizontalDragTurnsYawAndNotPitch() {
      host.startGl();
      host.frames(1);
      float yaw = GaiaRenderer.camera.yaw;
      float pitch = GaiaRenderer.camera.pitch;
      host.touch(MotionEvent.ACTION_DOWN, 100, 500, 0);
      host.touch(MotionEvent.ACTION_MOVE, 200, 500, 200);
      host.frames(1);
      assertNotEquals(yaw, GaiaRenderer.camera.yaw, 0.1f);
      // A purely horizontal drag leaves pitch exactly as it was.
      assertEquals(pitch, GaiaRenderer.camera.pitch, 0.0f);
      // A fast drag to the left turns the other way, by at most 35 * 0.1 a frame.
      host.touch(MotionEvent.ACTION_DOWN, 900, 500, 0);
      host.touch(MotionEvent.ACTION_MOVE, 100, 500, 200);
      yaw = GaiaRenderer.camera.yaw;
      host.frames(1);
      // An 800-pixel drag reaches the limit, so yaw rises by the full 3.5 in one frame.
      assertEquals(yaw + 3.5f, GaiaRenderer.camera.yaw, 0.05f);
   }

   @Test
   public void aTapRunsOnePickPass() {
      host.startGl();
      GaiaRenderer.dataReady = true;
      host.frames(1);
      host.touch(MotionEvent.ACTION_DOWN, 540, 960, 0);
      host.touch(MotionEvent.ACTION_UP, 540, 960, 30);
      host.engine.onCommand(WallpaperManager.COMMAND_TAP, 540, 960, 0, null, false);
      // The request flag is read before any frame has run.
      assertTrue(host.engine.renderer.pickRequested);
      host.frames(1);
      // The pick pass runs in the next frame and clears the request.
      assertFalse(host.engine.renderer.pickRequested);
      // The shadow reads back black, which is no hit.
      assertFalse(host.engine.renderer.hasPick);
   }

   @Test
   public void pickingColoursLeadBackToTheirPoints() {
      host.startGl();
      GaiaRenderer.dataReady = true;
      host.frames(1);
      QuakeRenderer layer = GaiaRenderer.quakeData.layers[0];
      // Ids 1, 2 and 3 are red 0.1, 0.2 and 0.3.
      assertEquals(0, layer.colorIndex(26, 0, 0));
      assertEquals(1, layer.colorIndex(51, 0, 0));
      assertEquals(2, layer.colorIndex(77, 0, 0));
      // Green with no red matches no point, so the lookup gives -1.
      assertEquals(-1, layer.colorIndex(0, 26, 0));
   }
}
