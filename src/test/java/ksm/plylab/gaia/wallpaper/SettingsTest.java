/*
 * Tests the settings screen KsmPreferenceActivity. The screen must hold each preference key, and
 * share must open a plain-text chooser. Energy saving and speed must reach GaiaRenderer through a
 * running engine. Tests that need the renderer to react build a WallpaperHost first and store it
 * in the field.
 */
package ksm.plylab.gaia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ksm.plylab.Gaiawllp.R;
import ksm.plylab.Util.KsmPreferenceActivity;
import ksm.plylab.Util.SpeedPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
   // The system holds a running engine; its settings listener is only weakly held.
   private WallpaperHost host;

   @Test
   public void theScreenHoldsEveryPreference() {
      KsmPreferenceActivity screen = Robolectric.setupActivity(KsmPreferenceActivity.class);
      // Every key the screen must find; the key is the assertion message, so a failure names it.
      for (String key : new String[]{"chckBxAutoCam", "checkboxPrefEnergy", "listPrefEqk", "key_speed",
            "checkboxPrefVib", "checkboxPrefWifi_CLDM", "checkboxPrefWifi_EQDT", "shareit"}) {
         assertNotNull(key, screen.findPreference(key));
      }
   }

   @Test
   public void energySavingReachesTheRenderer() throws Exception {
      host = new WallpaperHost();
      assertFalse(GaiaRenderer.frameLimited);
      KsmPreferenceActivity screen = Robolectric.setupActivity(KsmPreferenceActivity.class);
      // The click turns the checkbox on, and the engine's listener passes it on to frameLimited.
      screen.findPreference("checkboxPrefEnergy").performClick(screen.getPreferenceScreen());
      assertTrue(GaiaRenderer.frameLimited);
   }

   private static void setSpeed(KsmPreferenceActivity screen, int value, int button) {
      SpeedPreference speed = (SpeedPreference) screen.findPreference("key_speed");
      // The click opens the dialog; the seek bar is moved, and then the given button closes it.
      speed.performClick(screen.getPreferenceScreen());
      AlertDialog dialog = (AlertDialog) speed.getDialog();
      ((SeekBar) dialog.findViewById(R.id.speed_bar)).setProgress(value);
      dialog.getButton(button).performClick();
      // idle runs pending work, so the stored value reaches the renderer before the checks.
      WallpaperHost.idle();
   }

   @Test
   public void theSpeedDialogStoresOnlyOnOk() throws Exception {
      host = new WallpaperHost();
      KsmPreferenceActivity screen = Robolectric.setupActivity(KsmPreferenceActivity.class);
      setSpeed(screen, 80, DialogInterface.BUTTON_POSITIVE);
      assertEquals(80, KsmGaiaWpService.prefs.getInt("key_speed", 0));
      // The stored 80 is expected to give a renderer speedSetting of 60.
      assertEquals(60, GaiaRenderer.speedSetting);
      setSpeed(screen, 10, DialogInterface.BUTTON_NEGATIVE);
      // Cancel leaves both the stored value and the renderer's speed as they were.
      assertEquals(80, KsmGaiaWpService.prefs.getInt("key_speed", 0));
      assertEquals(60, GaiaRenderer.speedSetting);
   }

   @Test
   public void shareOffersAChooserOfPlainText() {
      KsmPreferenceActivity screen = Robolectric.setupActivity(KsmPreferenceActivity.class);
      screen.findPreference("shareit").performClick(screen.getPreferenceScreen());
      Intent chooser = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      // The SEND intent travels inside the chooser as EXTRA_INTENT.
      Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals("text/plain", send.getType());
      assertNotNull(send.getStringExtra(Intent.EXTRA_TEXT));
   }
}
