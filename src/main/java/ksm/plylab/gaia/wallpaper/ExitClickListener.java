package ksm.plylab.gaia.wallpaper;

import android.view.View;

final class ExitClickListener implements View.OnClickListener {
   final XnsView view;

   ExitClickListener(XnsView this1) {
      view = this1;
   }

   @Override
   public final void onClick(View v) {
   	// Vibrates before closing the screen.
   	KsmGaiaWpService.vibrateAlert();
      view.finish();
   }
}
