/*
 * While the view's quake is non-null, a click calls XnsView.changeQuake(view, true); otherwise the
 * view is finished.
 */
package ksm.plylab.gaia.wallpaper;

import android.view.View;

final class NextClickListener implements View.OnClickListener {
   final XnsView view;

   NextClickListener(XnsView view) {
      this.view = view;
   }

   @Override
   public final void onClick(View v) {
   	if (view.quake != null) {
   		XnsView.changeQuake( view, true);
   	} else {
   		view.finish();
   	}
   }
}
