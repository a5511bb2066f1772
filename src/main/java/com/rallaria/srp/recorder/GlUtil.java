/*
 * Static helpers for OpenGL ES 2.0 calls, which must run on a thread with a current GL context.
 * loadTexture uploads a bitmap as a linearly filtered 2D texture, and createProgram links a shader
 * pair built by compileShader. createFloatBuffer prepares vertex data for GL to read. After GL
 * steps, checkGlError turns a pending GL error into a RuntimeException, while failed compiles and
 * links are only logged and come back as id 0.
 */
package com.rallaria.srp.recorder;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {

    /**
     * Shared mutable array: a caller that writes into it changes the identity matrix for every
     * other user.
     */
    public static final float[] IDENTITY_MATRIX = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    public static int loadTexture(final Bitmap img) {
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        final int textureId = textures[0];
        // Throws if generation failed, before the id is ever bound.
        checkGlError("glGenTextures");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        /**GL_TEXTURE_MAG_FILTER:放大过滤,GL_TEXTURE_MIN_FILTER:缩小过滤*/
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        checkGlError("loadImageTexture");
        // Uploads level 0 using the bitmap's own size and format. The texture is still bound to
        // GL_TEXTURE_2D when the method returns.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0,  img, 0);
        checkGlError("loadImageTexture");
        return textureId;
    }


    public static int createProgram(String vertexShader, String fragmentShader) {

        int vertexId = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        // A 0 id from compileShader means compilation failed and the reason is already logged.
        if (vertexId == 0) {
            return 0;
        }
        int pixelId = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

        if (pixelId == 0) {
            return 0;
        }

        int program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        if (program == 0) {
            Log.e("PSR EGLUtil", "Could not create program");
        }

        GLES20.glAttachShader(program, vertexId);
        checkGlError("glAttachShader");

        GLES20.glAttachShader(program, pixelId);
        checkGlError("glAttachShader");

        GLES20.glLinkProgram(program);

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On link failure the program is deleted and 0 is returned, so callers test for 0 rather
        // than catch an exception.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e("PSR EGLUtil", "Could not link program: ");
            Log.e("PSR EGLUtil", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float, so 8 coordinates take 32 bytes. GL vertex pointers read a direct
        // buffer in native byte order.
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        ((Buffer) fb).position(0);
        return fb;
    }

    public static void checkLocation(int location, String label) {
        // GL reports a missing attribute or uniform as -1, so any negative location throws with
        // the label in the message.
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    public static void checkGlError(String op) {
        // glGetError returns one error flag per call, so only a single pending error is reported
        // here.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Log.e("PSR EGLUtil", msg);
            throw new RuntimeException(msg);
        }
    }

    public static int compileShader(int shaderType, String shaderCode) {
        int shaderId = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader mType=" + shaderType);
        GLES20.glShaderSource(shaderId, shaderCode);
        GLES20.glCompileShader(shaderId);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // Status 0 is GL_FALSE. The info log is logged, the shader is deleted and 0 is returned.
        if (compiled[0] == 0) {
            Log.e("PSR EGLUtil", "Could not compile shader " + shaderType + ":");
            Log.e("PSR EGLUtil", " " + GLES20.glGetShaderInfoLog(shaderId));
            GLES20.glDeleteShader(shaderId);
            shaderId = 0;
        }
        return shaderId;
    }

}
