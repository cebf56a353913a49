/*
 * Tests KsmGaiaWpService and its engine under Robolectric. Building a WallpaperHost is expected to
 * start the engine and both downloads. Settings reach the renderer only while an engine lives, and
 * wifi-only settings skip downloads when the active network is not wifi. Vibration follows
 * GaiaRenderer.vibrate, showDetails starts XnsView in a new task, and the frame loop reruns due
 * downloads. Results pass through static fields such as refreshDone, ready, feedPages and
 * GaiaRenderer's state, so each check reads them after the host is built.
 */
package ksm.plylab.gaia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KsmGaiaWpServiceTest {

   @Test
   public void startMakesTheEngineAndStartsBothDownloads() throws Exception {
      WallpaperHost host = new WallpaperHost();
      assertNotNull(host.engine.renderer);
      assertTrue(KsmGaiaWpService.refreshDone);
      assertTrue(KsmGaiaWpService.ready);
      // GL draws into the engine's own surface.
      GaiaWallpaperEngine.GaiaSurfaceView view = ReflectionHelpers.getField(host.engine, "surfaceView");
      assertSame(host.engine.getSurfaceHolder(), view.getHolder());
      // The engine listens to the settings.
      KsmGaiaWpService.prefs.edit().putBoolean("checkboxPrefEnergy", true).commit();
      // Committing the preference is enough; the engine's listener updates frameLimited at once.
      assertTrue(GaiaRenderer.frameLimited);
      host.engine.onVisibilityChanged(false);
      host.engine.onDestroy();
      // onDestroy drops the engine's renderer.
      assertNull(host.engine.renderer);
   }

   @Test
   public void aPreviewAndTheActiveEngineEachLetGoWhenDestroyed() throws Exception {
      WallpaperHost preview = new WallpaperHost();
      WallpaperHost active = new WallpaperHost();
      // The preview is destroyed first, then the active engine.
      preview.engine.onDestroy();
      active.engine.onDestroy();
      assertNull(active.engine.renderer);
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("checkboxPrefEnergy", true).commit();
      // After both engines are destroyed, a settings change no longer reaches frameLimited.
      assertFalse(GaiaRenderer.frameLimited);
   }

   @Test
   public void wifiOnlySettingsSkipTheirDownloadOffWifi() throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("checkboxPrefWifi_EQDT", true).putBoolean("checkboxPrefWifi_CLDM", true).commit();
      WallpaperHost host = new WallpaperHost();
      // Off wifi, allowed() is false, so no feed page is made and no cloud bitmap is set.
      assertNull(KsmGaiaWpService.feedPages[0]);
      assertNull(GaiaRenderer.cloudBitmap);
      // A skipped download is over at once, so the GL start goes on.
      assertTrue(KsmGaiaWpService.refreshDone);
      assertTrue(KsmGaiaWpService.ready);
      host.startGl();

      // Once the active network reports TYPE_WIFI, allowed() passes both checks, and the next host
      // fetches three quakes and the cloud map.
      shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                  ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
      new WallpaperHost();
      assertEquals(3, KsmGaiaWpService.feedPages[0].itemCount());
      assertNotNull(GaiaRenderer.cloudBitmap);
   }

   @Test
   public void vibrateAlertFollowsTheSetting() throws Exception {
      WallpaperHost host = new WallpaperHost();
      Vibrator vibrator = (Vibrator) host.service.getSystemService(Context.VIBRATOR_SERVICE);
      KsmGaiaWpService.vibrateAlert();
      // vibrate is off here, so the first call does nothing.
      assertFalse(shadowOf(vibrator).isVibrating());
      GaiaRenderer.vibrate = true;
      KsmGaiaWpService.vibrateAlert();
      // With the setting on, vibrateAlert asks the system vibrator for 50 ms.
      assertTrue(shadowOf(vibrator).isVibrating());
   }

   @Test
   public void showDetailsOpensTheDetailsScreenInANewTask() throws Exception {
      WallpaperHost host = new WallpaperHost();
      host.service.showDetails(2);
      Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals(XnsView.class.getName(), intent.getComponent().getClassName());
      // The index travels as the "index" extra, XnsView.EXTRA_INDEX.
      assertEquals(2, intent.getIntExtra("index", -1));
      // FLAG_ACTIVITY_NEW_TASK is required because a service, not an activity, starts the screen.
      assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
   }

   @Test
   public void everyTwelveHundredFramesTheDueDownloadsRunAgain() throws Exception {
      WallpaperHost host = new WallpaperHost();
      KsmGaiaWpService.licenseInProgress = true;
      host.startGl();
      // Within the interval message 1 fetches nothing.
      KsmGaiaWpService.feedPages[0] = null;
      host.frames(1200);
      assertNull(KsmGaiaWpService.feedPages[0]);

      Calendar past = Calendar.getInstance();
      // Exactly downloadMinutes back makes due() true, because it compares with >=.
      past.add(Calendar.MINUTE, -KsmGaiaWpService.downloadMinutes);
      host.service.cloudMapTime = past;
      // After 1200 + 1199 frames no fetch has run yet; the 2400th frame triggers one.
      host.frames(1199);
      assertNull(KsmGaiaWpService.feedPages[0]);
      host.frames(1);
      assertEquals(3, KsmGaiaWpService.feedPages[0].itemCount());
      // The cloud map came too, so onCloudMapLoaded moved cloudMapTime forward.
      assertTrue(host.service.cloudMapTime.after(past));
   }
}
