/*
 * Builds a GL program and, on each flush, sends GL only the state that the inherited flags mark as
 * changed, then calls endDraw. init compiles and links the two shaders and must run on the GL
 * thread before any flush. activate makes the program current and marks everything dirty, so the
 * next flush sends it all again. flush binds the vertex layout taken from the buffer's usage word,
 * the index buffer, and the texture with its sampling mode, then always uploads the colour and a
 * matrix built from the view or a screen projection, the model and the translation.
 */
package mojo;

import static android.opengl.GLES20.*;

import java.util.Arrays;


/**
 * The one shader pipeline: vertex position, optional vertex colour and texture coordinates laid
 * out as the buffer's usage word says (see {@link BitPacking}), times the batch colour, times the
 * bound texture if any. Colours are premultiplied, matching blend mode 3.
 */
final class DefaultBatch extends RenderBatch {

    /**
     * Attribute slots; they are bound to the shader names before linking, so flush can use these
     * indices directly.
     */
    private static final int POSITION = 0, COLOR = 1, TEXCOORD = 2;

    private static final String VERTEX_SHADER =
            "uniform mat4 u_matrix;\n" +
            "attribute vec4 a_position;\n" +
            "attribute vec4 a_color;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec4 v_color;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "  gl_Position = u_matrix * a_position;\n" +
            "  v_color = a_color;\n" +
            "  v_texCoord = a_texCoord;\n" +
            "}\n";

    /** u_mode: 0 no texture, 1 colour texture, 2 alpha-only texture (format 0) read as white. */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D u_texture;\n" +
            "uniform vec4 u_color;\n" +
            "uniform int u_mode;\n" +
            "varying vec4 v_color;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "  vec4 c = v_color * u_color;\n" +
            "  if (u_mode == 1) c *= texture2D(u_texture, v_texCoord);\n" +
            "  else if (u_mode == 2) c *= texture2D(u_texture, v_texCoord).a;\n" +
            "  gl_FragColor = c;\n" +
            "}\n";

    private int program;
    private int matrixLocation, colorLocation, modeLocation;

    /**
     * Scratch matrices that computeMatrix reuses on every flush, so nothing is allocated while
     * drawing.
     */
    private final float[] projection = new float[16];
    private final float[] placed = new float[16];
    private final float[] matrix = new float[16];

