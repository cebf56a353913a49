/*
 * Turns feed batches into QuakePoints and draws them with two shader programs, one for textured
 * points and one for flat outlines. addEntries parses each entry's title, date and position into a
 * point and appends it; pointCount then equals the list size and bounds the loops in drawPoints,
 * drawLines and colorIndex. Both draw methods fade or cull each point by its distance from a given
 * position. colorIndex finds the point whose baseColor matches a colour given in 0 to 255
 * channels. The constructor makes GL calls, so it needs a current GL context on the calling
 * thread.
 */
package ksm.plylab.quake;

import android.content.Context;
import android.location.Location;
import android.opengl.GLES20;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ksm.plylab.Gaiawllp.R;
import ksm.plylab.shader.ShaderProgram;
import ksm.plylab.Util.TextureHelper;
import ksm.plylab.feed.FeedBatch;

public final class QuakeRenderer
{
	public String title;
	public ArrayList<QuakePoint> points;

	int visibleCount;
	String name;
	long lastUpdate;
	int sourceType;
	private int minDays;
	float fadeLevel;
	public int pointCount;
	boolean rendered;
	public float scale;
	public boolean drawing;
	public boolean changed;
	public boolean dirty;
	public static float defaultColor[] = { 0.0F, 0.0F, 0.0F, 1.0F };
	private int iconRes;
	public Context context;
	int kind;
	private int shaderMode;
	private ShaderProgram pointShader;
	private ShaderHandles pointHandles;
	private ShaderProgram lineShader;
	private ShaderHandles lineHandles;
	public boolean hidden;

	public QuakeRenderer(Context context, String name, int days)
	{
		title = "?";
		visibleCount = 0;
		lastUpdate = 0L;
		sourceType = 0;
		fadeLevel = 0.0F;
		pointCount = 0;
		rendered = false;
		scale = 1.05F;
		drawing = false;
		dirty = false;
		hidden = false;
		points = new ArrayList<>();
		changed = false;

		this.context = context;
		this.name = name;
		kind = 0;

		// Handles for each program are read right after it is built, under the same uniform and
		// attribute names for both.
		shaderMode = 3;
		iconRes = R.drawable.vol2;
		minDays = days;
		if (shaderMode >= 0)
		{
			pointShader = new ShaderProgram(shaderMode, (new String[] { "a_Position", "a_Color", "a_Normal", "u_texId", "u_texId2", "a_texCoords", "u_time", "u_LightPos", "u_alfa" }));
		}

		pointHandles = new ShaderHandles();
		pointHandles.program = pointShader.getProgram();
		GLES20.glUseProgram(pointHandles.program);
		pointHandles.mvpHandle = GLES20.glGetUniformLocation(pointHandles.program, "u_MVP");
		pointHandles.positionHandle = GLES20.glGetAttribLocation(pointHandles.program, "a_Position");
		pointHandles.colorHandle = GLES20.glGetUniformLocation(pointHandles.program, "u_ColorFull");
		pointHandles.magniHandle = GLES20.glGetUniformLocation(pointHandles.program, "u_Magni");
		pointHandles.texIdHandle = GLES20.glGetUniformLocation(pointHandles.program, "u_texId");
		pointHandles.alphaHandle = GLES20.glGetUniformLocation(pointHandles.program, "uAlpha");
		pointHandles.timeHandle = GLES20.glGetUniformLocation(pointHandles.program, "u_time");
		lineShader = new ShaderProgram(4, (new String[] { "a_Position", "a_Color", "a_Normal", "u_texId", "u_texId2", "a_texCoords", "u_time", "u_LightPos", "u_alfa" }));
		lineHandles = new ShaderHandles();
		lineHandles.program = lineShader.getProgram();
		GLES20.glUseProgram(lineHandles.program);
		lineHandles.mvpHandle = GLES20.glGetUniformLocation(lineHandles.program, "u_MVP");
		lineHandles.positionHandle = GLES20.glGetAttribLocation(lineHandles.program, "a_Position");
		lineHandles.colorHandle = GLES20.glGetUniformLocation(lineHandles.program, "u_ColorFull");
		lineHandles.magniHandle = GLES20.glGetUniformLocation(lineHandles.program, "u_Magni");
		lineHandles.texIdHandle = GLES20.glGetUniformLocation(lineHandles.program, "u_texId");
		lineHandles.alphaHandle = GLES20.glGetUniformLocation(lineHandles.program, "uAlpha");
		lineHandles.timeHandle = GLES20.glGetUniformLocation(lineHandles.program, "u_time");

		// Only the point handles get a texture; drawOutline binds none.
		pointHandles.textureHandle = TextureHelper.loadTexture(context, R.drawable.vol2, null);
	}

	/**
	 * Scales each 0 to 255 channel to 0 to 1 and rounds to tenths as assignColors does, then
	 * returns the index of the first point whose baseColor matches exactly, or -1. For (77, 51,
	 * 0): 77/255 is about 0.302 and rounds to 0.3, and 51/255 is 0.2, so it finds the point given
	 * id 23, colour (0.3, 0.2, 0).
	 */
	public final int colorIndex(float r2, float g2, float b2)
	{
		float red = Math.round(r2 / 255F * 10F) / 10F;
		float green = Math.round(g2 / 255F * 10F) / 10F;
		float blue = Math.round(b2 / 255F * 10F) / 10F;
		int i = 0;
		while (i < pointCount)
		{
			float pointColor[] = points.get(i).getColor();
			if (pointColor[0] != red || pointColor[1] != green || pointColor[2] != blue)
			{
				i++;
				continue;
			}
			return i;
		}
		return -1;
	}

