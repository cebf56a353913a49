/*
 * One quake marker: keeps title, magnitude, location, date and link, places itself on a sphere of
 * radius 6.37, and draws as a single GL point. One constructor rebuilds a point from stored
 * values; the other takes values parsed from a feed batch with the colour and recent flag chosen
 * by the caller. draw renders the textured marker in color, drawOutline renders it flat in
 * baseColor, and both reset modelMatrix to identity afterwards.
 */
package ksm.plylab.quake;

import android.location.Location;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ksm.plylab.gaia.wallpaper.GaiaRenderer;

public final class QuakePoint
{
	public float[] position;
	private Date date;
	private String title;
	private String label;
	public URL link;
	public float[] baseColor;
	private Location location;
	private float magnitude;
	private FloatBuffer vertexBuffer;
	final int dims = 4;
	private boolean valid;
	private int daysAgo;
	private float color[] = new float[3];
	private short extraShorts[] = new short[3];
	private float scratch[] = new float[3];
	/**
	 * Both draw methods multiply this in and then reset it to identity, so a transform set here
	 * applies to the next draw only.
	 */
	public float modelMatrix[] = new float[16]; //model matrix
	/**
	 * Static scratch shared by all points; draw rewrites it before each use, so nothing carries
	 * between calls.
	 */
	private static float tempMatrix[] = new float[16]; //view x model matrix
	private static float mvpMatrix[] = new float[16]; //model-view-projection matrix
	private boolean recent;

