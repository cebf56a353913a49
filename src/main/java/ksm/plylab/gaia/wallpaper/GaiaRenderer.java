/*
 * Renders the live wallpaper with OpenGL ES 2.0: a sun sprite, a textured earth, an additive
 * atmosphere shell, quake markers and a flare on the picked quake, optionally drawn through a
 * reduced-size offscreen framebuffer. onSurfaceCreated waits for the loaders' flags, then builds
 * the camera, the sun position and the atmosphere. onSurfaceChanged sets the viewport, projection
 * and textures and builds the earth mesh. onDrawFrame applies drag and spin, resolves a touch by
 * color readback, draws the scene, then throttles and counts frames. Most settings are static
 * fields shared with the service and the loader tasks, filled from shared preferences by
 * loadPreferences.
 */
package ksm.plylab.gaia.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Message;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ksm.plylab.Gaiawllp.R;
import ksm.plylab.Util.Camera;
import ksm.plylab.Util.OrbitState;
import ksm.plylab.Util.SettingsStore;
import ksm.plylab.Util.TextureHelper;
import ksm.plylab.Util.TextureLoader;
import ksm.plylab.gfx.FrameBuffer;
import ksm.plylab.gfx.Quad;
import ksm.plylab.quake.QuakeModel;
import ksm.plylab.quake.QuakePoint;