	public final void addEntries(FeedBatch batch)
	{
		// pointCount is this batch's count while its entries are read, then the number of points
		// held, which the draw and pick loops walk.
		pointCount = batch.getCount();
		if (pointCount > 0 && batch.entries.size() > 0)
		{
			changed = true;
			float color[] = new float[3];
			color[0] = 0.0F;
			color[1] = 0.0F;
			color[2] = 0.0F;
			short index = 0;
			// index is a short over the batch count; a null title ends the loop early, but points
			// read so far are kept and the batch is still cleared.
			while (index < pointCount)
			{
				// One colour array is rewritten each pass and QuakePoint copies it, so each point
				// keeps the value from its own pass; for type 0 the red channel is index plus 1,
				// so the third entry gets 3.
				switch (batch.type) 
				{
				default:
					break;
				case 0:
					color[0] = 1 + index;
					color[1] = 0.0F;
					color[2] = 0.0F;
					break;
				case 1:
					color[0] = 0.0F;
					color[1] = 0.0F;
					color[2] = 0.0F;
					break;
				case 2:
					color[0] = 0.0F;
					color[1] = 1.0F;
					color[2] = 1.0F;
					break;
				case 3:
					color[0] = 0.0F;
					color[1] = index + 1;
					color[2] = 0.0F;
					break;
				}

				String entryTitle = batch.entries.get(index).getTitle();
				if (entryTitle == null)
				{
					break;
				}
				float magnitude;
				SimpleDateFormat format;
				if (batch.type.intValue() == 0)
				{
					// The magnitude is the second space-separated token minus its last character,
					// so a token "4.5," gives 4.5; a token that is not a number throws
					// NumberFormatException out of addEntries.
					if (entryTitle.contains("M "))
					{
						String parts[] = entryTitle.split(" ");
						String magText = parts[1];
						String trimmed = magText.substring(0, -1 + magText.length());
						magnitude = Float.valueOf(trimmed).floatValue();
					} else
					{
						magnitude = 0.0F;
					}
					// Type 0 dates are parsed with a zone name (z), other types with a numeric
					// offset (Z).
					format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
				} else
				{
					magnitude = 0.0F;
					format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
				}
				// Types 1, 2 and 3 replace the magnitude with -1, -2 and -3, which draw passes to
				// u_Magni.
				if (batch.type.intValue() == 1)
					magnitude = -1F;
				else
				if (batch.type.intValue() == 2)
				{
					magnitude = -2F;
				} else
				{
					if (batch.type.intValue() == 3)
						magnitude = -3F;
				}
				Location location = new Location("dummyGPS");
				location.setLatitude(batch.entries.get(index).getLatitude());
				location.setLongitude(batch.entries.get(index).getLongitude());

				String dateText = batch.entries.get(index).getDate();
				// If parsing fails the point keeps this default date and recent stays false.
				Date date = (new GregorianCalendar(0, 0, 0)).getTime();
				boolean recent = false;
				try {
					date = format.parse(dateText);
					// Only the parsed day of month is compared with minDays minus 1: with minDays
					// 3, a date on the 2nd or later of its month counts.
					recent = date.getDate() >= minDays - 1;
				} catch (ParseException e) {
					e.printStackTrace();
				}

				URL url = batch.entries.get(index).getLink();

				QuakePoint point = new QuakePoint(date, entryTitle, location, magnitude, url, color, recent);

				points.add(point);

				index++;
			}
			// Recounting from the list rather than the batch keeps earlier points in the walk;
			// applyBatch subtracts its earlier size from this to get what was added.
			pointCount = points.size();
			// With the entries cleared, passing the same batch again adds nothing.
			batch.entries.clear();
			dirty = true;
			return;
		} else
		{
			pointCount = points.size();
			return;
		}
	}

	public final void drawLines(float[] viewMatrix, float[] projMatrix, float pos[], float scale)
	{
		drawing = false;
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glUseProgram(lineHandles.program);

		// The parameter scale, which shadows the field, is cut by 0.6, and an outline is drawn
		// only when the point is nearer to pos than that: with scale 7.0 the limit is 6.4, so a
		// point 6.0 away is drawn and one 6.5 away is not.
		scale -= 0.6F;
		for (int j = 0; j < pointCount; j++)
		{
			if (!points.get(j).isValid())
				continue;
			// An exception from one point is swallowed so the rest are still drawn.
			try {
				float dx = pos[0] - points.get(j).position[0];
				float dy = pos[1] - points.get(j).position[1];
				float dz = pos[2] - points.get(j).position[2];
				double distSq = dx * dx + dy * dy + dz * dz;
				double dist = Math.sqrt(distSq);
				if (scale - (float)dist > 0)
					points.get(j).drawOutline(viewMatrix, projMatrix, lineHandles);
			} catch (Exception e) {}
		}
	}

	public final void drawPoints(float viewMatrix[], float projMatrix[], float pos[], float scale, float time)
	{
		drawing = false;
		// Additive blending (source alpha, one) with no depth test; blending is turned off and
		// depth test back on at the end, whereas drawLines leaves depth test off.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
		GLES20.glUseProgram(pointHandles.program);

		scale -= 0.6F;
		for (short index = 0; index < pointCount; index++)
		{
			if (!points.get(index).isValid())
				continue;
			float dx = pos[0] - points.get(index).position[0];
			float dy = pos[1] - points.get(index).position[1];
			float dz = pos[2] - points.get(index).position[2];
			double distSq = dx * dx + dy * dy + dz * dz;
			double dist = Math.sqrt(distSq);
			// alfa falls as the point moves away from pos and goes negative beyond scale minus
			// 0.6: scale 7.0 and distance 6.0 give 0.4.
			float alfa = scale - (float)dist;
			points.get(index).draw(viewMatrix, projMatrix, alfa, pointHandles, time);
		}
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
}
