/*
 * Loads indexed triangle geometry from a raw resource, builds one shader program for it and draws
 * it with OpenGL ES 2.0. The constructor reads the Geometry and takes its vertex, normal and
 * texture-coordinate buffers. It builds the ShaderProgram from either shaderNames or shaderId,
 * then caches uniform and attribute locations along with any texture ids passed in. drawMesh
 * combines view and projection with the inherited model matrix, uploads the matrices, light,
 * alpha, mood and pick mode, binds textures and calls glDrawElements, then resets the model
 * matrix. Both need a current GL context on the calling thread.
 */
package ksm.plylab.gaia.wallpaper;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

import ksm.plylab.shader.ShaderProgram;
import ksm.plylab.Util.SettingsStore;
import ksm.plylab.scene.Geometry;
import ksm.plylab.scene.Material;

public final class MeshObject extends Material {
	public Geometry model;
   private int textureId2;
   private FloatBuffer vertexData;
   private final int positionSize;
   private FloatBuffer normalData;
   private final int colorSize;
   private final int normalSize;
   private final float[] color2;
   final float[] extraA;
   final float[] extraB;
   final float[] extraC;
   private FloatBuffer bufferA;
   private FloatBuffer bufferB;
   private FloatBuffer bufferC;

private FloatBuffer texCoordData;
private int alphaUniform;
public ShaderProgram shader2;
private int timeUniform;
private int moodUniform;
private int modelUniform;
public float time;
private int colorPickUniform;
private int modePickUniform;
private float[] tint;
private int positionAttrib;
private int normalAttrib;
private int fogColorUniform;
private int texCoordAttrib;
private int lightPosUniform;
private int sceneLightUniform;
/**
 * Sent as u_alfa on every draw; it starts at 0 and this class does not change it.
 */
float alpha;
private int textureCount;
private int[] textureUniforms;
private int[] textureIds;
private int mvpUniform;
private int mvUniform;
private int normalUniform;
private int[] programIds;

   
   /**
    * Loads the mesh from a raw resource and builds its shader program.
    */
   public MeshObject(String name, Context context, int resource, float[] initialPosition,
         String[] shaderNames, int[] texture, int shaderId) {
      // Position starts at the origin and is filled from initialPosition only once the mesh has
      // loaded.
      super( name, new SettingsStore( 0.0f, 0.0f, 0.0f), context, shaderId);
      this.bufferA = null;
      this.bufferB = null;
      this.bufferC = null;
      this.positionSize = 3; // constant
      this.colorSize = 4; // constant
      this.normalSize = 3; // constant
      this.color2 = new float[4];
      this.extraA = null;
      this.extraB = null;
      this.extraC = null;
      this.vertexData = null;
      this.normalData = null;
      this.texCoordData = null;
      this.textureCount = 0;
      this.alpha = 0.0f;
      // A read failure is only printed. model then stays null and all setup below is skipped,
      // leaving programIds null, so drawMesh needs a mesh that loaded successfully.
      // open stream; it is closed when the read ends, successful or not
      try (InputStream stream = context.getResources().openRawResource(resource)) {
         // Geometry.read parses the mesh from the binary stream wrapped here.
         DataInputStream in = new DataInputStream( stream);
         // loading mesh object
         this.model = new Geometry( name);
         this.model.read(in);
      } catch (IOException e) {
         e.printStackTrace();
      }
      if (this.model != null) {
         // initialPosition must hold at least three values.
         this.position.x = initialPosition[0];
         this.position.y = initialPosition[1];
         this.position.z = initialPosition[2];
         this.time = 0.0f;
         // Buffers are taken from the geometry after uploadBuffers. drawMesh skips texturing when
         // texCoordData is null.
         this.model.uploadBuffers();
         this.vertexData = this.model.getVertices();
         this.normalData = this.model.getNormals();
         this.texCoordData = this.model.getTexCoords();
         // The index buffer is drawn as GL_TRIANGLES, so every three of the elementCount indices
         // form one triangle.
         this.model.primitiveType = GLES20.GL_TRIANGLES;

         // drawMesh places the mesh with the inherited matrix alone; the geometry's own position,
         // rotation and scale are dropped here.
         this.model.position = null;
         this.model.rotation = null;
         this.model.scale = null;
         // tint starts as white (1, 1, 1) and the first three color2 entries as black.
         this.tint = new float[3];
         this.tint[0] = 1.0f;
         this.tint[1] = 1.0f;
         this.tint[2] = 1.0f;
         this.color2[0] = 0.0f;
         this.color2[1] = 0.0f;
         this.color2[2] = 0.0f;
         // The test compares references, so it matches only when name is the same String instance
         // as this literal. initTexture then creates a cube-map texture.
         if (name == "ocnsrfmax2") {
         	this.initTexture();
         }
         if (name == "testobj") {
         	this.initTexture();
         }
         
         // There is a single program slot, and the loop below runs once with i = 0, which also
         // meets the i == 0 texture test.
         this.programIds = new int[1];
         for (int i = 0; i <= 0; i++) {
            // With shaderNames set, its first two entries name the shaders. Without them, a
            // non-negative shaderId is passed to ShaderProgram directly. All branches pass the
            // same nine names.
            if (shaderNames == null) {
            	if (shaderId >= 0) {
                  String[] tmp = new String[9];
                  tmp[0] = "a_Position";
                  tmp[1] = "a_Color";
                  tmp[2] = "a_Normal";
                  tmp[3] = "u_texId";
                  tmp[4] = "u_texId2";
                  tmp[5] = "a_texCoords";
                  tmp[6] = "u_time";
                  tmp[7] = "u_LightPos";
                  tmp[8] = "u_alfa";

                  this.shader2 = new ShaderProgram( shaderId, tmp);
               } else {
                  this.loadBufferIds();
                  String[] tmp = new String[9];
                  tmp[0] = "a_Position";
                  tmp[1] = "a_Color";
                  tmp[2] = "a_Normal";
                  tmp[3] = "u_texId";
                  tmp[4] = "u_texId2";
                  tmp[5] = "a_texCoords";
                  tmp[6] = "u_time";
                  tmp[7] = "u_LightPos";
                  tmp[8] = "u_alfa";
                  this.shader2 = new ShaderProgram( ((int[]) null)[0],
                        ((int[]) null)[1], context, tmp);
               }
            } else {
               // setShaderNames receives the whole array, and the program is built from its first
               // two entries, so shaderNames needs at least two.
               this.setShaderNames( shaderNames);
               String[] tmp = new String[9];
               tmp[0] = "a_Position";
               tmp[1] = "a_Color";
               tmp[2] = "a_Normal";
               tmp[3] = "u_texId";
               tmp[4] = "u_texId2";
               tmp[5] = "a_texCoords";
               tmp[6] = "u_time";
               tmp[7] = "u_LightPos";
               tmp[8] = "u_alfa";
               this.shader2 = new ShaderProgram( shaderNames[0],
                     shaderNames[1],
                       tmp);
            }
            // Locations are looked up by name after the program is made current. A uniform the
            // shaders lack gives -1, and GL ignores uploads to -1.
            this.programIds[i] = shader2.getProgram();
            GLES20.glUseProgram(this.programIds[i]);
            this.mvpUniform = GLES20.glGetUniformLocation(
                  this.programIds[i], "u_MVPMatrix");
            this.mvUniform = GLES20.glGetUniformLocation(
                  this.programIds[i], "u_MVMatrix");
            this.modelUniform = GLES20.glGetUniformLocation(
                    this.programIds[i], "u_Mmtx");
            this.normalUniform = GLES20.glGetUniformLocation(
                  this.programIds[i], "u_NormalMatrix");
            this.lightPosUniform = GLES20.glGetUniformLocation(
                  this.programIds[i], "u_LightPos");
            this.positionAttrib = GLES20.glGetAttribLocation(
                  this.programIds[i], "a_Position");
            this.normalAttrib = GLES20.glGetAttribLocation(
                  this.programIds[i], "a_Normal");
            this.colorPickUniform = GLES20.glGetUniformLocation(
                  this.programIds[i], "u_ColorPick");
            this.fogColorUniform = GLES20.glGetUniformLocation(
                  this.programIds[i], "uFogColor");
            this.texCoordAttrib = GLES20.glGetAttribLocation(
                  this.programIds[i], "a_texCoords");
            this.modePickUniform = GLES20.glGetUniformLocation(
                  this.programIds[i], "u_modePick");
            this.sceneLightUniform = GLES20.glGetUniformLocation(
                  this.programIds[i], "uScnLgt");
            this.alphaUniform = GLES20.glGetUniformLocation(
                  this.programIds[i], "u_alfa");
            this.timeUniform = GLES20.glGetUniformLocation(
                  this.programIds[i], "u_time");
            this.moodUniform = GLES20.glGetUniformLocation(
                  this.programIds[i], "uMood");
            // textureIds keeps the caller's array itself. Sampler names are numbered from 0, so a
            // two-entry array looks up u_texId0 and u_texId1.
            if (i == 0 && texture != null) {
               this.textureCount = texture.length;
               this.textureUniforms = new int[this.textureCount];
               this.textureIds = texture;
               for (int j = 0; j < this.textureCount; j++) {
                  this.textureUniforms[j] = GLES20.glGetUniformLocation(
                      this.programIds[i],
                        "u_texId" + j);
               }
            }
         }
      }
   }

