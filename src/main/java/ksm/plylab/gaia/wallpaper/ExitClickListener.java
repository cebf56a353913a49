/*
 * On click, fires the service's vibration alert first and then finishes the XnsView this listener
 * was built with.
 */
package ksm.plylab.gaia.wallpaper;

import android.view.View;

final class ExitClickListener implements View.OnClickListener {
   final XnsView view;

   ExitClickListener(XnsView view) {
      this.view = view;
   }

   @Override
   public final void onClick(View v) {
   	KsmGaiaWpService.vibrateAlert();
      view.finish();
   }
}
