/*
 * Holds the quake renderers as layers, fills layer 0 from the SQLite store or from feed batches,
 * and writes the layers' points back. The constructor builds one renderer and sets layerCount to
 * 1. load and save each open and close the store around their own work. After points arrive,
 * assignColors gives each point a distinct baseColor from a running id, which
 * QuakeRenderer.colorIndex later maps back to a point index.
 */
package ksm.plylab.quake;

import android.content.Context;

import java.util.ArrayList;

import ksm.plylab.feed.FeedBatch;
import ksm.plylab.storage.QuakeStore;

public final class QuakeModel
{
	public QuakeRenderer layers[];
	public boolean changed;
	public static int layerCount;
	private Context context;
	public int totalAdded;
	private QuakeStore store;
	private boolean loaded;
	private boolean ready;

	/**
	 * days is the day threshold passed to the single renderer. layerCount is static and is reset to 1
	 * by every construction.
	 */
	public QuakeModel(Context context, int days)
	{
		layers = null;
		store = null;
		changed = true;
		totalAdded = 0;
		loaded = false;
		this.context = context;
		// Static, so constructing another QuakeModel resets the count for every instance; layers
		// is sized from it just below.
		layerCount = 1;
		// Any exception from creating or closing the store here is swallowed, and construction
		// carries on to build the renderer.
		try {
			store = new QuakeStore(context);
			store.close();
		} catch (Exception e) {}
		layers = new QuakeRenderer[layerCount];
		layers[0] = new QuakeRenderer(context, "Earthquakes", days);
		ready = true;
	}

	private void assignColors()
	{
		float rgba[] = { 0.0F, 0.0F, 0.0F, 1.0F };
		int colorId = 1;
		// Ids run on across layers from 1 and stay below 1000, and the loop stops at the first
		// layer with no points. Each channel is rounded to tenths with the same expression
		// colorIndex uses, so its float equality holds: id 123 gives ones 3, tens 2, hundreds 1,
		// so baseColor (0.3, 0.2, 0.1).
		for (short layer = 0; layer < layerCount && layers[layer].points.size() > 0; layer++)
		{
			if (layers[layer].pointCount > 0)
			{
				int j = 0;
				for (; j < layers[layer].pointCount && colorId < 1000; colorId++, j++)
				{
					// the running id is spread over the colour channels as decimal digits
					short ones = (short)(colorId % 10);
					short tens = (short)(colorId / 10 % 10);
					short hundreds = (short)(colorId / 100 % 100);
					rgba[0] = ones * 0.1F;
					rgba[1] = tens * 0.1F;
					rgba[2] = hundreds * 0.1F;
					layers[layer].points.get(j).baseColor[0] = (float)Math.round(rgba[0] * 10F) / 10F;
					layers[layer].points.get(j).baseColor[1] = (float)Math.round(rgba[1] * 10F) / 10F;
					layers[layer].points.get(j).baseColor[2] = (float)Math.round(rgba[2] * 10F) / 10F;
				}
			}
		}
	}

	public final int load()
	{
		int i = 0;
		// open must come before loadAll, which reads through the database it opens; the list
		// replaces layer 0's points rather than merging, and colours are given only when rows came
		// back.
		store.open();
		layers[0].points = (ArrayList<QuakePoint>)store.loadAll();
		layers[0].pointCount = layers[0].points.size();
		if (layers[0].pointCount > 0)
		{
			layers[0].changed = true;
			store.close();
			assignColors();
			i = layers[0].pointCount;
		} else
		{
			store.close();
		}
		return i;
	}

	public final void applyBatch(FeedBatch batch)
	{
		changed = true;
		if (layers != null) {
			switch (batch.type) {
			case 0:
				int held = layers[0].points.size();
				layers[0].addEntries(batch);
				// addEntries leaves pointCount at the number of points the layer holds, so this
				// adds what the batch added.
				totalAdded += layers[0].pointCount - held;
				// assignColors renumbers all points from 1 in list order; once totalAdded is
				// positive it reruns on later batches even when they add nothing.
				if (totalAdded > 0) {
					assignColors();
				}
				break;
			case 1:
				layers[1].addEntries(batch);
				totalAdded += layers[1].pointCount;
				break;
			case 2:
				layers[2].addEntries(batch);
				totalAdded += layers[2].pointCount;
				break;
			case 3:
				layers[3].addEntries(batch);
				totalAdded += layers[3].pointCount;
				break;
			}
		}
	}

	public final void save()
	{
		store.open();
		changed = true;
		// Old rows are deleted before every layer's points are written again; only those with
		// magnitude above 0 come back through load.
		store.clear();
		for (int i = 0; i < layerCount; i++)
		{
			for (int j = 0; j < layers[i].points.size(); j++)
				store.save(layers[i].points.get(j));
		}
		store.close();
	}
}
