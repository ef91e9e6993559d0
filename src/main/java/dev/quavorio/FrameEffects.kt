/*
 * Applies skin smoothing, whitening and a colour-matrix filter on the GPU to frames sampled from
 * an external OES texture. parse turns JSON attributes into Params, or into null when nothing
 * would change the image. program links the shader once through a caller-supplied function and
 * caches attribute and uniform locations. use then binds the program and uploads every uniform for
 * one draw, so program must have succeeded first. release deletes the program so the next program
 * call links again, unless a link has failed, in which case program keeps returning 0.
 */
package dev.quavorio

import android.opengl.GLES20
import android.util.Log
import kotlin.math.min
import org.json.JSONObject

class FrameEffects {

    class Params(
        val beauty: Float,
        val white: Float,
        val nature: Boolean,
        val filter: FloatArray?,
    ) {
        /**
         * nature alone does not count: with zero beauty, zero white and no filter, parse returns
         * null even if the style is nature.
         */
        val active: Boolean get() = beauty > 0f || white > 0f || filter != null
    }

    private var prog = 0
    /**
     * aPos and aTex are exposed so the caller can bind vertex data; they stay 0 until a link
     * succeeds.
     */
    var aPos = 0
        private set
    var aTex = 0
        private set
    private var uMatrix = 0
    private var uStep = 0
    private var uBeauty = 0
    private var uNature = 0
    private var uWhite = 0
    private var uColor = 0
    private var uOffset = 0
    private var uFilter = 0
    /**
     * Once set, this stops program from ever retrying the link, even after release.
     */
    private var failed = false

    fun release() {
        if(prog != 0)GLES20.glDeleteProgram(prog)
        prog = 0
    }

    /**
     * link receives vertex and fragment source and must return a program handle, or 0 on failure;
     * later calls return the cached handle without linking.
     */
    fun program(link: (String, String) -> Int): Int {
        if (prog != 0 || failed) return prog
        prog = link(VERTEX, FRAGMENT)
        // On failure the location lookups are skipped, so every location keeps its earlier value.
        if (prog == 0) { failed = true; Log.w("mini-render", "📡 美颜着色器编不过：美颜 / 美白 / 滤镜不生效"); return 0 }
        aPos = GLES20.glGetAttribLocation(prog, "aPos")
        aTex = GLES20.glGetAttribLocation(prog, "aTex")
        uMatrix = GLES20.glGetUniformLocation(prog, "uMatrix")
        uStep = GLES20.glGetUniformLocation(prog, "uStep")
        uBeauty = GLES20.glGetUniformLocation(prog, "uBeauty")
        uNature = GLES20.glGetUniformLocation(prog, "uNature")
        uWhite = GLES20.glGetUniformLocation(prog, "uWhite")
        uColor = GLES20.glGetUniformLocation(prog, "uColor")
        uOffset = GLES20.glGetUniformLocation(prog, "uOffset")
        uFilter = GLES20.glGetUniformLocation(prog, "uFilter")
        return prog
    }

    fun use(p: Params, matrix:FloatArray, texW: Int, texH: Int) {
        GLES20.glUseProgram(prog)
        GLES20.glUniformMatrix4fv(uMatrix, 1, false, matrix, 0)
        // Sizes of zero or less become 1, so the divisions by w and h below cannot divide by zero.
        val w = texW.coerceAtLeast(1)
        val h = texH.coerceAtLeast(1)
        val px = 3f
        // beauty runs 0..1, so the kernel spans 1..4 pixels.
        val kernel = p.beauty * px + 1f
        // Blur step scales with the texture size (relative to 720p) and the beauty level
        val sc = (min(w, h) / 720f).coerceIn(0.5f, 2f) * kernel
        // Example: a 1080x1920 texture at beauty 1 gives kernel 4, scale 1080/720 = 1.5, sc = 6
        // and uStep = (6/1080, 6/1920), so the outer taps reach about 12 pixels.
        GLES20.glUniform2f(uStep, sc / w, sc / h)
        GLES20.glUniform1f(uBeauty, p.beauty)
        GLES20.glUniform1f(uNature, if (p.nature) 1f else 0f)
        GLES20.glUniform1f(uWhite, p.white)
        // When there is no filter, IDENTITY still fills uColor and uOffset, and uFilter = 0 makes
        // the shader skip that stage.
        val m = p.filter ?: IDENTITY
        GLES20.glUniformMatrix4fv(uColor, 1, false, m, 0)
        GLES20.glUniform4f(uOffset, m[16], m[17], m[18], 0f)
        GLES20.glUniform1f(uFilter, if (p.filter != null) 1f else 0f)
    }

