/*
 * Renders one video slot as a full-screen quad, sampling three plane textures (tex_y, tex_u,
 * tex_v) through a shader pair loaded from raw resources. onSurfaceCreated builds the program and
 * the texture units once per GL context. Each onDrawFrame clears to black. Only when the slot is
 * in use and showBack is off does it bind the textures, let the native library fill them for this
 * index, and draw. Other code toggles isUsed and showBack through setOpen and SetIsOpen.
 */
package com.lanrator.android.ActiveMeeting7;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Scanner;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
	/**
	 * Quad corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
	 */
	private static final FloatBuffer VERTICES = floats(-1, -1, 1, -1, -1, 1, 1, 1);
	/**
	 * Texture v is flipped against position y, so image row 0 lands at the top of the view.
	 */
	private static final FloatBuffer TEXCOORDS = floats(0, 1, 1, 1, 0, 0, 1, 0);
	private static final String[] TEX_NAMES = { "tex_y", "tex_u", "tex_v" };
	public boolean isUsed = false;	// a video is cast to this view
	private boolean showBack = true;	// no frame since the view was opened
	private final Activity act;
	private final int index;
	private final int[] textures = new int[3];
	private int program, aPosition, aTexCoord;

	public GLRenderer(Activity act, int index, boolean b) {
		this.act = act;
		this.index = index;
	}

	public void SetIsOpen(boolean b) {
		showBack = b;
	}

	/**
	 * Both opening and closing reset showBack, so the slot stays black until SetIsOpen(false)
	 * allows frames to be drawn.
	 */
	public void setOpen(boolean b) {
		isUsed = b;
		showBack = true;
	}

	public boolean isOpen() {
		return isUsed;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, R.raw.v_simple));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, R.raw.f_convert));
		GLES20.glLinkProgram(program);
		// The program must be in use before glUniform1i below can set its sampler uniforms.
		GLES20.glUseProgram(program);
		aPosition = GLES20.glGetAttribLocation(program, "aPosition");
		aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
		// Texture i is bound to unit i, and the matching sampler name is pointed at unit i.
		GLES20.glGenTextures(3, textures, 0);
		for (int i = 0; i < 3; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// Clamping, with no mipmaps, lets plane sizes that are not powers of two sample
			// correctly under ES 2.0.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, TEX_NAMES[i]), i);
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// The clear runs before this check, so a closed slot, or one still waiting for a frame,
		// shows black.
		if (!isUsed || showBack)
			return;
		GLES20.glUseProgram(program);
		for (int i = 0; i < 3; i++) {	// the library uploads Y, U and V into the bound textures
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
		}
		ActiveMeeting7Activity.nativeFrame(index);
		// Client-side arrays read from the direct buffers: four vertices of two floats each.
		GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, VERTICES);
		GLES20.glEnableVertexAttribArray(aPosition);
		GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, TEXCOORDS);
		GLES20.glEnableVertexAttribArray(aTexCoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private int shader(int type, int rawId) {
		// The "\\A" delimiter makes next() return the whole stream as one token; an empty resource
		// yields "".
		Scanner sc = new Scanner(act.getResources().openRawResource(rawId)).useDelimiter("\\A");
		int s = GLES20.glCreateShader(type);
		GLES20.glShaderSource(s, sc.hasNext() ? sc.next() : "");
		sc.close();
		GLES20.glCompileShader(s);
		return s;
	}

	private static FloatBuffer floats(float... v) {
		// Direct, native-order memory, as GL client arrays need; the position is reset so GL reads
		// from the start.
		FloatBuffer b = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(v).position(0);
		return b;
	}
}
