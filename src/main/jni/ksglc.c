/*
 * ksglc: the built-in GLSL ES 1.00 programs of the wallpaper, made by kgc.makeShader(id, 0).
 * 0 atmosphere, 1 earth, 2 sun and 5 flare sprites, 3 quake points, 4 quake pick pass.
 */
#include <jni.h>
#include <GLES2/gl2.h>

/* Normals go to eye space through the model-view matrix; u_LightPos is the sun's direction there. */
#define LIT_VERTEX \
    "uniform mat4 u_MVPMatrix;\n" \
    "uniform mat4 u_MVMatrix;\n" \
    "uniform vec3 u_LightPos;\n" \
    "attribute vec4 a_Position;\n" \
    "attribute vec3 a_Normal;\n" \
    "varying vec3 v_Normal;\n" \
    "varying float v_Light;\n" \
    "void lit() {\n" \
    "  v_Normal = normalize((u_MVMatrix * vec4(a_Normal, 0.0)).xyz);\n" \
    "  v_Light = smoothstep(-0.1, 0.2, dot(v_Normal, normalize(u_LightPos)));\n" \
    "  gl_Position = u_MVPMatrix * a_Position;\n" \
    "}\n"

static const char *const ATMOSPHERE_VS = LIT_VERTEX
    "void main() { lit(); }\n";
static const char *const ATMOSPHERE_FS =
    "precision mediump float;\n"
    "varying vec3 v_Normal;\n"
    "varying float v_Light;\n"
    "void main() {\n"
    "  float rim = 1.0 - abs(normalize(v_Normal).z);\n"
    "  gl_FragColor = vec4(0.35, 0.6, 1.0, rim * (0.2 + 0.8 * v_Light));\n"
    "}\n";

static const char *const EARTH_VS = LIT_VERTEX
    "attribute vec2 a_texCoords;\n"
    "varying vec2 v_TexCoord;\n"
    "void main() { lit(); v_TexCoord = a_texCoords; }\n";
/* Day map on the lit side, night map on the dark side, clouds over both. */
static const char *const EARTH_FS =
    "precision mediump float;\n"
    "uniform sampler2D u_texId0;\n"
    "uniform sampler2D u_texId1;\n"
    "uniform sampler2D u_texId2;\n"
    "varying vec2 v_TexCoord;\n"
    "varying float v_Light;\n"
    "void main() {\n"
    "  vec3 ground = mix(texture2D(u_texId1, v_TexCoord).rgb, texture2D(u_texId0, v_TexCoord).rgb, v_Light);\n"
    "  float cloud = texture2D(u_texId2, v_TexCoord).r;\n"
    "  gl_FragColor = vec4(mix(ground, vec3(0.1 + 0.9 * v_Light), cloud * 0.8), 1.0);\n"
    "}\n";

static const char *const SPRITE_VS =
    "uniform mat4 u_MVPMatrix;\n"
    "attribute vec4 a_Position;\n"
    "attribute vec2 a_texCoords;\n"
    "varying vec2 v_TexCoord;\n"
    "void main() { v_TexCoord = a_texCoords; gl_Position = u_MVPMatrix * a_Position; }\n";
static const char *const SPRITE_FS =
    "precision mediump float;\n"
    "uniform sampler2D u_texId;\n"
    "varying vec2 v_TexCoord;\n"
    "void main() { gl_FragColor = texture2D(u_texId, v_TexCoord); }\n";

/* u_time is 0 for old quakes; recent ones pulse with it. Points behind the globe get uAlpha <= 0. */
static const char *const POINT_VS =
    "uniform mat4 u_MVP;\n"
    "uniform float u_Magni;\n"
    "uniform float u_time;\n"
    "attribute vec4 a_Position;\n"
    "void main() {\n"
    "  float pulse = u_time > 0.0 ? 0.5 + 0.5 * sin(u_time * 0.006) : 0.0;\n"
    "  gl_PointSize = u_Magni * 4.0 * (1.0 + pulse);\n"
    "  gl_Position = u_MVP * a_Position;\n"
    "}\n";
/* The texture alone colours a point, so stored quakes, sent with u_ColorFull 0, show as fetched ones do. */
static const char *const POINT_FS =
    "precision mediump float;\n"
    "uniform float uAlpha;\n"
    "uniform sampler2D u_texId;\n"
    "void main() {\n"
    "  vec4 texel = texture2D(u_texId, gl_PointCoord);\n"
    "  gl_FragColor = vec4(texel.rgb, texel.a * clamp(uAlpha, 0.0, 1.0));\n"
    "}\n";

/* The pick pass writes the picking colour exactly. */
static const char *const PICK_VS =
    "uniform mat4 u_MVP;\n"
    "attribute vec4 a_Position;\n"
    "void main() { gl_PointSize = 12.0; gl_Position = u_MVP * a_Position; }\n";
static const char *const PICK_FS =
    "precision highp float;\n"
    "uniform vec3 u_ColorFull;\n"
    "uniform float uAlpha;\n"
    "void main() { gl_FragColor = vec4(u_ColorFull, uAlpha); }\n";

static const char *const *const PROGRAMS[][2] = {
    {&ATMOSPHERE_VS, &ATMOSPHERE_FS},
    {&EARTH_VS, &EARTH_FS},
    {&SPRITE_VS, &SPRITE_FS},
    {&POINT_VS, &POINT_FS},
    {&PICK_VS, &PICK_FS},
    {&SPRITE_VS, &SPRITE_FS},
};

static GLuint compile(GLenum type, const char *source) {
    GLuint shader = glCreateShader(type);
    GLint status = 0;
    if (shader == 0) {
        return 0;
    }
    glShaderSource(shader, 1, &source, NULL);
    glCompileShader(shader);
    glGetShaderiv(shader, GL_COMPILE_STATUS, &status);
    if (status == 0) {
        glDeleteShader(shader);
        return 0;
    }
    return shader;
}

/* Returns the linked program for id, or 0 for an unknown id or any failure. */
JNIEXPORT jint JNICALL Java_ksm_plylab_shader_kgc_makeShader(JNIEnv *env, jclass cls, jint id, jint unused) {
    GLuint vertex, fragment, program;
    GLint status = 0;
    if (id < 0 || id >= (jint) (sizeof(PROGRAMS) / sizeof(PROGRAMS[0]))) {
        return 0;
    }
    vertex = compile(GL_VERTEX_SHADER, *PROGRAMS[id][0]);
    fragment = compile(GL_FRAGMENT_SHADER, *PROGRAMS[id][1]);
    program = vertex && fragment ? glCreateProgram() : 0;
    if (program != 0) {
        glAttachShader(program, vertex);
        glAttachShader(program, fragment);
        glLinkProgram(program);
        glGetProgramiv(program, GL_LINK_STATUS, &status);
        if (status == 0) {
            glDeleteProgram(program);
            program = 0;
        }
    }
    /* Attached shaders live on with the program; the others go now. */
    if (vertex) glDeleteShader(vertex);
    if (fragment) glDeleteShader(fragment);
    return (jint) program;
}
