package com.rallaria.srp.recorder;

import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole current surface with a ShaderProgram.
 */
public class TextureDrawer {
    public static final float[] FULL_QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public static final float[] FULL_TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public ShaderProgram program;
    public final FloatBuffer vertexBuffer = GlUtil.createFloatBuffer(FULL_QUAD);
    public final FloatBuffer texBuffer = GlUtil.createFloatBuffer(FULL_TEX);

    public TextureDrawer(ShaderProgram program) {
        this.program = program;
    }

    public int createTextureObject() {
        return program.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(GlUtil.IDENTITY_MATRIX, texMatrix, vertexBuffer, texBuffer, textureId);
    }

    /** With doEglCleanup the program is deleted too, which needs the context to be current. */
    public void release(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }
}
