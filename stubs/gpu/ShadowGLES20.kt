/*
 * Stand-in for the GPU: a Robolectric shadow of android.opengl.GLES20 whose glGetIntegerv answers
 * GL_MAX_TEXTURE_SIZE and GL_MAX_RENDERBUFFER_SIZE from the two limits its caller sets (0 until
 * set, as a device that reports nothing). robolectric.properties enables it for every run.
 */
package gpu

import android.opengl.GLES20
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GLES20::class)
class ShadowGLES20 {
    companion object {
        var maxTextureSize = 0
        var maxRenderbufferSize = 0

        @JvmStatic
        @Implementation
        fun glGetIntegerv(pname: Int, params: IntArray, offset: Int) {
            when (pname) {
                GLES20.GL_MAX_TEXTURE_SIZE -> params[offset] = maxTextureSize
                GLES20.GL_MAX_RENDERBUFFER_SIZE -> params[offset] = maxRenderbufferSize
            }
        }
    }
}
