/*
 * Loads bitmaps from external storage, a bundled drawable or an HTTP URL, scales them to a
 * requested size, merges colour channels of two images and saves a bitmap back to external
 * storage. Each constructor fills the public bitmap field, which mergeChannels and saveToSdCard
 * read afterwards.
 */
package ksm.plylab.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import ksm.plylab.Gaiawllp.R;

public final class TextureLoader {
	public Bitmap bitmap;
	int width;
	int height;
	/**
	 * Reads a file from the ksmgaia folder on external storage; saveToSdCard writes ksmsk there,
	 * so src ksmsk reloads it. If decoding fails bitmap is null and width and height stay 0.
	 */
	public TextureLoader(String src) {
		bitmap = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/ksmgaia").toString()+"/"+src);
		if (bitmap != null) {
			width  = bitmap.getWidth();
			height = bitmap.getHeight();
		}
	}
    public TextureLoader(Context context, int size) {
    	final Bitmap bitmap_normal = BitmapFactory.decodeResource(context.getResources(), R.drawable.ks_earth_spec2k_green);
    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
    	BitmapFactory.decodeResource(context.getResources(), R.drawable.ks_earth_spec2k_green, options);
    	int originalWidth = options.outWidth;
    	// Scale maps the drawable's width to size: size 1024 on a 2048-wide image gives 0.5,
    	// applied to both axes to keep the aspect ratio.
    	float scale_x = size / (float)originalWidth;
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = 1;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.ks_earth_spec2k_green, options);

    	Matrix matrix = new Matrix();
		matrix.postScale(scale_x, scale_x);
	    this.bitmap = Bitmap.createBitmap(bitmap_normal, 0, 0, bitmap_normal.getWidth(), bitmap_normal.getHeight(), matrix, true);
	    width  = this.bitmap.getWidth();
	    height = this.bitmap.getHeight();
    }

    public TextureLoader(String src, int size) {
    	Bitmap bitmap = null;
    	try {
    		InputStream is = openUrlStream(src);
    		// A null stream, from a non-200 reply or any connection error, leaves bitmap null.
    		if (is == null) {
    			this.bitmap = null;
    			return;
    		}else{
    			bitmap = BitmapFactory.decodeStream(is);
    			if (bitmap == null) {
    				is.close();
    				return;
    			}else{
    				is.close();
    			}
    		}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	    	
    	// This path assumes a 2048-pixel source, so size 512 gives 0.25; width and height stay 0
    	// here.
    	final float scale_x = size / 2048f;

    	Matrix matrix = new Matrix();
		matrix.postScale(scale_x, scale_x);
	    this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    
    /**
     * Builds a new bitmap taking red from main and alpha, green and blue from subMap: 0xFF112233
     * with 0x80445566 gives 0x80115566. The output is sized from subMap's width and height fields,
     * which only the first two constructors set, while the loops cover main's size, so main must
     * be no larger than subMap.
     */
    public static Bitmap mergeChannels(Bitmap main, TextureLoader subMap) {
    	Bitmap bitmap = Bitmap.createBitmap(subMap.width, subMap.height, subMap.bitmap.getConfig());

		int w = main.getWidth();
		int h = main.getHeight();

		for (int x = 0; x < w; x++) {
		    for (int y = 0; y < h; y++) {
		    	final int main_px = main.getPixel(x, y);
		    	final int sub_px  = subMap.bitmap.getPixel(x, y);

		    	final int red   = Color.red(main_px); 
		    	final int green = Color.green(sub_px);
		    	final int blue  = Color.blue(sub_px);
		    	final int alpha = Color.alpha(sub_px); 
		    	bitmap.setPixel(x, y, Color.argb(alpha, red, green, blue));
		    }
		}
		return bitmap;
    }
    
    /**
     * Issues an HTTP GET, following redirects, and returns the body stream only for a 200 reply;
     * other codes, non-HTTP URLs and errors return null after printing. The caller must close the
     * stream.
     */
    public static InputStream openUrlStream(String reqUrl) {
    	InputStream istream = null;
    	try {
			URL url = new URL(reqUrl);
			URLConnection conn = url.openConnection();
	
			if (! (conn instanceof HttpURLConnection))
				throw new IOException ("URL is not an Http URL");
			
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();

			int response = httpConn.getResponseCode();
			
			if (response == HttpURLConnection.HTTP_OK) {						   		
				istream = httpConn.getInputStream();
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	return istream;
    }
    
	public static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}
	
	public final Bitmap saveToSdCard() {
		File myPath;
		int SAVEQUALITY = 100;
		
		// Writes the bitmap as JPEG at full quality to ksmgaia/ksmsk; write errors are printed and
		// the bitmap is still returned, while null means no bitmap or no mounted storage.
		if (bitmap != null && isExternalStorageMounted()) {
			try {
				myPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/ksmgaia");
				myPath.mkdirs();
				
				BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(myPath+"/ksmsk"));
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, SAVEQUALITY, stream);
					stream.flush();
				} finally {
					stream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}
		return null;
	}
}
