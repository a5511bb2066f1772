/*
 * Builds GLSL source for the chosen mode, compiles it into a program and looks up its two
 * attributes and two matrix uniforms once; draw then binds a texture and renders a four-vertex
 * strip with them. The mode's name decides the shader text: the TEXTURE_EXT prefix picks the
 * external-OES sampler and target, BGRA swaps channels, GAMMA_CORRECTION raises the color to 1/2.2
 * and YFLIP inverts the vertical texture coordinate. createTextureObject makes a texture for the
 * same target. Every method but the two static source builders needs a current GL context on the
 * calling thread.
 */
package com.rallaria.srp.recorder;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GLES2 program that draws one texture. The mode picks the sampler (2D or external), a BGRA
 * swizzle, gamma correction of a linear source and a vertical flip.
 */
public class ShaderProgram {
    public enum ShaderMode {
        TEXTURE_2D,
        TEXTURE_2D_YFLIP,
        TEXTURE_2D_GAMMA_CORRECTION,
        TEXTURE_2D_GAMMA_CORRECTION_YFLIP,
        TEXTURE_2D_BGRA,
        TEXTURE_2D_BGRA_YFLIP,
        TEXTURE_2D_BGRA_GAMMA_CORRECTION,
        TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP,
        TEXTURE_EXT,
        TEXTURE_EXT_GAMMA_CORRECTION
    }

    public final ShaderMode mode;
    public final int textureTarget;
    public int programHandle;
    public final int positionLoc;
    public final int texCoordLoc;
    public final int mvpMatrixLoc;
    public final int texMatrixLoc;

    public ShaderProgram(ShaderMode mode) {
        this.mode = mode;
        // Modes are parsed by their names, so renaming a constant changes the shader it gets.
        boolean external = mode.name().startsWith("TEXTURE_EXT");
        textureTarget = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        programHandle = GlUtil.createProgram(vertexShader(mode), fragmentShader(mode));
        // A zero handle means GlUtil.createProgram gave no program; the message names the mode.
        if (programHandle == 0) {
            throw new RuntimeException("Unable to create program " + mode);
        }
        positionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition");
        GlUtil.checkLocation(positionLoc, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        GlUtil.checkLocation(texCoordLoc, "aTextureCoord");
        mvpMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        GlUtil.checkLocation(mvpMatrixLoc, "uMVPMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
        GlUtil.checkLocation(texMatrixLoc, "uTexMatrix");
    }

    public static String vertexShader(ShaderMode mode) {
        String coord = mode.name().endsWith("YFLIP")
                ? "    vTextureCoord = vec2(t.x, 1.0 - t.y);\n"
                : "    vTextureCoord = t.xy;\n";
        return "uniform mat4 uMVPMatrix;\n"
                + "uniform mat4 uTexMatrix;\n"
                + "attribute vec4 aPosition;\n"
                + "attribute vec4 aTextureCoord;\n"
                + "varying vec2 vTextureCoord;\n"
                + "void main() {\n"
                + "    gl_Position = uMVPMatrix * aPosition;\n"
                + "    vec4 t = uTexMatrix * aTextureCoord;\n"
                + coord
                + "}\n";
    }

    public static String fragmentShader(ShaderMode mode) {
        String name = mode.name();
        boolean external = name.startsWith("TEXTURE_EXT");
        StringBuilder sb = new StringBuilder();
        if (external) {
            // An external-OES sampler needs this extension line first in the fragment shader.
            sb.append("#extension GL_OES_EGL_image_external : require\n");
        }
        sb.append("precision mediump float;\n")
                .append("varying vec2 vTextureCoord;\n")
                .append("uniform ").append(external ? "samplerExternalOES" : "sampler2D").append(" sTexture;\n")
                .append("void main() {\n")
                .append("    vec4 color = texture2D(sTexture, vTextureCoord)")
                .append(name.contains("BGRA") ? ".bgra;\n" : ";\n");
        if (name.contains("GAMMA_CORRECTION")) {
            // Encodes linear values for display: 0.5 becomes about 0.73.
            sb.append("    color.rgb = pow(color.rgb, vec3(1.0 / 2.2));\n");
        }
        sb.append("    gl_FragColor = color;\n").append("}\n");
        return sb.toString();
    }

    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        int texId = textures[0];
        GLES20.glBindTexture(textureTarget, texId);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping to the edge keeps sampling at the border from wrapping; external textures
        // accept no other wrap mode.
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
        // The texture is returned still bound to textureTarget.
        return texId;
    }

    /** Draws a 4-vertex triangle strip of 2D positions and texture coordinates. */
    public void draw(float[] mvpMatrix, float[] texMatrix, FloatBuffer vertices, FloatBuffer texCoords, int textureId) {
        GLES20.glUseProgram(programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        // Both matrices are 4x4 column-major arrays, since transpose is false; the identity leaves
        // positions and texture coordinates unchanged.
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        // Stride 8 is two 4-byte floats, so each buffer must hold four x, y pairs from its current
        // position.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        // Unbinding the texture and program leaves no state from this draw for other GL code.
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        GLES20.glDeleteProgram(programHandle);
        programHandle = -1;
    }
}