   /**
    * Generates one cube-map texture with nearest filtering and edge clamping and keeps its id in
    * textureId2; no image data is loaded here.
    */
   private void initTexture() {
   	int[] texids = new int[1];
   	GLES20.glGenTextures(1, texids, 0);
   	GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, texids[0]);
   	GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_CUBE_MAP);
   	GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
   	GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
   	GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
   	GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
   	textureId2 = texids[0]; 
   }
   	/**
    * Draws the mesh with the given view and projection matrices.
    * 
    * @param view
    * @param projection
    * @param light light position, or null to take it from buffer
    * @param buffer
    * @param pick
    * @param mood
    */
   public final void drawMesh( float[] view, float[] projection, float[] light,
         FloatBuffer buffer, int pick, float mood) {
   	
   	// Every location is fetched again on each call, overwriting the values the constructor cached.
   	GLES20.glUseProgram( this.programIds[0]);
   	this.mvpUniform = GLES20.glGetUniformLocation(
             this.programIds[0], "u_MVPMatrix");
   	this.mvUniform = GLES20.glGetUniformLocation(
             this.programIds[0], "u_MVMatrix");
   	this.normalUniform = GLES20.glGetUniformLocation(
             this.programIds[0], "u_NormalMatrix");
   	this.lightPosUniform = GLES20.glGetUniformLocation(
             this.programIds[0], "u_LightPos");
   	this.positionAttrib = GLES20.glGetAttribLocation(
             this.programIds[0], "a_Position");
   	this.normalAttrib = GLES20.glGetAttribLocation(
             this.programIds[0], "a_Normal");
   	this.colorPickUniform = GLES20.glGetUniformLocation(
             this.programIds[0], "u_ColorPick");
   	this.fogColorUniform = GLES20.glGetUniformLocation(
             this.programIds[0], "uFogColor");
   	this.texCoordAttrib = GLES20.glGetAttribLocation(
           this.programIds[0], "a_texCoords");
   	this.modePickUniform = GLES20.glGetUniformLocation(
             this.programIds[0], "u_modePick");
   	this.sceneLightUniform = GLES20.glGetUniformLocation(
             this.programIds[0], "uScnLgt");
   	this.alphaUniform = GLES20.glGetUniformLocation(
             this.programIds[0], "u_alfa");
   	this.timeUniform = GLES20.glGetUniformLocation(
             this.programIds[0], "u_time");
   	this.moodUniform = GLES20.glGetUniformLocation(
             this.programIds[0], "uMood");
   		
   	// matrices
      Matrix.multiplyMM( this.projMatrix, 0, view, 0, this.matrix, 0);
      // projMatrix now holds view × model; this step puts projection in front, leaving the full
      // model-view-projection product in tempMatrix.
      Matrix.multiplyMM( this.tempMatrix, 0, projection, 0, this.projMatrix, 0);
      
      // shape
      this.vertexData.position(0);
      // The rewind above matters because glVertexAttribPointer reads a client Buffer from its
      // current position. Stride 0 means tightly packed x, y, z triples.
      GLES20.glVertexAttribPointer( this.positionAttrib, 3, GLES20.GL_FLOAT, false, 0, this.vertexData);
      GLES20.glEnableVertexAttribArray( this.positionAttrib);
      
      this.normalData.position(0); // Normal
      GLES20.glVertexAttribPointer( this.normalAttrib, 3, GLES20.GL_FLOAT, false, 0, this.normalData);
      GLES20.glEnableVertexAttribArray( this.normalAttrib);
      
      // params
      GLES20.glUniform1f( this.alphaUniform, this.alpha);
      // u_time is sent as 0 on every draw, whatever the time field holds.
      GLES20.glUniform1f( this.timeUniform, 0.0f);
      GLES20.glUniform1f( this.moodUniform, mood);
      // pick goes unchanged into the integer u_modePick, and uScnLgt is fixed at 1.
      GLES20.glUniform1i( this.modePickUniform, pick);
      GLES20.glUniform1f( this.sceneLightUniform, 1);
      
      // Control
      GLES20.glUniformMatrix4fv( this.modelUniform, 1, false, this.matrix, 0);
      // The model matrix went to u_Mmtx just above. Here u_MVMatrix gets view × model and
      // u_MVPMatrix the full product.
      GLES20.glUniformMatrix4fv( this.mvUniform, 1, false, this.projMatrix, 0);
      GLES20.glUniformMatrix4fv( this.mvpUniform, 1,false, this.tempMatrix, 0);
      // u_NormalMatrix receives the transposed inverse of the model-view matrix, built in
      // viewMatrix.
      Matrix.invertM( viewMatrix, 0, projMatrix, 0);
      Matrix.transposeM( viewMatrix, 0, viewMatrix, 0);
      GLES20.glUniformMatrix4fv( this.normalUniform, 1, false, viewMatrix, 0);
      
      // With light null, the three floats for u_LightPos are read from buffer at its current
      // position, so buffer must then be non-null with at least three values remaining.
      if (light == null) {
         GLES20.glUniform3fv( this.lightPosUniform, 1, buffer);
      } else {
         GLES20.glUniform3f( this.lightPosUniform, light[0], light[1], light[2]);
      }
      
      // texture
      if (this.texCoordData != null && this.textureCount > 0) {
      	// Textures are bound only when the mesh has texture coordinates and the constructor
      	// received a non-empty texture array. Unit i holds textureIds[i] as a 2D texture and
      	// sampler u_texId<i> is set to i, so two textures use units 0 and 1.
      	this.texCoordData.position(0);
      	GLES20.glVertexAttribPointer( this.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, this.texCoordData);
      	GLES20.glEnableVertexAttribArray( this.texCoordAttrib);
      	for (int index = 0; index < this.textureCount; index++) {
      		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
      		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[index]);
      		GLES20.glUniform1i( this.textureUniforms[index], index);
      	}
      }
      
      // draw
      GLES20.glDrawElements( this.model.primitiveType, this.model.elementCount,
            GLES20.GL_UNSIGNED_SHORT, this.model.indexBuffer);
      // elementCount unsigned-short indices were drawn from the geometry's index buffer. Resetting
      // to identity means a transform written into matrix applies to one drawMesh call only.
      Matrix.setIdentityM(this.matrix, 0);
   }
}