    companion object {
        /** Position passes through unchanged, and only the texture coordinate is transformed by uMatrix. */
        const val VERTEX = """
            attribute vec4 aPos;
            attribute vec4 aTex;
            uniform mat4 uMatrix;
            varying vec2 vTex;
            void main() {
                gl_Position = aPos;
                vTex = (uMatrix * aTex).xy;
            }
        """
        /**
         * Each tap weights a neighbour by exp(-60·|difference|²), so pixels far in colour from the
         * centre barely count and edges survive the blur. The centre has weight 1 and is ringed by
         * 16 taps at 1 and 2 steps. skin is near 1 only inside a Cb/Cr chroma window. Without
         * nature the mask is at least 0.5, so the whole image is half smoothed; with nature only
         * skin is smoothed, at 0.7. Whitening maps 0→0 and 1→1 and lifts midtones: white 1 gives
         * beta 5, so 0.5 becomes log 3 / log 5 ≈ 0.68.
         */
        const val FRAGMENT = """
            #extension GL_OES_EGL_image_external : require
            #ifdef GL_FRAGMENT_PRECISION_HIGH
            precision highp float;
            #else
            precision mediump float;
            #endif
            uniform samplerExternalOES uTex;
            uniform vec2 uStep;
            uniform float uBeauty;
            uniform float uNature;
            uniform float uWhite;
            uniform mat4 uColor;
            uniform vec4 uOffset;
            uniform float uFilter;
            varying vec2 vTex;

            void tap(vec2 d, vec3 o, inout vec3 sum, inout float ws) {
                vec3 c = texture2D(uTex, vTex + d * uStep).rgb;
                vec3 e = c - o;
                float w = exp(-dot(e, e) * 60.0);
                sum += c * w;
                ws += w;
            }

            void main() {
                vec3 o = texture2D(uTex, vTex).rgb;
                if (uBeauty > 0.0) {
                    vec3 sum = o;
                    float ws = 1.0;
                    tap(vec2(1.0, 0.0), o, sum, ws); tap(vec2(-1.0, 0.0), o, sum, ws);
                    tap(vec2(0.0, 1.0), o, sum, ws); tap(vec2(0.0, -1.0), o, sum, ws);
                    tap(vec2(0.7, 0.7), o, sum, ws); tap(vec2(-0.7, 0.7), o, sum, ws);
                    tap(vec2(0.7, -0.7), o, sum, ws); tap(vec2(-0.7, -0.7), o, sum, ws);
                    tap(vec2(2.0, 0.0), o, sum, ws); tap(vec2(-2.0, 0.0), o, sum, ws);
                    tap(vec2(0.0, 2.0), o, sum, ws); tap(vec2(0.0, -2.0), o, sum, ws);
                    tap(vec2(1.4, 1.4), o, sum, ws); tap(vec2(-1.4, 1.4), o, sum, ws);
                    tap(vec2(1.4, -1.4), o, sum, ws); tap(vec2(-1.4, -1.4), o, sum, ws);
                    vec3 smooth = sum / ws;
                    float cb = -0.1687 * o.r - 0.3313 * o.g + 0.5 * o.b;
                    float cr = 0.5 * o.r - 0.4187 * o.g - 0.0813 * o.b;
                    float skin = smoothstep(0.0, 0.03, cr) * (1.0 - smoothstep(0.17, 0.22, cr))
                        * smoothstep(-0.24, -0.19, cb) * (1.0 - smoothstep(0.0, 0.04, cb));
                    float mask = mix(max(skin, 0.5), skin * 0.7, uNature);
                    o = mix(o, smooth, clamp(uBeauty * 1.2, 0.0, 1.0) * mask);
                }
                if (uWhite > 0.0) {
                    float beta = 1.0 + uWhite * 4.0;
                    o = log(o * (beta - 1.0) + 1.0) / log(beta);
                }
                if (uFilter > 0.0) {
                    o = clamp((uColor * vec4(o, 1.0)).rgb + uOffset.rgb, 0.0, 1.0);
                }
                gl_FragColor = vec4(o, 1.0);
            }
        """

        private val IDENTITY = diag(1f, 1f, 1f, floatArrayOf(0f, 0f, 0f))

        /**
         * Keys are matched against the trimmed "filter" attribute; each value is a 19-float array
         * built by m.
         */
        val FILTERS: Map<String, FloatArray> = run {
            val sepia = floatArrayOf(0.393f, 0.769f, 0.189f, 0.349f, 0.686f, 0.168f, 0.272f, 0.534f, 0.131f)
            // 70% sepia blended with 30% identity
            val softSepia = FloatArray(9) { i -> sepia[i] * 0.7f + if (i / 3 == i % 3) 0.3f else 0f }
            // Saturation above 1 pushes colours away from grey; below 1 pulls them toward it.
            val vivid = saturation(1.15f)
            val muted = saturation(0.85f)
            mapOf(
                "pink" to diag(1.05f, 0.97f, 1.02f, floatArrayOf(0.03f, 0f, 0.04f)),
                "nostalgia" to m(softSepia, floatArrayOf(0f, 0f, 0f)),
                "blues" to m(floatArrayOf(0.9f, 0f, 0f, 0f, 0.98f, 0.02f, 0f, 0.05f, 1.1f), floatArrayOf(0f, 0.01f, 0.04f)),
                "romantic" to m(floatArrayOf(1.08f, 0.02f, 0f, 0f, 0.98f, 0f, 0.02f, 0f, 1.04f), floatArrayOf(0.02f, 0f, 0.03f)),
                "cool" to m(floatArrayOf(0.92f, 0f, 0f, 0f, 1f, 0.02f, 0f, 0.02f, 1.08f), floatArrayOf(0f, 0.02f, 0.05f)),
                "fresher" to m(vivid, floatArrayOf(0f, 0.02f, 0.02f)),
                "solor" to diag(0.87f, 0.9f, 0.92f, floatArrayOf(0.05f, 0.06f, 0.07f)),
                "aestheticism" to m(muted, floatArrayOf(0.04f, 0.04f, 0.04f)),
                "whitening" to diag(1.05f, 1.05f, 1.05f, floatArrayOf(0.05f, 0.05f, 0.05f)),
                "cerisered" to diag(1.12f, 0.96f, 0.98f, floatArrayOf(0.02f, 0f, 0.01f)),
            )
        }

        /**
         * Scales each channel on its own, with no cross-channel mixing.
         */
        private fun diag(r: Float, g: Float, b: Float, offset: FloatArray): FloatArray =
            m(floatArrayOf(r, 0f, 0f, 0f, g, 0f, 0f, 0f, b), offset)

        // Row-major 3x3 colour matrix into a column-major mat4 (16 floats), followed by the RGB offset at 16..18
        private fun m(matrix: FloatArray, offset: FloatArray): FloatArray {
            // The 19 floats are a 16-float column-major mat4 followed by the RGB offset.
            val out = FloatArray(19)
            for (row in 0 until 3) {
                for (col in 0 until 3) {
                    // Example: matrix[1] (row 0, col 1) lands at out[4], the first entry of column
                    // 1.
                    out[col * 4 + row] = matrix[row * 3 + col]
                }
            }
            // out[12..14] stay 0, so the 1 in vec4(o, 1.0) adds nothing to rgb; the offset is
            // applied through uOffset instead.
            out[15] = 1f
            out[16] = offset[0]
            out[17] = offset[1]
            out[18] = offset[2]
            return out
        }

        /**
         * Each row is (1 − s)·luma plus s on the diagonal, so every row sums to 1 and greys are
         * unchanged; s = 1 gives the identity and s = 0 gives greyscale.
         */
        private fun saturation(s: Float): FloatArray {
            val luma = floatArrayOf(0.299f, 0.587f, 0.114f)
            return FloatArray(9) { i ->
                val col = i % 3
                (1 - s) * luma[col] + if (i / 3 == col) s else 0f
            }
        }

        /**
         * Missing or non-numeric levels count as 0, and values are clamped to 0..9, so "5" becomes
         * about 0.56. An unknown filter name gives no filter. Only the exact trimmed value
         * "nature" selects the nature style.
         */
        fun parse(attrs: JSONObject): Params? {
            // Levels are given as 0..9 and mapped to 0..1
            fun level(key: String): Float =
                (attrs.optString(key).trim().toFloatOrNull() ?: 0f).coerceIn(0f, 9f) / 9f

            val beauty = level("beauty")
            val white = level("whiteness")
            val nature = attrs.optString("beauty-style").trim() == "nature"
            val filter = FILTERS[attrs.optString("filter").trim()]
            return Params(beauty, white, nature, filter).takeIf { it.active }
        }
    }
}
