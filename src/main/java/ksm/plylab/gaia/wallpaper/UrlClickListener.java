/*
 * On click, parses view.description as a Uri and starts an ACTION_VIEW intent for it from the
 * XnsView, letting the system choose a handler.
 */
package ksm.plylab.gaia.wallpaper;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class UrlClickListener implements View.OnClickListener {
   final XnsView view;

   UrlClickListener( XnsView view) {
      this.view = view;
   }

   @Override
   public final void onClick( View v) {
      Uri uri = Uri.parse(view.description);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      view.startActivity(intent);
   }
}
