package ksm.plylab.gaia.wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

final class GaiaSurfaceView extends GLSurfaceView {
   final GaiaWallpaperEngine engine;

   public GaiaSurfaceView( GaiaWallpaperEngine this1, Context ctx) {
      super( ctx);
      this.engine = this1;
   }

   public final void release() {
      // Runs GLSurfaceView's detach teardown, which stops its render thread; the engine calls this
      // on destroy.
      super.onDetachedFromWindow();
   }

   @Override
   public final SurfaceHolder getHolder() {
      return engine.getSurfaceHolder();
   }
}
