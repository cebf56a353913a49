/*
 * Builds a GL ES 2.0 program from vertex and fragment sources read from raw resources or
 * external-storage files, or through the native kgc helper. Both reading constructors gather the
 * text and hand it to linkProgram, which compiles each stage with compileShader, binds attribute
 * names, links and stores the handle that getProgram returns. A handle of 0 means no usable
 * program. The reading constructors make GLES20 calls, so they need a current GL context on the
 * calling thread.
 */
package ksm.plylab.shader;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ShaderProgram {
	private String vertexSource;
	private String fragmentSource;
	private int vertexShader;
	private int fragmentShader;
	
	private String[] attribNames;
	private int program;	
	
	private boolean hasError;
	private int errorCode;
	
	public ShaderProgram() {}
	
	public ShaderProgram(int vertexShader, int fragmentShader, Context context, String[] attribNames) {
		StringBuffer vertexBuffer   = new StringBuffer();
		StringBuffer fragmentBuffer = new StringBuffer();
		
		this.attribNames = attribNames;
		
		// A read failure is printed, and whatever source was gathered so far is still compiled.
		try{
			InputStream vertex_is  = context.getResources().openRawResource(vertexShader);
			BufferedReader vertex_in   = new BufferedReader(new InputStreamReader(vertex_is));
			String line = vertex_in.readLine();
			while(line != null){
				vertexBuffer.append(line+"\n");
				line = vertex_in.readLine();
			}
			vertex_in.close();
			int s = vertexBuffer.length();
			// Each line was given a newline, so this drops the last one: lines a and b become a,
			// newline, b; an empty resource makes this throw, which is caught.
			vertexBuffer.deleteCharAt(s-1);
			
			InputStream frag_is  = context.getResources().openRawResource(fragmentShader);
			BufferedReader frag_in   = new BufferedReader(new InputStreamReader(frag_is));
			line = frag_in.readLine();
			while(line != null){
				fragmentBuffer.append(line+"\n");
				line = frag_in.readLine();
			}
			frag_in.close();
			s = fragmentBuffer.length();
			fragmentBuffer.deleteCharAt(s-1);
		}catch(Exception e){
			e.printStackTrace();
		}

		linkProgram(vertexBuffer.toString(), fragmentBuffer.toString());
	}
	
	public ShaderProgram(String vertexShader, String fragmentShader, String[] attribNames) {
		StringBuffer vertexBuffer   = new StringBuffer();
		StringBuffer fragmentBuffer = new StringBuffer();
		
		this.attribNames = attribNames;
		
		try{
			// A missing file makes openShaderReader return null, so readLine throws; that is
			// printed and the sources gathered so far, possibly empty, still go to linkProgram.
			BufferedReader vertex_in   = openShaderReader(vertexShader);
			String line = vertex_in.readLine();
			while(line != null){
				vertexBuffer.append(line+"\n");
				line = vertex_in.readLine();
			}
			vertex_in.close();
			int s = vertexBuffer.length();
			vertexBuffer.deleteCharAt(s-1);
			
			BufferedReader frag_in   = openShaderReader(fragmentShader);
			line = frag_in.readLine();
			while(line != null){
				fragmentBuffer.append(line+"\n");
				line = frag_in.readLine();
			}
			frag_in.close();
			s = fragmentBuffer.length();
			fragmentBuffer.deleteCharAt(s-1);
		}catch(Exception e){
			e.printStackTrace();
		}

		linkProgram(vertexBuffer.toString(), fragmentBuffer.toString());
	}
	
	public ShaderProgram(int vShaderID, String[] attribNames) {
		this.attribNames = attribNames;
		// The native call returns a program handle; 0 leaves program at 0 and the error fields
		// unchanged.
		int retVal = kgc.makeShader(vShaderID, fragmentShader);
		if (retVal != 0) {
			program  = retVal;
			hasError  = false;
			errorCode = GLES20.GL_NO_ERROR;
		}
	}
	
	public final int getProgram() { return program; }

	private int linkProgram(String vShader, String fShader) {
		int retVal = 0;
		
		vertexSource   = vShader;
		fragmentSource = fShader;
		
		vertexShader   = compileShader(GLES20.GL_VERTEX_SHADER,   vertexSource);
		// The fragment stage compiles only after the vertex stage succeeded; if either fails,
		// program is not assigned and keeps its prior value, 0 from the constructors.
		if (vertexShader != 0) {
			fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
			if (fragmentShader != 0) {
				int programHandle = GLES20.glCreateProgram();
				if (programHandle != 0) {
					GLES20.glAttachShader(programHandle, vertexShader);
					GLES20.glAttachShader(programHandle, fragmentShader);
					
					// Attributes are bound in array order before linking, since bindings only take
					// effect at link time: the first name gets location 0, the second 1.
					if (attribNames != null) {
						final int size = attribNames.length;
						for (int i = 0; i < size; i++) {
							GLES20.glBindAttribLocation(programHandle, i, attribNames[i]);
						}						
					}
					
					GLES20.glLinkProgram(programHandle);
					
					final int[] linkStatus = new int[1];
					GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
					// 1 is GL_TRUE; a failed link deletes the program and stores handle 0.
					if (linkStatus[0] != 1) {
						GLES20.glDeleteProgram(programHandle);
						programHandle = 0;
					}
				}
				program = programHandle;
			}
		}
		
		// Returns 1 on success and 0 otherwise; hasError and errorCode are only written on
		// success.
		if (program != 0) {
			hasError  = false;
			errorCode = GLES20.GL_NO_ERROR;
			retVal    = 1;
		}
		
		return retVal;
	}
	
	/**
	 * Returns the compiled shader id, or 0 when creation or compilation fails, deleting the failed
	 * shader.
	 */
	private static int compileShader(final int aShader, final String aShaderSrc) {
		int retVal   = 0;
		int shaderId = GLES20.glCreateShader(aShader);
		
		if (shaderId != 0) {
			GLES20.glShaderSource(shaderId, aShaderSrc);
			GLES20.glCompileShader(shaderId);
			
			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
			
			if (compileStatus[0] == 0) {
				GLES20.glGetShaderInfoLog(shaderId);
				GLES20.glDeleteShader(shaderId);
				shaderId = 0;
			}else{
				retVal = shaderId;
			}
		}
		return retVal;
	}
	
	/**
	 * Looks for name.c in the _ksm_rsc folder on external storage; any failure to open is
	 * swallowed and null is returned.
	 */
	private static BufferedReader openShaderReader(String name){
        BufferedReader in   = null;
        try{
            File shader_src = new File(Environment.getExternalStorageDirectory().toString()+"/_ksm_rsc/"+name+".c");
            in   = new BufferedReader(new FileReader(shader_src));
        }catch(Exception e){
        }finally{
        }
        
        return in;
    }
}
