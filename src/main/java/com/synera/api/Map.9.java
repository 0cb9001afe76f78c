package com.synera.api;

import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Map
        implements IRequestRender, SensorEventListener {

    private static int TILE_RESOLUTION;
    protected float xTranslate;
    protected float yTranslate;
    private long maxTileResolution;
    private static long MAP_OFFSET_X;
    private static long MAP_OFFSET_Y;
    private final float[] mTranslateMatrix = new float[16];
    private final float[] mRotateMatrix = new float[16];
    private static int mPositionHandle;
    private static int mColorHandle;
    private int mMVPMatrixHandle;
    private int simpleMPositionHandle;
    private int simpleMColorHandle;
    private int simpleMVPMatrixHandle;
    private int mTextureCoordinateHandle;
    private static ShortBuffer drawOrderListBuffer;

    private double cx, cy;

    private class Pin3D {
        private FloatBuffer vertices;
        private int vertexCount;
        private float[] color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        private boolean isRandomColor = false;
        private FloatBuffer mTextureCoordinates;
        private Bitmap texture;
        private int pin3DTextureName;
        private float tx, ty;

        public Pin3D(FloatBuffer vertices, int vertexCount, FloatBuffer verticesTexture, Bitmap texture, MapLocation location) {
            this.vertices = vertices;
            this.vertexCount = vertexCount;
            this.mTextureCoordinates = verticesTexture;
            this.texture = texture;

            // These write the enclosing Map's cx and cy, not fields of the pin, so each new pin
            // replaces the values left by the one before.
            cx = Map.lonToLocationX(location.lon);
            cy = Map.latToLocationY(location.lat);
            // Only x is negated, so the later offset -(tx - xTranslate) moves the pin right as its
            // longitude grows, while y keeps the sign of the pixel row.
            tx = -(float) ((maxTileResolution * TILE_RESOLUTION) * cx - MAP_OFFSET_X);
            ty = (float) ((maxTileResolution * TILE_RESOLUTION) * cy - MAP_OFFSET_Y);
        }

        public void setColor(float[] color) {
            this.color = color;
        }

        public void drawElements(float[] mProjectionMatrix) {
            // The texture is uploaded lazily on the first draw because GL calls need the render
            // thread's context. After a successful upload the bitmap is recycled, so this texture
            // can never be uploaded again.
            if (pin3DTextureName == 0) {
                int[] textureHandle = new int[1];
                GLES20.glGenTextures(1, textureHandle, 0);
                if (textureHandle[0] == 0) {

                    throw new RuntimeException("Error generating new texture.");
                } else {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                            GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                            GLES20.GL_LINEAR);

                    try {
                        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture, 0);
                        texture.recycle();
                        texture = null;
                    } catch (Exception e) {
                        LDLog.log(4, getClass().getSimpleName(), "Error while loading new texture into GL memory: " + e.getMessage());
                    }
                }

                // This is stored even when texImage2D threw, so a failed upload is not retried and
                // the pin draws with an empty texture.
                pin3DTextureName = textureHandle[0];
            }

            if (pin3DTextureName != 0) {
                Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, -(tx - xTranslate), -(ty - yTranslate), 0.0f);
                // A stride of 8 is two floats of 4 bytes, so each vertex has exactly one tightly
                // packed u,v pair.
                GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 8,
                        mTextureCoordinates);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pin3DTextureName);
                GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix, 0);
                GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
                if (isRandomColor) {
                    // Each triangle is drawn on its own to get its own colour, and the colours
                    // change every frame. Trailing vertices beyond a multiple of 3 are not drawn.
                    for (int i = 0; i < vertexCount / 3; i++) {
                        float[] color = {(float) Math.random(), (float) Math.random(), (float) Math.random(), 1.0f};
                        GLES20.glUniform4fv(mColorHandle, 1, color, 0);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, i * 3, 3);
                    }
                } else {
                    GLES20.glUniform4fv(mColorHandle, 1, color, 0);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
                }

            }
        }

        public void setRandomColor(boolean isRandomColor) {
            this.isRandomColor = isRandomColor;
        }
    }

    private class FixObject {
        private float[] color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        private IOnfade onFadeListener;
        private float fadeStep;
        private boolean isFade;
        private FloatBuffer[] elementList;
        private int[] elementVertexCount;
        // 1 draws each element as an indexed quad; any other value draws its vertex count as triangles
        protected short renderMode = 1;

        public void setElementList(FloatBuffer[] elementList) {
            this.elementList = elementList;
        }

        public FixObject(FloatBuffer[] elementList, int[] elementVertexCount) {
            this.elementList = elementList;
            this.elementVertexCount = elementVertexCount;
        }

        public void setColor(float[] color) {
            this.color = color;
        }

        public float[] getColor() {
            return color;
        }

        public void fadeOut(IOnfade onFadeListener, float fadeStep) {
            this.onFadeListener = onFadeListener;
            // The sign of fadeStep selects the direction in drawElements, so the step passed in is
            // expected to be positive for both fadeIn and fadeOut.
            this.fadeStep = -fadeStep;
            this.isFade = true;
            addAnimationCount("start fade scale bar");
            requestRender("fix object fade in");
        }

        public void fadeIn(IOnfade onFadeListener, float fadeStep) {
            // This zeroes, in place, the array last given to setColor, so whoever shares that
            // array sees the change.
            this.color[0] = this.color[1] = this.color[2] = this.color[3] = 0;
            this.onFadeListener = onFadeListener;
            this.fadeStep = fadeStep;
            this.isFade = true;
            addAnimationCount("start fade scale bar");
            requestRender("fix object fade out");
        }

        public void drawElements(float[] mTranslateProjectionMatrix) {
            GLES20.glUniformMatrix4fv(simpleMVPMatrixHandle, 1, false, mTranslateProjectionMatrix, 0);
            // With premultiplied-alpha blending, the RGB channels fade along with alpha, so the
            // object dims instead of turning into a bright, see-through shape.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            if (isFade) {
                // The step is not clamped, so channels can pass 0 or the target by up to one step.
                // For example, with a step of 0.3, a channel goes 1.0, 0.7, 0.4, 0.1, -0.2.
                if (fadeStep < 0 && (color[0] > 0 || color[1] > 0 || color[2] > 0 || color[3] > 0)) {
                    color[0] = color[0] > 0 ? color[0] + fadeStep : color[0];
                    color[1] = color[1] > 0 ? color[1] + fadeStep : color[1];
                    color[2] = color[2] > 0 ? color[2] + fadeStep : color[2];
                    color[3] = color[3] > 0 ? color[3] + fadeStep : color[3];
                } else if (fadeStep > 0 && (color[0] < targetScaleBarColor[0] || color[1] < targetScaleBarColor[1] || color[2] < targetScaleBarColor[2] || color[3] < targetScaleBarColor[3])) {
                    color[0] = color[0] < targetScaleBarColor[0] ? color[0] + fadeStep : color[0];
                    color[1] = color[1] < targetScaleBarColor[1] ? color[1] + fadeStep : color[1];
                    color[2] = color[2] < targetScaleBarColor[2] ? color[2] + fadeStep : color[2];
                    color[3] = color[3] < targetScaleBarColor[3] ? color[3] + fadeStep * 2 : color[3];
                } else {
                    // The fade ends on the first frame with nothing left to change. This balances
                    // the addAnimationCount made in fadeIn or fadeOut, and the listener is called
                    // once.
                    isFade = false;
                    delAnimationCount("done fade scale bar");
                    if (onFadeListener != null) {
                        onFadeListener.onFinishFading();
                    }
                }
            }

            GLES20.glUniform4fv(simpleMColorHandle, 1, color, 0);
            for (int i = 0; i < elementList.length; i++) {
                if (renderMode == 1) {
                    GLES20.glVertexAttribPointer(simpleMPositionHandle, 3, GLES20.GL_FLOAT, false, 0, elementList[i]);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
                } else {
                    GLES20.glVertexAttribPointer(simpleMPositionHandle, 3, GLES20.GL_FLOAT, false, 0, elementList[i]);
                    // elementVertexCount is read only in this mode and needs an entry for every
                    // element in elementList.
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, elementVertexCount[i]);
                }
            }
        }
    }

    private class FixImageObject {
        private int textureName;
        private float[] color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        private Buffer buffer;
        private boolean isFade;
        private float fadeStep;
        private IOnfade onFadeListener;

        public FixImageObject(int textureName, float[] drawLocation) {
            this.textureName = textureName;
            // 64 bytes hold 16 floats, so a drawLocation longer than 16 floats throws
            // BufferOverflowException.
            ByteBuffer bb = ByteBuffer.allocateDirect(64);
            bb.order(ByteOrder.nativeOrder());
            FloatBuffer fileBuffer = bb.asFloatBuffer();
            this.buffer = fileBuffer.put(drawLocation).position(0);
            // buffer and fileBuffer are the same object, so clear() also sets buffer's limit back
            // to the full 16 floats, with position still 0.
            fileBuffer.clear();
        }

        public void setColor(float[] color) {
            this.color = color;
        }

        public void fadeOut(IOnfade onFadeListener, float fadeStep) {
            this.onFadeListener = onFadeListener;
            this.fadeStep = -fadeStep;
            this.isFade = true;
            addAnimationCount("start fade scale bar label");
            requestRender("fix image fade in");
        }

        public void fadeIn(IOnfade onFadeListener, float fadeStep) {
            this.color[0] = this.color[1] = this.color[2] = this.color[3] = 0;
            this.onFadeListener = onFadeListener;
            this.fadeStep = fadeStep;
            this.isFade = true;
            addAnimationCount("start fade scale bar");
            requestRender("fix image fade out");
        }

        public void drawElements(float[] mTranslateProjectionMatrix) {
            // A texture name of 0 means no texture has been assigned yet, so nothing is drawn.
            if (textureName == 0) {
                return;
            }

            if (isFade) {
                // The blend function is set only while fading. Otherwise the object uses whatever
                // blend state is already in place.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                if (fadeStep < 0 && (color[0] > 0 || color[1] > 0 || color[2] > 0 || color[3] > 0)) {
                    color[0] = color[0] > 0 ? color[0] + fadeStep : color[0];
                    color[1] = color[1] > 0 ? color[1] + fadeStep : color[1];
                    color[2] = color[2] > 0 ? color[2] + fadeStep : color[2];
                    color[3] = color[3] > 0 ? color[3] + fadeStep * 2 : color[3];
                } else if (fadeStep > 0 && (color[0] < targetScaleBarColor[0] || color[1] < targetScaleBarColor[1] || color[2] < targetScaleBarColor[2] || color[3] < 1)) {
                    color[0] = color[0] < targetScaleBarColor[0] ? color[0] + fadeStep : color[0];
                    color[1] = color[1] < targetScaleBarColor[1] ? color[1] + fadeStep : color[1];
                    color[2] = color[2] < targetScaleBarColor[2] ? color[2] + fadeStep : color[2];
                    color[3] = color[3] < targetScaleBarColor[3] ? color[3] + fadeStep * 2 : color[3];
                } else {
                    isFade = false;
                    delAnimationCount("done fade scale bar");
                    if (onFadeListener != null) {
                        onFadeListener.onFinishFading();
                    }
                }
            }

            preDrawPin();
            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateProjectionMatrix, 0);
            GLES20.glUniform4fv(mColorHandle, 1, color, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
            // A stride of 12 is three floats of 4 bytes per position. The six indices in
            // drawOrderListBuffer draw the quad as two triangles.
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, buffer);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
            postDrawPin();
        }

        public void setTextureName(int textureName) {
            this.textureName = textureName;
        }

        public void setLocation(float[] drawLocation) {
            ByteBuffer bb = ByteBuffer.allocateDirect(64);
            bb.order(ByteOrder.nativeOrder());
            FloatBuffer fileBuffer = bb.asFloatBuffer();
            this.buffer = fileBuffer.put(drawLocation).position(0);
            fileBuffer.clear();
        }
    }

    /**
     * This is the colour that fade-ins step toward, shared by FixObject and FixImageObject.
     */
    private float[] targetScaleBarColor;

}
