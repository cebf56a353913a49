/*
 * While the view's quake is non-null, a click calls XnsView.changeQuake(view, false); otherwise
 * the view is finished.
 */
package ksm.plylab.gaia.wallpaper;

import android.view.View;

final class PrevClickListener implements View.OnClickListener {
   final XnsView view;

   PrevClickListener(XnsView view) {
      this.view = view;
   }

   @Override
   public final void onClick(View v) {
   	if (view.quake != null) {
   		XnsView.changeQuake( view, false);
   	} else {
   		view.finish();
   	}
   }
}