public final class GaiaRenderer implements GLSurfaceView.Renderer {
public static boolean frameDrawn;
static boolean surfaceReady = false;
public static boolean paused = false;
/**
 * Selects the offscreen size in onSurfaceChanged: 0 keeps the surface size, 1 halves each side, 2
 * quarters it.
 */
static int resolutionStep = 0;
public static boolean prefsDirty = false;
public static boolean dataReady;
/**
 * Stays 3 until loadPreferences runs, then is 1 when the auto camera preference is on and 2 when
 * it is off.
 */
public static int autoCamMode = 3;
static int pendingFrames = 0;
public static int quakeWindow;
public short touchId = 0;
public float timeMillis = 0.0F;
public boolean frameFlag = true;
public boolean animating = false;
public boolean touchActive = false;
public boolean showSun = true;
public boolean spinning = false;
/**
 * Sun longitude step per UTC hour; 15 makes 24 hours one full turn.
 */
public float degreesPerHour = 15f;
public boolean pickRequested;
public boolean hasPick = false;
public boolean sunHidden;
public boolean cameraLocked = false;
public float zoomLevel = 0.0f;
long frameStart;
long frameElapsed;
long timeoutMs = 40;
int sleepBudget = 0;
int lateFrames;
boolean pending = false;
public static Bitmap cloudBitmap;
public Sprite flareSprite;
public static String selectedName = null;
public static boolean frameLimited = true, debugMode = false;
/**
 * Holds the day, night and cloud texture ids in that order and is passed to the earth mesh;
 * rebuilt in each onSurfaceChanged.
 */
static int[] textureIds;
static float[] lightDir = null;
static String prefKey = null;
public static boolean compactView = false;
static float[] origin = new float[]{0.0f, 0.0f, 0.0f};
static Camera camera;
static int blendMode = 1;
float[] projection = new float[16];
public static QuakeModel quakeData;
public int sizeMultiplier = 2;
public boolean loggingEnabled = false;
public static boolean vibrate, wifiCloudsOnly, wifiQuakesOnly;
/**
 * Target frames per second once loadPreferences has mapped the slider to 24, 30, 45 or 60.
 */
public static int speedSetting = 50;
public boolean offscreenPass = false;
public static float ambientLevel = 0.0f;
private static Context appContext;
private static Message refreshMessage;
public boolean glowEnabled = false;
private final float sunDistance = 300.0f;
/**
 * Target milliseconds per frame: 18 until preferences are read, then 1000 / speedSetting.
 */
private static int frameIntervalMs = 18;
private int frameCount = 0, refreshCounter = 0;
private long lastFpsTime = System.nanoTime();
/**
 * Cursor into layer 0 for nextQuake and previousQuake; starting at -1 makes the first nextQuake
 * return point 0.
 */
private static int quakeIndex = -1;
public static boolean quakeLoading = false;
private static boolean prefsLoaded = true;
public static boolean loadPending = false;
static boolean weekFeed = false;
private int refreshMinutes = 20;
static double frameTimeMs;
private boolean drawPlanet = true, drawAtmosphere = true, fpsEnabled = true;
private static boolean ringEnabled;
private RenderBuffers renderBuffers;
public static float avgFrameTime, cloudAngle = 0.0f;
public static int fps;
private float[] viewMatrix = new float[16], projMatrix = new float[16];
private int maxPoints = 144;
private int lodLevel = 1;
static int pointCount = 0;
private float ringScale = 1f, haloOffset = 0.0f;
public static SettingsStore pickedPoint;
public SettingsStore lastTouchPoint = new SettingsStore();
public boolean useShaders;
private Sprite sunSprite;
private GlowRenderer ringRenderer;
private boolean initialized;
/**
 * Slot 0 holds the atmosphere shell built in onSurfaceCreated, and slot 1 the textured earth
 * rebuilt in each onSurfaceChanged.
 */
protected static MeshObject[] planetLayers;
public OrbitState dragState;
public boolean dragging;
private boolean cameraFollow = true;
MeshObject[] orbitLayers = new MeshObject[maxPoints];
private TextureHelper textureHelper;
private static final TimeZone utc = TimeZone.getTimeZone("utc");
private FrameBuffer fbo = new FrameBuffer();
private int framebufferIndex, pickStage;
private Quad fullScreenQuad = new Quad();
Calendar calendar = Calendar.getInstance(utc);
float touchX;
float touchY;

public GaiaRenderer(Context c) {
    appContext = c;
    initialized = false;
}

/**
 * Steps forward through layer 0 and wraps to the start, so with 5 points index 4 goes to 0. It
 * expects layer 0 to hold at least one point.
 */
public static QuakePoint nextQuake() {
   if (++quakeIndex > (quakeData.layers[0].pointCount - 1)) {
       quakeIndex = 0;
   }
   return quakeData.layers[0].points.get(quakeIndex);
}

/**
 * Copies the shared preferences into the static settings, using key names from string resources,
 * so the constructor must already have set appContext. A null store changes nothing. The download
 * interval is stored as a string and parsed, so a non-numeric value throws NumberFormatException.
 */
public static void loadPreferences(SharedPreferences p) {

   if (p != null) {
       String autoCamKey = appContext.getString(R.string.chckBxAutoCam);
       String frameLimitKey = appContext.getString(R.string.checkboxPrefEnergy);
       String keyDownloadMinutes = appContext.getString(R.string.listPrefEqk);
       String key_speed = appContext.getString(R.string.key_speed);
       String key_vibrate = appContext.getString(R.string.checkboxPrefVib);
       String key_wifi_cloud = appContext.getString(R.string.checkboxPrefWifi_CLDM);
       String key_wifi_quakes = appContext.getString(R.string.checkboxPrefWifi_EQDT);
       GaiaRenderer.frameLimited = p.getBoolean(frameLimitKey, false);
       KsmGaiaWpService.downloadMinutes = Integer.parseInt(p.getString(keyDownloadMinutes, "30"));
       if (p.getBoolean(autoCamKey, true)) {
           autoCamMode = 1;
       } else {
           autoCamMode = 2;
       }
       vibrate = p.getBoolean(key_vibrate, false);
       wifiCloudsOnly = p.getBoolean(key_wifi_cloud, false);
       wifiQuakesOnly = p.getBoolean(key_wifi_quakes, false);
       speedSetting = p.getInt(key_speed, 50);
       // Buckets the 0 to 100 slider into a frame rate: 10 becomes 24, 60 becomes 45 and 100
       // becomes 60. Values above 100 are kept as read.
       if (speedSetting <= 25) {
           speedSetting = 24;
       } else if (speedSetting <= 50) {
           speedSetting = 30;
       } else if (speedSetting <= 75) {
           speedSetting = 45;
       } else if (speedSetting <= 100) {
           speedSetting = 60;
       }
       // The interval truncates: 24 gives 41 ms, 30 gives 33, 45 gives 22 and 60 gives 16.
       frameIntervalMs = 1000/speedSetting;//integer division
       prefsDirty = false;
   }
}

/**
 * Steps back through layer 0 and wraps to the last point, so from index 0 with 5 points it returns
 * index 4.
 */
public static QuakePoint previousQuake() {
   if (--quakeIndex < 0) {
       quakeIndex = (quakeData.layers[0].pointCount - 1);
   }
   return quakeData.layers[0].points.get(quakeIndex);
}

public static void reloadPreferences() {
   if (prefsLoaded) {
       loadPreferences(KsmGaiaWpService.prefs);
   }
}

/**
 * Sleeps away whatever this frame's drawing left of frameIntervalMs. It always returns true, and
 * the caller ignores the result.
 */
private boolean throttleFrame() {
   lateFrames = 0;
   frameElapsed = System.currentTimeMillis() - frameStart;
   // frameStart is taken when onDrawFrame begins, so the budget is what this frame's drawing
   // left of frameIntervalMs, e.g. 33 - 10 = 23 ms at 30 fps.
   sleepBudget = (int) (frameIntervalMs - frameElapsed);
   // A frame that used the whole interval or more leaves a zero or negative budget and is not
   // slowed. An interrupted sleep simply ends the wait early.
   if (sleepBudget > 0) {
       try {
           Thread.sleep(sleepBudget);
       } catch (InterruptedException ignored) {

       }
   }
   while (sleepBudget < 0 && lateFrames < 0) {
       sleepBudget += frameIntervalMs;
       lateFrames++;
   }
   return true;
}

/**
 * Draws one frame in a fixed order: offscreen bind, clear, camera motion, optional color pick,
 * sun, earth, atmosphere, quake points, glow, flare and offscreen composite, then throttling, the
 * refresh timer and FPS. It returns at once, drawing nothing, while
 * KsmGaiaWpService.licenseInProgress is false.
 */
@Override
public final void onDrawFrame(GL10 unused) {
   if (!KsmGaiaWpService.licenseInProgress) {
       return;
   }
   frameStart = System.currentTimeMillis();
   // Binding before the clear below sends the whole frame, including the pick readback, to the
   // offscreen texture.
   if (offscreenPass) {
       framebufferIndex = 0;
       pickStage = 1;
       GLES20.glEnable(GLES20.GL_DEPTH_TEST);
       fbo.bind();
       fbo.attachTexture();
   }

   GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
   // Uptime modulo one minute, 0 to 59999 ms; it feeds the spin step and the quake point animation
   // and wraps every 60 s.
   timeMillis = ((long) (SystemClock.uptimeMillis() % 60000f));

   // The spin step grows through each minute and drops back at the wrap: at timeMillis 30000
   // autoSpin is 180, so yaw moves by 0.18 this frame.
   float autoSpin = 0.006f * (int) timeMillis;
   if (spinning) {
       camera.yaw += autoSpin * 0.001f;
   }

   // During a drag the fling velocities are zeroed and auto spin is switched off. Within this
   // class only onSurfaceChanged turns spin back on.
   if (!dragging) {
       frameDrawn = false;
   } else {
       spinning = false;//disable auto spin
       dragState.velocityY = dragState.velocityX = 0.0f;
   }

   // Limits pitch to -30..30. The clamp runs before this frame's fling step below, so it bounds
   // the pitch carried over from the previous frame.
   if (cameraFollow) {
       if (camera.pitch > 30) {
           camera.pitch = 30;
       }
       if (camera.pitch < -30) {
           camera.pitch = -30;
       }
   }

   if (!dragging) {
       // Velocities are truncated to int, so values between -1 and 1 add nothing. velocityY drives
       // yaw and velocityX drives pitch, both scaled by turnSpeed (0.1 from onSurfaceCreated), e.g.
       // velocityY 5 turns yaw by -0.5.
       int deltaYaw = (int) (dragState.velocityY);
       int deltaPitch = (int) (dragState.velocityX);
       camera.setYaw(camera.yaw + (-deltaYaw * camera.turnSpeed));
       camera.setPitch(camera.pitch + (-deltaPitch * camera.turnSpeed));
   }

   // Built after all the yaw and pitch changes above, so picking and drawing use this frame's
   // camera.
   viewMatrix = camera.computeViewMatrix();

   if (dataReady) {
       // Color picking: layers flagged changed are drawn as lines into the current color buffer,
       // then the pixel under the touch is read back and mapped to a point by colorIndex.
       if (pickRequested) {
           for (int layer = 0; layer < QuakeModel.layerCount; ++layer) {
               if (quakeData.layers[layer].pointCount > 0) {
                   if (quakeData.layers[layer].changed) {
                       quakeData.layers[layer].drawLines(viewMatrix, projMatrix, camera.eye,
                               camera.distance);
                   }
               }
           }

           // read back the color under the touch point to find the picked quake
           short[] hitLayer = new short[]{-1};
           int hitIndex = -1;
           int pickX = (int) touchX;
           // glReadPixels counts rows from the bottom, so touch y is flipped using the surface
           // height.
           int pickY = (int) (camera.surfaceHeight - touchY);
           ByteBuffer pixel = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
           GLES20.glReadPixels(pickX, pickY, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
           // Masking with 0xFF turns a signed byte into 0..255, e.g. byte -1 becomes 255.
           float red = pixel.get(0) & 0xFF;
           float green = pixel.get(1) & 0xFF;
           float blue = pixel.get(2) & 0xFF;

           // Pure black counts as no hit, which matches the black clear color set in
           // onSurfaceChanged. Layers are tried in order, and the first that maps the color wins.
           if (red > 0 || green > 0 || blue > 0) {
               for (int layer = 0; layer < QuakeModel.layerCount; ++layer) {
                   if (quakeData.layers[layer].pointCount > 0) {
                       hitIndex = quakeData.layers[layer].colorIndex(red, green, blue);
                       if (hitIndex >= 0) {
                           hitLayer[0] = (short) layer;
                           break;
                       }
                   }
               }
           }

           // On a hit the flare moves to the quake and pickedPoint keeps its position. Only a
           // layer 0 hit moves the nextQuake/previousQuake cursor to it and opens its details.
           if (hitIndex >= 0) {
               hasPick = true;
               KsmGaiaWpService.vibrateAlert();
               flareSprite.setPosition(quakeData.layers[hitLayer[0]].points.get(hitIndex).position[0],
                       quakeData.layers[hitLayer[0]].points.get(hitIndex).position[1],
                       quakeData.layers[hitLayer[0]].points.get(hitIndex).position[2]);
               pickedPoint = new SettingsStore(quakeData.layers[hitLayer[0]].points.get(hitIndex).position[0],
                       quakeData.layers[hitLayer[0]].points.get(hitIndex).position[1],
                       quakeData.layers[hitLayer[0]].points.get(hitIndex).position[2]);

               switch (hitLayer[0]) {
                   case 0:
                       quakeIndex = hitIndex;
                       KsmGaiaWpService.getInstance().showDetails(hitIndex);
                       break;
                   default:
                       break;
               }

           } else {
               // A miss parks the flare at the origin, and hasPick false keeps it from being drawn
               // below.
               hasPick = false;
               flareSprite.setPosition(0.0f, 0.0f, 0.0f);
           }
           // Cleared so that one touch causes one readback.
           pickRequested = false;
       }

       // This clear erases the pick drawing, so it never shows in the visible frame.
       GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
   }

   // With depth testing off the sun neither tests nor writes depth, so the earth drawn next covers
   // it where they overlap.
   GLES20.glEnable(GLES20.GL_BLEND);
   GLES20.glDisable(GLES20.GL_DEPTH_TEST);
   // Transform the sun position with the model and view matrices
   Matrix.setIdentityM(renderBuffers.modelMatrix, 0);
   // sunPosition[3] stays 0 as RenderBuffers sets it, so the view product drops translation.
   // clipPos then holds the sun direction in eye space, which the earth, atmosphere and flare
   // draws receive.
   Matrix.multiplyMV(renderBuffers.viewPos, 0, renderBuffers.modelMatrix, 0, renderBuffers.sunPosition, 0);
   Matrix.multiplyMV(renderBuffers.clipPos, 0, viewMatrix, 0, renderBuffers.viewPos, 0);
   if (!sunHidden) {
       sunSprite.draw(this.viewMatrix, this.projMatrix, null);
   }
   GLES20.glEnable(GLES20.GL_DEPTH_TEST);
   GLES20.glDisable(GLES20.GL_BLEND);

   if (drawPlanet) {
       // rotateM works on the mesh's stored matrix, so the turn by cloudAngle degrees adds up
       // frame after frame.
       Matrix.rotateM(planetLayers[1].matrix, 0, cloudAngle, 0, 1, 0);
       planetLayers[1].drawMesh(viewMatrix, projMatrix, renderBuffers.clipPos, renderBuffers.vertexBuffer, blendMode, 0.0f);
   }

   if (drawAtmosphere) {
       GLES20.glEnable(GLES20.GL_BLEND);
       // Additive blending lets the atmosphere shell brighten the earth under it instead of hiding
       // it.
       GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
       Matrix.scaleM(planetLayers[0].matrix, 0, 1.015f, 1.015f, 1.01f);
       planetLayers[0].drawMesh(viewMatrix, projMatrix, renderBuffers.clipPos, renderBuffers.vertexBuffer,
               blendMode, haloOffset);
       GLES20.glDisable(GLES20.GL_BLEND);
   }

   if (dataReady) {
       // While layer 0 is not flagged changed, each frame tries to fill it: from the service's
       // first feed page when that page has items, saving the result, and otherwise from
       // quakeData.load.
       if (quakeData.layers[0].changed) {
           if (quakeData.layers[0].points.size() > 0) {
               quakeData.layers[0].drawPoints(viewMatrix, projMatrix, camera.eye, camera.distance, timeMillis);
           }
       } else {
           if (KsmGaiaWpService.feedPages[0] == null){
               quakeData.load();
           } else {
               if (KsmGaiaWpService.feedPages[0].itemCount() > 0){
                   quakeData.applyBatch(KsmGaiaWpService.feedPages[0]);
                   quakeData.save();
               } else{
                   quakeData.load();
               }
           }
       }
   }
   if (ringEnabled) {
       ringRenderer.drawGlow(this.viewMatrix, this.projMatrix, renderBuffers.sunPosition);
   }

   if (pickedPoint != null && hasPick) {
       float xd = camera.eye[0] - pickedPoint.x;
       float yd = camera.eye[1] - pickedPoint.y;
       float zd = camera.eye[2] - pickedPoint.z;
       // The depth offset is the camera distance less 0.6 less the eye-to-quake distance: at
       // distance 23 with the quake 20 away it is 2.4.
       flareSprite.depthOffset = camera.distance - 0.6f - (float) Math.sqrt((xd * xd) + (yd * yd) + (zd * zd));
       flareSprite.draw(this.viewMatrix, this.projMatrix, renderBuffers.clipPos);
   }

   if (offscreenPass) {

       // Returns to the default framebuffer and draws the offscreen texture over the full surface.
       GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

       // The viewport is reset to the full surface because the offscreen texture may be half or a
       // quarter of its size.
       GLES20.glViewport(0, 0, camera.surfaceWidth, camera.surfaceHeight);
       fullScreenQuad.draw(fbo.getTexture(framebufferIndex));
       fullScreenQuad.resetVertices();
   }

   // if enabled, limit frame rate
   if (frameLimited) {
       // Called after all drawing, so the measured time covers the whole frame.
       throttleFrame();
   }
   // refreshAt counts frames, not seconds: with refreshMinutes 20 it is 1200, so at 30 fps a
   // what=1 message goes to the service handler every 40 s.
   int refreshAt = (refreshMinutes * 60);
   refreshCounter++;
   if (refreshCounter % refreshAt == 0) {
       refreshMessage = new Message();
       refreshMessage.what = 1;
       KsmGaiaWpService.handler.sendMessage(refreshMessage);
       refreshCounter = 0;
   }

   // re-compute FPS once every 120 frames
   if (fpsEnabled) {
       frameCount++;
       if (frameCount % 120 == 0) {
           long now = System.nanoTime();
           // Nanoseconds over the last 120 frames become milliseconds per frame: 4 s gives 33.3 ms
           // and fps 30.
           double dt = ((now - lastFpsTime) / 1e9) * 1000.0 / frameCount;
           frameTimeMs = dt;
           fps = (int) (1000.0 / dt);
           avgFrameTime = (float) dt;
           frameCount = 0;
           lastFpsTime = now;
       }
   }
}

/**
 * Sets the camera limits, viewport and projection, restores any camera and pick the service saved,
 * reapplies preferences, sizes the offscreen target and reloads the textures and earth mesh.
 * onSurfaceCreated must run first, because it sets initialized and allocates planetLayers.
 */
@Override
public final void onSurfaceChanged(GL10 unused, int width, int height) {
   if (initialized) {
       camera.near = 2.0f;
       camera.far = 1500.0f;

       // Without licenseInProgress the method ends here, so the viewport, projection, textures and
       // earth mesh are not set up.
       if (!KsmGaiaWpService.licenseInProgress) {
           return;
       }
       // speed is tan(fov / 2) * near * 1.2: with 45 degrees and near 2 that is 0.414 * 2 * 1.2,
       // about 0.99.
       float ratio = (float) Math.tan(camera.fieldOfView * 0.017453292f * 0.5f);
       camera.speed = ratio * camera.near * 1.2f;

       camera.surfaceHeight = height;
       camera.surfaceWidth = width;
       // Aspect uses float division, while the half sizes truncate, so a 1081-pixel width gives
       // 540.
       camera.aspect = camera.surfaceWidth / (float) camera.surfaceHeight;
       camera.halfWidth = width / 2;
       camera.halfHeight = height / 2;
       camera.viewport = new int[]{0, 0, width, height};

       GLES20.glViewport(camera.viewport[0], camera.viewport[1], camera.viewport[2], camera.viewport[3]);

       // perspective projection
       float fy = (float) Math.tan(0.5 * (Math.PI - camera.fieldOfView * 0.017453292f));
       float fx = fy / camera.aspect;

       float d = camera.far;
       // With near 2 and far 1500, c is about -1.0013 and e about -2.0027.
       float c = camera.far / (camera.near - d);
       float e = camera.near * camera.far / (camera.near - d);

       projMatrix[0] = fx;
       projMatrix[1] = 0;
       projMatrix[2] = 0;
       projMatrix[3] = 0;

       projMatrix[4] = 0;
       projMatrix[5] = fy;
       projMatrix[6] = 0;
       projMatrix[7] = 0;

       projMatrix[8] = 0;
       projMatrix[9] = 0;
       projMatrix[10] = c;
       // In this column-major layout index 11 copies -z into w, which gives the perspective
       // divide.
       projMatrix[11] = -1;

       projMatrix[12] = 0;
       projMatrix[13] = 0;
       projMatrix[14] = e;
       projMatrix[15] = 0;
       prefsDirty = false;
       // When the service holds a saved camera or pick, it replaces the fresh one from
       // onSurfaceCreated, so the view survives a surface rebuild.
       if (KsmGaiaWpService.savedCamera != null) {
           camera = KsmGaiaWpService.savedCamera;
       }
       if (KsmGaiaWpService.savedPick != null) {
           pickedPoint = KsmGaiaWpService.savedPick;
           flareSprite.setPosition(pickedPoint.x, pickedPoint.y, pickedPoint.z);
       }
   }

   reloadPreferences();
   // The auto camera setting (mode 1) turns the globe by itself.
   spinning = autoCamMode == 1;

   GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

   // The offscreen size follows resolutionStep: a 1080x1920 surface becomes 540x960 at step 1 and
   // 270x480 at step 2.
   int offscreenWidth = width;
   int offscreenHeight = height;
   switch (resolutionStep) {
       case 1:
           offscreenWidth = width / 2;
           offscreenHeight = height / 2;
           break;
       case 2:
           offscreenWidth = width / 4;
           offscreenHeight = height / 4;
           break;
       default:
           break;
   }

   if (offscreenPass) {
       fbo.allocate(offscreenWidth, offscreenHeight, true);
       fullScreenQuad.resize(offscreenWidth, offscreenHeight);
   }

   // onSurfaceChanged can run many times on one context, so the three earlier textures are freed
   // before new ones are loaded.
   if (textureIds != null) {
       GLES20.glDeleteTextures(3, textureIds, 0);
   }
   textureIds = new int[3];
   textureIds[0] = TextureHelper.loadTexture(appContext, R.drawable.ks_earth_map_huge2, null);
   textureIds[1] = TextureHelper.loadTexture(appContext, R.drawable.earthnight3b, null);
   // Without a bitmap from CloudTextureLoader, TextureLoader makes a fallback that is kept in
   // cloudBitmap, so later surfaces reuse it.
   if (cloudBitmap != null) {
       textureIds[2] = TextureHelper.loadTexture(appContext, -1, cloudBitmap);
   } else {
       cloudBitmap = new TextureLoader("ksmsk").bitmap;
       textureIds[2] = TextureHelper.loadTexture(appContext, -1, cloudBitmap);
   }

   String[] earthShaderSources = new String[]{"shd_earth_flight_vs", "shd_earth_flight_fs"};

   // With shaders off, the mesh gets null shader sources.
   if (!useShaders) {
       earthShaderSources = null;
   }

   // The earth is rebuilt on each call so it picks up the new texture ids.
   planetLayers[1] = new MeshObject("GaiaMD", appContext, R.raw.planeta_shi, new float[]{0, 0, 0}, earthShaderSources, textureIds, 1);
}

/**
 * Runs on each new GL context: it waits for the service data, then builds the camera, the sun
 * position and sprite, the flare, the atmosphere mesh and the quake model, and sets the fixed GL
 * state.
 */
@Override
public final void onSurfaceCreated(GL10 unused, EGLConfig config) {
   // wait until the service has its data ready
   while (!KsmGaiaWpService.ready || !KsmGaiaWpService.refreshDone){
   }
   if (offscreenPass) {
       fullScreenQuad.init();
   }
   // A new surface has a new GL context, which holds none of the earlier texture ids.
   textureIds = null;
   textureHelper = new TextureHelper();
   dragState = new OrbitState(textureHelper);
   refreshMessage = new Message();

   renderBuffers = new RenderBuffers(this);
   renderBuffers.clipPos[0] = renderBuffers.sunPosition[0];
   renderBuffers.clipPos[1] = renderBuffers.sunPosition[1];
   renderBuffers.clipPos[2] = renderBuffers.sunPosition[2];
   renderBuffers.vertexBuffer = ByteBuffer.allocateDirect(renderBuffers.sunPosition.length * 4)
           .order(ByteOrder.nativeOrder())
           .asFloatBuffer();
   renderBuffers.vertexBuffer.put(renderBuffers.sunPosition).position(0);

   camera = new Camera();
   camera.center[0] = 0;
   camera.center[1] = 0;
   camera.center[2] = 0;
   camera.turnSpeed = 0.1f;
   camera.offsetX = 0.2f;
   // compactView places the camera at distance 11 instead of 23.
   if (compactView) {
       camera.distance = 11.0f;
   } else {
       camera.distance = 23.0f;
   }
   camera.yaw = 0.0f;
   camera.pitch = 0.00f;
   camera.fieldOfView = 45f;

   quakeData = new QuakeModel(appContext, quakeWindow);
   // This fresh RenderBuffers is the one the frame code uses; the sun position is written into it
   // below.
   renderBuffers = new RenderBuffers(this);


   calendar.setTimeInMillis(System.currentTimeMillis());

   // sun angle from the current UTC hour
   float hour = calendar.get(Calendar.HOUR_OF_DAY) + 8;

   // The angle is (-(hour + 8) - 12) * degreesPerHour + 28 degrees. At 00 UTC that is -272
   // degrees, which puts the sun near (10.5, 299.8) at distance 300, and each later hour subtracts
   // another 15 degrees.
   hour *= -1;
   hour -= 12;
   hour *= degreesPerHour;
   hour += 28.0f;
   float angleRads = hour * 0.017453292f;
   float sunX = sunDistance * (float) Math.cos(angleRads);
   float sunY = sunDistance * (float) Math.sin(angleRads);

   renderBuffers.sunPosition[0] = sunX;
   renderBuffers.sunPosition[1] = sunY;
   renderBuffers.sunPosition[2] = 1.0f;
   renderBuffers.vertexBuffer = ByteBuffer.allocateDirect(renderBuffers.sunPosition.length * 4)
           .order(ByteOrder.nativeOrder())
           .asFloatBuffer();
   renderBuffers.vertexBuffer.put(renderBuffers.sunPosition).position(0);
   sunSprite = new Sprite(8, appContext, R.drawable.sol, new float[]{renderBuffers.sunPosition[0], renderBuffers.sunPosition[1], renderBuffers.sunPosition[2], 0, 0, 0, 1.0f}, 2);
   planetLayers = new MeshObject[2];
   flareSprite = new Sprite(6, appContext, R.drawable.flare0, null,5);
   String atmosphereShader[] = useShaders ? new String[]{"shd_atmosfera_vs2", "shd_atmosfera_fs2"} : null;
   planetLayers[0] = new MeshObject("Atmosfera", appContext, R.raw.planeta_m, new float[]{0, 0, 0}, atmosphereShader, null, 0);
   refreshMessage.what = 0;
   KsmGaiaWpService.handler.sendMessage(refreshMessage);
   GLES20.glEnable(GLES20.GL_DEPTH_TEST);
   GLES20.glLineWidth(2.0f);
   GLES20.glEnable(GLES20.GL_CULL_FACE);
   GLES20.glCullFace(GLES20.GL_BACK);
   GLES20.glDepthFunc(GLES20.GL_LEQUAL);
   GLES20.glEnable(GLES20.GL_TEXTURE_2D);
   GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
   GLES20.glEnable(GLES20.GL_BLEND);
   GLES20.glEnable(GLES20.GL_DITHER);
   GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST);
   // Set last, so onSurfaceChanged only configures the camera once it exists.
   initialized = true;
}
}
