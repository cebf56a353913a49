package ksm.plylab.gaia.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.service.wallpaper.WallpaperService;

import java.util.Calendar;

import ksm.plylab.Util.Camera;
import ksm.plylab.Util.SettingsStore;
import ksm.plylab.feed.FeedBatch;

/**
 * The live wallpaper service. It hands out GaiaWallpaperEngine and runs the quake feed and cloud
 * map downloads.
 */
public final class KsmGaiaWpService extends WallpaperService {
public static SharedPreferences prefs;
/**
 * The licence gate: no drawing happens while it is false.
 */
public static boolean licenseInProgress = false;
public static volatile boolean ready;
public static volatile boolean refreshDone;
/**
 * Minutes between downloads, from the listPrefEqk setting.
 */
public static int downloadMinutes = 30;
public static FeedBatch[] feedPages;
public static FrameHandler handler;
public static Camera savedCamera;
public static SettingsStore savedPick;
private static KsmGaiaWpService instance;
int mapSize;
/**
 * When the cloud map was last loaded.
 */
Calendar cloudMapTime = Calendar.getInstance();

public static KsmGaiaWpService getInstance() {
   return instance;
}

@Override
public final void onCreate() {
   super.onCreate();
   instance = this;
}

@Override
public final Engine onCreateEngine() {
   return new GaiaWallpaperEngine(this);
}

static void loadSettings(KsmGaiaWpService service) {
   // The served cloud map is 2048 pixels wide and is kept at that width.
   service.mapSize = 2048;
}

static void startUpdates(KsmGaiaWpService service) {
   handler = new FrameHandler();
   feedPages = new FeedBatch[1];
   service.fetchQuakes();
   service.fetchClouds();
}

private boolean allowed(boolean wifiOnly) {
   NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
   return !wifiOnly || (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
}

private boolean due() {
   return System.currentTimeMillis() - cloudMapTime.getTimeInMillis() >= downloadMinutes * 60000L;
}

private void fetchQuakes() {
   if (allowed(GaiaRenderer.wifiQuakesOnly)) {
      new EarthquakeLoader(this).execute(new Integer[]{0});
   } else {
      // A skipped download is over at once: the renderer goes on with the stored quakes.
      refreshDone = true;
   }
}

private void fetchClouds() {
   if (allowed(GaiaRenderer.wifiCloudsOnly)) {
      new CloudTextureLoader(this).execute();
   } else {
      // Likewise: the renderer reads the saved cloud map.
      ready = true;
   }
}

public final void warmUp() {
   if (due()) {
      fetchQuakes();
   }
}

public final void refreshCloudMap() {
   if (due()) {
      fetchClouds();
   }
}

final void onCloudMapLoaded() {
   cloudMapTime = Calendar.getInstance();
}

public static void vibrateAlert() {
   if (GaiaRenderer.vibrate) {
      ((Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
   }
}

/**
 * Opens the details of point index of layer 0. It is called from the GL thread.
 */
public final void showDetails(int index) {
   startActivity(new Intent(this, XnsView.class).putExtra(XnsView.EXTRA_INDEX, index)
         .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
}
}
