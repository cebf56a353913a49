/*
 * Drives the quake details screen through the wallpaper host. Each test builds a WallpaperHost,
 * which serves the feed from the stub server, then loads the first fetched page into a fresh
 * QuakeModel on GaiaRenderer and opens XnsView from the intent that showDetails starts. The tests
 * then click the screen's buttons and check the shown text, the started link intent, vibration and
 * whether the screen finishes.
 */
package ksm.plylab.gaia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ksm.plylab.Gaiawllp.R;
import ksm.plylab.quake.QuakeModel;

@RunWith(RobolectricTestRunner.class)
public class XnsViewTest {
   private WallpaperHost host;

   @Before
   public void pickTheSecondQuake() throws Exception {
      host = new WallpaperHost();
      // Assigning a new model here replaces any model an earlier test left in the static, since
      // WallpaperHost does not reset quakeData.
      GaiaRenderer.quakeData = new QuakeModel(host.service, 0);
      GaiaRenderer.quakeData.applyBatch(KsmGaiaWpService.feedPages[0]);
      // As the pick pass does before it opens the screen.
      ReflectionHelpers.setStaticField(GaiaRenderer.class, "quakeIndex", 1);
   }

   private XnsView open(int index) {
      host.service.showDetails(index);
      // showDetails launches the screen by intent, so the activity is built from the intent the
      // application recorded, carrying whatever extras it set.
      Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      return Robolectric.buildActivity(XnsView.class, intent).setup().get();
   }

   private static String shown(XnsView view) {
      return ((TextView) view.findViewById(R.id.quake_text)).getText().toString();
   }

   @Test
   public void itShowsThePickedQuakeAndStepsWithWrapAround() {
      // From the Chile quake, next gives California, and a second next wraps round to Alaska;
      // previous then steps back to California.
      XnsView view = open(1);
      assertTrue(shown(view).startsWith("M 5.1, Near the coast of central Chile\nMagnitude: 5.1"));
      assertTrue(shown(view).contains("Latitude: -33.4"));
      view.findViewById(R.id.button_next).performClick();
      assertTrue(shown(view).startsWith("M 2.7, Central California"));
      view.findViewById(R.id.button_next).performClick();
      assertTrue(shown(view).startsWith("M 4.5, Southern Alaska"));
      view.findViewById(R.id.button_prev).performClick();
      assertTrue(shown(view).startsWith("M 2.7, Central California"));
   }

   @Test
   public void theLinkButtonOpensTheQuakesLink() {
      XnsView view = open(1);
      view.findViewById(R.id.button_link).performClick();
      Intent intent = shadowOf(view).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals("http://quakes.example/events/us0002", intent.getDataString());
   }

   @Test
   public void exitVibratesAndCloses() {
      // The flag is set before opening, so the screen it opens runs with vibration on.
      GaiaRenderer.vibrate = true;
      XnsView view = open(1);
      view.findViewById(R.id.button_exit).performClick();
      assertTrue(shadowOf((Vibrator) host.service.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
      assertTrue(view.isFinishing());
   }

   @Test
   public void withNoQuakeNextAndPreviousClose() {
      // An index of -1 stands for no picked quake; then next and previous close the screen instead
      // of stepping.
      XnsView view = open(-1);
      view.findViewById(R.id.button_next).performClick();
      assertTrue(view.isFinishing());
      view = open(-1);
      view.findViewById(R.id.button_prev).performClick();
      assertTrue(view.isFinishing());
   }
}
