/*
 * Shows the details of one quake from layer 0 of GaiaRenderer.quakeData and wires four buttons to
 * this activity. onCreate reads the index that KsmGaiaWpService.showDetails puts in the intent and
 * shows that point if it exists. changeQuake lets the click listeners step to GaiaRenderer's next
 * or previous quake. Both paths go through show, which keeps quake, description and the text view
 * in step.
 */
package ksm.plylab.gaia.wallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

import ksm.plylab.Gaiawllp.R;
import ksm.plylab.quake.QuakePoint;

/**
 * The details of a picked quake, with buttons to step through layer 0, open its link and close.
 */
public final class XnsView extends Activity {
   static final String EXTRA_INDEX = "index";
   /**
    * The quake shown, or null when none is selected.
    */
   QuakePoint quake;
   /**
    * The quake's link as text.
    */
   String description;

   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.details);
      // The default is -1 when the extra is absent, so the check below skips showing a point and
      // quake stays null.
      int index = getIntent().getIntExtra(EXTRA_INDEX, -1);
      if (GaiaRenderer.quakeData != null && index >= 0) {
         ArrayList<QuakePoint> points = GaiaRenderer.quakeData.layers[0].points;
         // An index past the end of the layer shows nothing rather than throwing.
         if (index < points.size()) {
            show(points.get(index));
         }
      }
      findViewById(R.id.button_prev).setOnClickListener(new PrevClickListener(this));
      findViewById(R.id.button_next).setOnClickListener(new NextClickListener(this));
      findViewById(R.id.button_link).setOnClickListener(new UrlClickListener(this));
      findViewById(R.id.button_exit).setOnClickListener(new ExitClickListener(this));
   }

   static void changeQuake(XnsView view, boolean forward) {
      view.show(forward ? GaiaRenderer.nextQuake() : GaiaRenderer.previousQuake());
   }

   private void show(QuakePoint point) {
      quake = point;
      // String.valueOf yields "null" instead of failing when the point has no link.
      description = String.valueOf(point.getLink());
      ((TextView) findViewById(R.id.quake_text)).setText(point.getTitle()
            + "\nMagnitude: " + (float) point.getMagnitude()
            + "\nTime: " + point.getDate()
            + "\nLatitude: " + point.getLocation().getLatitude()
            + "\nLongitude: " + point.getLocation().getLongitude());
   }
}