	public QuakePoint(String title1, float mag, float lat, float lon, Long date1, String link1)
	{
		position = new float[3];
		position[0] = 0.0F;
		position[1] = 0.0F;
		position[2] = 0.0F;
		baseColor = (new float[] { 0.0F, 0.0F, 0.0F, 1.0F });
		title = title1;
		magnitude = mag;
		location = new Location("dummyGPS");
		location.setLatitude(lat);
		location.setLongitude(lon);
		date = new Date(date1.longValue());
		valid = true;

		try {
			link = new URL(link1);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		daysAgo = computeDaysAgo();
		// recent holds only when the stored date has today's day of month.
		recent = daysAgo == 0;
		position = latLonToXyz(lat, lon);
		// A direct buffer in native byte order holds the 3 floats (12 bytes) that
		// glVertexAttribPointer reads; rewinding to 0 after put lets GL start at the first
		// coordinate.
		vertexBuffer = ByteBuffer.allocateDirect(position.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(position).position(0);
	}

	public QuakePoint(Date date1, String title1, Location location1, float mag, URL link2, float color1[], boolean recent)
	{
		position = new float[3];
		position[0] = 0.0F;
		position[1] = 0.0F;
		position[2] = 0.0F;
		baseColor = (new float[] { 0.0F, 0.0F, 0.0F, 1.0F });
		title = title1;
		location = location1;
		magnitude = mag;
		date = date1;
		daysAgo = computeDaysAgo();
		this.recent = recent;
		link = link2;
		valid = true;
		position = latLonToXyz((float) location1.getLatitude(), (float) location1.getLongitude());
		vertexBuffer = ByteBuffer.allocateDirect(position.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(position).position(0);
		// The values are copied, so the caller may reuse color1 for the next point, as addEntries
		// does.
		this.color[0] = color1[0];
		this.color[1] = color1[1];
		this.color[2] = color1[2];
	}

	/**
	 * Turns degrees into a point on a sphere of radius 6.37: the polar angle is 90 minus latitude,
	 * moved toward 0 by GaiaRenderer.cloudAngle, and the azimuth is longitude minus 90, both
	 * converted by pi/180. For longitude 90 the azimuth is 0, so y is 0 and the point lies in the
	 * x-z plane. Polar is positive for every latitude below 90, so the other branch runs only at
	 * 90 or above.
	 */
	private static float[] latLonToXyz(float lat, float lon)
	{
		float xyz[] = new float[3];
		float azimuth = lon - 90F;
		float polar = -lat + 90F;
		float adjusted;
		float polarRad;
		if (polar > 0.0F)
			adjusted = polar - GaiaRenderer.cloudAngle;
		else
			adjusted = polar + GaiaRenderer.cloudAngle;
		polarRad = (float)(adjusted * 0.01745329238);
		float azimuthRad = (float)(azimuth * 0.01745329238);
		xyz[0] = (float)(Math.sin(polarRad) * 6.37F * Math.cos(azimuthRad));
		xyz[1] = (float)(Math.sin(polarRad) * 6.37F * Math.sin(azimuthRad));
		xyz[2] = (float)(Math.cos(polarRad) * 6.37F);
		return xyz;
	}

	/**
	 * Difference in the day of month. Month and year are ignored, so the result
	 * can be negative across a month boundary.
	 */
	private int computeDaysAgo()
	{
		GregorianCalendar then = new GregorianCalendar();
		then.setTime(date);
		GregorianCalendar now = new GregorianCalendar();
		return now.get(Calendar.DAY_OF_MONTH) - then.get(Calendar.DAY_OF_MONTH);
	}

	public final Date getDate()
	{
		return date;
	}

	/**
	 * Sends the MVP, model-view, colour, magnitude and alpha uniforms, binds the shader's texture
	 * on unit 0 and draws one vertex from vertexBuffer. The program must already be in use, as
	 * drawPoints arranges. u_time gets time only for recent points and 0 otherwise.
	 */
	public final void draw(float[] viewMatrix, float[] projMatrix, float alfa, ShaderHandles sh, float time)
	{
		Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, tempMatrix, 0);
		Matrix.setIdentityM(modelMatrix, 0);
		GLES20.glUniformMatrix4fv(sh.mvpHandle, 1, false, mvpMatrix, 0);
		vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(sh.positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glUniform3fv(sh.colorHandle, 1, color, 0);
		GLES20.glUniform1f(sh.magniHandle, magnitude);
		GLES20.glUniform1f(sh.alphaHandle, alfa);

		float f = 0.0F;
		if (recent)
			f = time;
		GLES20.glUniform1f(sh.timeHandle, f);
		GLES20.glUniformMatrix4fv(sh.modelViewHandle, 1, false, tempMatrix, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sh.textureHandle);
		GLES20.glUniform1i(sh.texIdHandle, 0);
		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
	}

	/**
	 * Draws the point flat in its baseColor at alpha 1, so the id colour from assignColors reaches
	 * the shader unchanged; glUniform3fv reads the first three of its four entries. Unlike draw,
	 * it enables the position attribute array itself and binds no texture.
	 */
	public final void drawOutline(float[] viewMatrix, float[] projMatrix, ShaderHandles sh)
	{
		float modelView[] = new float[16];
		Matrix.multiplyMM(modelView, 0, viewMatrix, 0, modelMatrix, 0);

		float mvp[] = new float[16];
		Matrix.multiplyMM(mvp, 0, projMatrix, 0, modelView, 0);

		Matrix.setIdentityM(modelMatrix, 0);

		GLES20.glUniformMatrix4fv(sh.mvpHandle, 1, false, mvp, 0);
		vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(sh.positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(sh.positionHandle);
		GLES20.glUniform3fv(sh.colorHandle, 1, baseColor, 0);
		GLES20.glUniform1f(sh.alphaHandle, 1.0F);
		GLES20.glUniformMatrix4fv(sh.modelViewHandle, 1, false, modelView, 0);
		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
	}

	public final URL getLink()
	{
		return link;
	}

	public final boolean isValid()
	{
		return valid;
	}

	public final String getTitle()
	{
		return title;
	}

	public final Location getLocation()
	{
		return location;
	}

	public final double getMagnitude()
	{
		return magnitude;
	}

	/**
	 * Returns the id colour from assignColors, which colorIndex compares against, not the draw
	 * colour.
	 */
	public final float[] getColor()
	{
		return baseColor;
	}

	@Override
	public final String toString()
	{
		// Only the time of day is shown, as hour.minute in US locale.
		SimpleDateFormat format = new SimpleDateFormat("HH.mm", Locale.US);
		return format.format(date) + ": " + magnitude + " " + label;
	}
}
