/*
 * A GLSurfaceView set up for OpenGL ES 2.0 that draws only on request or on surface changes, not
 * continuously.
 */
package com.lanrator.android.ActiveMeeting7;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class DrawGLSurfaceView extends GLSurfaceView {
	public DrawGLSurfaceView(Context context, GLRenderer renderer) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