    void init() {
        program = glCreateProgram();
        glAttachShader(program, compile(GL_VERTEX_SHADER, VERTEX_SHADER));
        glAttachShader(program, compile(GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        glBindAttribLocation(program, POSITION, "a_position");
        glBindAttribLocation(program, COLOR, "a_color");
        glBindAttribLocation(program, TEXCOORD, "a_texCoord");
        glLinkProgram(program);
        // The shared scratch array works here because the status is read right after the query.
        int[] status = GlRenderer.tmpIds;
        glGetProgramiv(program, GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException("shader link: " + glGetProgramInfoLog(program));
        }
        matrixLocation = glGetUniformLocation(program, "u_matrix");
        colorLocation = glGetUniformLocation(program, "u_color");
        modeLocation = glGetUniformLocation(program, "u_mode");

        // glUniform1i acts on the current program, so activate must come first; the sampler is
        // fixed to unit 0, while Bone changes wrap modes on unit 1.
        activate();
        glUniform1i(glGetUniformLocation(program, "u_texture"), 0);
    }

    private static int compile(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        int[] status = GlRenderer.tmpIds;
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException("shader compile: " + glGetShaderInfoLog(shader));
        }
        return shader;
    }

    @Override
    void activate() {
        glUseProgram(program);
        glEnableVertexAttribArray(POSITION);
        // Any GL state may have changed while another batch was active, so every part is sent
        // again.
        flags = ALL_DIRTY;
    }

    @Override
    void deactivate() {
        // Position stays enabled; activate always enables it.
        glDisableVertexAttribArray(COLOR);
        glDisableVertexAttribArray(TEXCOORD);
    }

    @Override
    void flush() {
        int dirty = flags;

        if ((dirty & VERTICES_DIRTY) != 0) {
            VertexBuffer vb = vertices;
            int usage = vb.usage;
            int stride = vb.stride;
            // Byte offset of the first vertex: firstVertex 4 with stride 20 gives 80, and every
            // attribute pointer starts there.
            int base = firstVertex * stride;
            int[] at = vb.offsets;
            glBindBuffer(GL_ARRAY_BUFFER, vb.bufferId);
            // Nibbles hold component counts: usage 578 is 0x242, giving 2 position floats, 4
            // colour bytes and 2 texture-coordinate floats.
            glVertexAttribPointer(POSITION, BitPacking.getNibble(usage, 0), GL_FLOAT, false, stride, base + at[0]);
            if (vb.hasSecondAttrib != 0) {
                glEnableVertexAttribArray(COLOR);
                // Normalised, so bytes 0..255 reach the shader as 0..1.
                glVertexAttribPointer(COLOR, BitPacking.getNibble(usage, 1), GL_UNSIGNED_BYTE, true, stride, base + at[1]);
            } else {
                glDisableVertexAttribArray(COLOR);
                // With the array off, the constant white makes v_color a factor of 1.
                glVertexAttrib4f(COLOR, 1f, 1f, 1f, 1f);
            }
            int uv = BitPacking.getNibble(usage, 2);
            if (uv != 0) {
                glEnableVertexAttribArray(TEXCOORD);
                glVertexAttribPointer(TEXCOORD, uv, GL_FLOAT, false, stride, base + at[2]);
            } else {
                glDisableVertexAttribArray(TEXCOORD);
            }
        }

        VertexBuffer ib = indices;
        // The element buffer is rebound only when another buffer was bound last or the indices are
        // flagged dirty.
        if (ib != null && (ib != activeBuffer || (dirty & INDICES_DIRTY) != 0)) {
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ib.bufferId);
            activeBuffer = ib;
        }

        if ((dirty & TEXTURE_DIRTY) != 0) {
            Bone tex = texture;
            glBindTexture(GL_TEXTURE_2D, tex == null ? 0 : tex.handle.glId);
            // Format 0 textures use mode 2, so only their alpha scales the colour.
            glUniform1i(modeLocation, tex == null ? 0 : tex.format == 0 ? 2 : 1);
        }

        // ARGB is unpacked to RGBA: 0x80FF0000 becomes (1, 0, 0, 0.502).
        int c = color;
        glUniform4f(colorLocation, (c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f,
                (c & 0xFF) / 255f, (c >>> 24) / 255f);

        // The matrix is not covered by the dirty flags, so it is rebuilt on every flush.
        computeMatrix();
        glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);

        endDraw();
    }

    /**
     * matrix = projection * translation * model, all column-major.
     */
    private void computeMatrix() {
        float[] p = projection;
        if (view != null) {
            toColumnMajor(view, p);
        } else {
            // Screen pixels, origin top left, y down; z is dropped.
            Arrays.fill(p, 0f);
            // x 0..viewportWidth maps to -1..1: with width 800, x = 400 gives 400 * 2 / 800 - 1 =
            // 0; y 0 gives 1, the top.
            p[0] = 2f / GameSurfaceView.viewportWidth;
            p[5] = -2f / GameSurfaceView.viewportHeight;
            p[12] = -1f;
            p[13] = 1f;
            p[15] = 1f;
        }

        float[] m = placed;
        if (hasModel) {
            System.arraycopy(model, 0, m, 0, 16);
        } else {
            Arrays.fill(m, 0f);
            m[0] = m[5] = m[10] = m[15] = 1f;
        }
        float tx = translationX + offsetX, ty = translationY + offsetY;
        // Left-multiplies by a translation: each column gains tx and ty times its w, so an
        // identity model only shifts its last column.
        for (int col = 0; col < 16; col += 4) {
            m[col] += tx * m[col + 3];
            m[col + 1] += ty * m[col + 3];
        }

        float[] out = matrix;
        // out = p * m in column-major order: element (row, col) is the row of p dotted with the
        // column of m.
        for (int col = 0; col < 16; col += 4) {
            for (int row = 0; row < 4; row++) {
                out[col + row] = p[row] * m[col] + p[4 + row] * m[col + 1]
                        + p[8 + row] * m[col + 2] + p[12 + row] * m[col + 3];
            }
        }
    }
}
