/*
 * Tests the two downloads that KsmGaiaWpService runs: the quake feed into feedPages[0], and the
 * cloud map saved to external storage and published to GaiaRenderer. After a WallpaperHost is
 * built, the tests expect refreshDone and ready to be set. Later fetches are forced by moving
 * cloudMapTime a day back, because warmUp and refreshCloudMap fetch only once downloadMinutes have
 * passed since that time. The last test sends every connection to a closed port and checks that a
 * failed fetch still ends the refresh, with an empty page.
 */
package ksm.plylab.gaia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ksm.plylab.feed.FeedBatch;
import ksm.plylab.feed.FeedEntry;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

   @Test
   public void theQuakeFeedFillsPageZero() throws Exception {
      new WallpaperHost();
      assertTrue(KsmGaiaWpService.refreshDone);
      FeedBatch page = KsmGaiaWpService.feedPages[0];
      assertEquals(3, page.getCount());
      FeedEntry first = (FeedEntry) page.entries.get(0);
      assertEquals("M 4.5, Southern Alaska", first.getTitle());
      assertEquals("Thu, 17 Dec 2026 10:15:00 GMT", first.getDate());
      assertEquals("http://quakes.example/events/ak0001", first.getLink().toString());
      assertEquals(61.2, first.getLatitude(), 1e-9);
      assertEquals(-150.1, first.getLongitude(), 1e-9);

      // With weekFeed set, the next fetch is expected to bring four entries instead of three.
      GaiaRenderer.weekFeed = true;
      // A day back is more than the default 30 minutes, so due() is true and warmUp fetches the
      // quakes again.
      KsmGaiaWpService.getInstance().cloudMapTime.add(Calendar.HOUR, -24);
      KsmGaiaWpService.getInstance().warmUp();
      assertEquals(4, KsmGaiaWpService.feedPages[0].getCount());
   }

   @Test
   public void theCloudMapIsSavedAndPublished() throws Exception {
      WallpaperHost host = new WallpaperHost();
      assertTrue(KsmGaiaWpService.ready);
      File saved = new File(Environment.getExternalStorageDirectory(), "ksmgaia/ksmsk");
      assertTrue(saved.isFile());
      assertEquals(64, BitmapFactory.decodeFile(saved.getPath()).getWidth());
      assertNotNull(GaiaRenderer.cloudBitmap);
      // onCloudMapLoaded records when the map came.
      Calendar before = Calendar.getInstance();
      before.add(Calendar.HOUR, -24);
      // A clone, so that the later after() check compares against an unchanged reference time.
      host.service.cloudMapTime = (Calendar) before.clone();
      host.service.refreshCloudMap();
      // The check comes after WallpaperHost.idle, so the started load has had the chance to call
      // onCloudMapLoaded.
      WallpaperHost.idle();
      assertTrue(host.service.cloudMapTime.after(before));
   }

   @Test
   public void aFailedFetchLeavesAnEmptyPage() throws Exception {
      WallpaperHost host = new WallpaperHost();
      // Reset so that the check below proves the failed fetch still marks the refresh done.
      KsmGaiaWpService.refreshDone = false;
      host.service.cloudMapTime.add(Calendar.HOUR, -24);
      ProxySelector proxies = ProxySelector.getDefault();
      // Nothing listens on port 1.
      ProxySelector.setDefault(new ProxySelector() {
         @Override
         public List<Proxy> select(URI uri) {
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
         }

         @Override
         public void connectFailed(URI uri, SocketAddress address, IOException failure) {
         }
      });
      try {
         host.service.warmUp();
      } finally {
         // The default selector is restored even if warmUp throws, so other tests connect
         // normally.
         ProxySelector.setDefault(proxies);
      }
      assertTrue(KsmGaiaWpService.refreshDone);
      // The FeedBatch constructor catches the connection failure and clears its entries.
      assertEquals(0, KsmGaiaWpService.feedPages[0].itemCount());
      // Whether the stream comes back null or parsing throws, count ends at 0.
      assertEquals(0, new FeedBatch("http://earthquake.usgs.gov/earthquakes/catalogs/none.xml").getCount());
   }
}
