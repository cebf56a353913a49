/*
 * Fetches the quake feed on a background thread. Argument 0 builds a FeedBatch from the seven-day
 * or one-day feed, chosen by GaiaRenderer.weekFeed, and stores it in
 * KsmGaiaWpService.feedPages[0]. It then clears loadPending and sets refreshDone, which
 * onSurfaceCreated waits on. The task returns the item count of the page at selectedIndex; any
 * other argument only reports that count again.
 */
package ksm.plylab.gaia.wallpaper;

import android.os.AsyncTask;

import ksm.plylab.feed.FeedBatch;

final class EarthquakeLoader extends AsyncTask {
final KsmGaiaWpService service;
short selectedIndex;

EarthquakeLoader(KsmGaiaWpService service) {
    this.service = service;
}

@Override
protected final Object doInBackground(Object... objs) {
   switch (((Integer[]) objs)[0]) {
       case 0:
           String feedName;
           feedName =
                   GaiaRenderer.weekFeed ? "http://earthquake.usgs.gov/earthquakes/catalogs/eqs7day-M2.5.xml" : "http://earthquake.usgs.gov/earthquakes/catalogs/eqs1day-M2.5.xml";
           selectedIndex = 0;
           KsmGaiaWpService.feedPages[selectedIndex] = new FeedBatch(feedName);
           GaiaRenderer.loadPending = false;
           KsmGaiaWpService.refreshDone = true;
           break;
       default:
           break;
   }
   return KsmGaiaWpService.feedPages[selectedIndex].itemCount();
}

@Override
protected final void onPostExecute(Object value) {
   int result = (Integer) value;
}
}
