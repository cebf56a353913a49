/*
 * Toggles the shared static GaiaRenderer.dataReady flag on every double tap and clears the engine
 * renderer's hasPick flag, returning true so the event counts as handled.
 */
package ksm.plylab.gaia.wallpaper;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    final GaiaWallpaperEngine engine;

    DoubleTapListener( GaiaWallpaperEngine engine) {
       this.engine = engine;
    }

    @Override
    public final boolean onDoubleTap( MotionEvent event) {
    	GaiaRenderer.dataReady = !GaiaRenderer.dataReady;
    	engine.renderer.hasPick =  false;
       return true;
    }
 }
