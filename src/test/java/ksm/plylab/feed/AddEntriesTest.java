/*
 * Tests how QuakeRenderer.addEntries turns a FeedBatch fetched from the stub server into quake
 * points. Each test replaces one entry of the batch before the call. It then checks the magnitude
 * read from the title, the cut at a null title and how dates are read. A further test checks that
 * pick colours from a second batch in QuakeModel lead back to their points.
 */
package ksm.plylab.feed;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ksm.plylab.quake.QuakeModel;
import ksm.plylab.quake.QuakePoint;
import ksm.plylab.quake.QuakeRenderer;
import ksm.plylab.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddEntriesTest {
   private FeedBatch batch;
   private QuakeRenderer layer;

   @Before
   public void fetch() throws Exception {
      // The stub server is started before the batch, whose constructor downloads at once.
      StubServer.start();
      batch = new FeedBatch("http://earthquake.usgs.gov/earthquakes/catalogs/eqs1day-M2.5.xml");
      layer = new QuakeRenderer(RuntimeEnvironment.getApplication(), "Earthquakes", 0);
   }

   private QuakePoint point(int index) {
      return (QuakePoint) layer.points.get(index);
   }

   @Test
   public void theMagnitudeComesFromTheTitle() throws Exception {
      batch.entries.set(2, new FeedEntry("Quarry blast, Nevada", "Wed, 16 Dec 2026 22:47:10 GMT",
            new URL("http://quakes.example/events/nn0007"), 38.5, -117.0));
      layer.addEntries(batch);
      assertEquals(4.5, point(0).getMagnitude(), 1e-6);
      assertEquals(5.1, point(1).getMagnitude(), 1e-6);
      // "Quarry blast" carries no magnitude in its title, so the point's magnitude is exactly 0.
      assertEquals(0.0, point(2).getMagnitude(), 0.0);
      // addEntries takes every entry out of the batch, so itemCount is 0, while getCount would
      // still report the number parsed.
      assertEquals(0, batch.itemCount());
   }

   @Test
   public void anEntryWithNoTitleEndsTheLayerThere() throws Exception {
      batch.entries.set(1, new FeedEntry(null, "Thu, 17 Dec 2026 08:02:41 GMT",
            new URL("http://quakes.example/events/us0002"), -33.0, -72.0));
      layer.addEntries(batch);
      // Only the entry before the null title becomes a point.
      assertEquals(1, layer.pointCount);
      // White matches no point's pick colour, so the lookup gives -1.
      assertEquals(-1, layer.colorIndex(255, 255, 255));
   }

   @Test
   public void theQuakesOfASecondBatchCanBePicked() throws Exception {
      QuakeModel model = new QuakeModel(RuntimeEnvironment.getApplication(), 0);
      model.applyBatch(batch);
      model.applyBatch(new FeedBatch("http://earthquake.usgs.gov/earthquakes/catalogs/eqs7day-M2.5.xml"));
      QuakeRenderer all = model.layers[0];
      int last = all.points.size() - 1;
      // Both batches land in layer 0, so seven points give a last index of 6.
      assertEquals(6, last);
      float[] color = ((QuakePoint) all.points.get(last)).getColor();
      // The last point's colour, scaled from 0..1 to 0..255, maps back to its own index, so ids
      // keep counting across batches.
      assertEquals(last, all.colorIndex(color[0] * 255, color[1] * 255, color[2] * 255));
   }

   @Test
   public void datesAreParsedAsSent() throws Exception {
      batch.entries.set(2, new FeedEntry("M 3.0, Nowhere", "yesterday",
            new URL("http://quakes.example/events/xx0008"), 0, 0));
      layer.addEntries(batch);
      // The first entry's pubDate, compared as epoch milliseconds.
      assertEquals(1797502500000L, point(0).getDate().getTime());
      // An unreadable date falls back to the calendar's zero day.
      assertEquals(new GregorianCalendar(0, 0, 0).getTime(), point(2).getDate());
   }
}
