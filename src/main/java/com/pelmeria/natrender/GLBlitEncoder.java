/*
 * Draws a 2D texture across the whole current GL surface with a small GLES 2 program. The program
 * is created when an instance is built and linked by blitEncoder, so both that call and blit need
 * a context current on the calling thread.
 */
package com.pelmeria.natrender;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class GLBlitEncoder {

    // A triangle strip over the whole surface
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer().put(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 }).flip();
    private final int program = GLES20.glCreateProgram();

    // Draws a 2D texture over the whole current surface
    public static GLBlitEncoder blitEncoder () {
        GLBlitEncoder blitEncoder = new GLBlitEncoder();
        // uv = p * 0.5 + 0.5 maps the quad's -1..1 to texture 0..1, so corner (-1, -1) samples (0,
        // 0) and (1, 1) samples (1, 1).
        blitEncoder.attach(GLES20.GL_VERTEX_SHADER, "attribute vec2 p; varying vec2 uv; void main () { uv = p * 0.5 + 0.5; gl_Position = vec4(p, 0.0, 1.0); }");
        blitEncoder.attach(GLES20.GL_FRAGMENT_SHADER, "precision mediump float; uniform sampler2D image; varying vec2 uv; void main () { gl_FragColor = texture2D(image, uv); }");
        // Binding p to location 0 only takes effect at link, so it must come before glLinkProgram;
        // blit feeds attribute 0.
        GLES20.glBindAttribLocation(blitEncoder.program, 0, "p");
        GLES20.glLinkProgram(blitEncoder.program);
        return blitEncoder;
    }

    public void blit (int texture) {
        GLES20.glUseProgram(program);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void release () {
        GLES20.glDeleteProgram(program);
    }

    private void attach (int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glAttachShader(program, shader);
        GLES20.glDeleteShader(shader);
    }
}
