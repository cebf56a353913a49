/*
 * Loads the cloud map from a URL on a background thread through TextureLoader, sized by the
 * service's mapSize, and stores it in GaiaRenderer.cloudBitmap. On success it sets
 * KsmGaiaWpService.ready, which onSurfaceCreated waits on, and then calls onCloudMapLoaded on the
 * UI thread. A null bitmap yields -1 and no callback.
 */
package ksm.plylab.gaia.wallpaper;

import android.os.AsyncTask;

import ksm.plylab.Util.TextureLoader;

final class CloudTextureLoader extends AsyncTask {
final KsmGaiaWpService service;

CloudTextureLoader(KsmGaiaWpService service) {
    this.service = service;
}

@Override
protected final Object doInBackground(Object... objs) {
   TextureLoader loaderObj =
           new TextureLoader("http://clouds.example/cloud_data/clouds_2048.jpg", service.mapSize);
   if ((GaiaRenderer.cloudBitmap = loaderObj.saveToSdCard()) == null) {
       return -1;
   } else {
       KsmGaiaWpService.ready = true;
       return 1;
   }
}

@Override
protected final void onPostExecute(Object value) {
   int result = (Integer) value;
   if (result > 0) {
       service.onCloudMapLoaded();
   }
}
}
