package com.rallaria.srp.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * The watermark drawn over each recorded frame: the image at the ConfigStore 100018 path, its
 * top-left corner at the 100019/100020 ratios of the frame, at its own pixel size. Draws nothing
 * when no image is set.
 */
public class RenderTarget {
    public final int width;
    public final int height;
    public ShaderProgram program;
    public int textureId = -1;
    public FloatBuffer vertexBuffer;
    public final FloatBuffer texBuffer = GlUtil.createFloatBuffer(TextureDrawer.FULL_TEX);

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        String path = ConfigStore.getString(100018);
        Bitmap bitmap = path.isEmpty() ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        float left = ConfigStore.getFloat(100019, 0f) * width;
        float top = ConfigStore.getFloat(100020, 0f) * height;
        float x0 = left / width * 2f - 1f;
        float x1 = (left + bitmap.getWidth()) / width * 2f - 1f;
        float y0 = 1f - (top + bitmap.getHeight()) / height * 2f;
        float y1 = 1f - top / height * 2f;
        vertexBuffer = GlUtil.createFloatBuffer(new float[]{x0, y0, x1, y0, x0, y1, x1, y1});
        // bitmap rows start at the top, so the texture is flipped
        program = new ShaderProgram(ShaderProgram.ShaderMode.TEXTURE_2D_YFLIP);
        textureId = GlUtil.loadTexture(bitmap);
        bitmap.recycle();
    }

    /** Blends the watermark over what the current surface holds. */
    public void render() {
        if (textureId < 0 || program == null) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        program.draw(GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX, vertexBuffer, texBuffer, textureId);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void release() {
        if (textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
        if (program != null) {
            program.release();
            program = null;
        }
    }
}
