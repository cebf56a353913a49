/*
 * Checks the built-in programs of ksglc on Mesa's software renderer, with a GLES 2 context and
 * no display: each id links and has the names its callers look up, an unknown id gives 0, the
 * pick pass writes its colour exactly, a stored quake shows, and the earth is lit toward the sun.
 */
#include <stdio.h>
#include <EGL/egl.h>
#include <EGL/eglext.h>
#include <GLES2/gl2.h>

int Java_ksm_plylab_shader_kgc_makeShader(void *env, void *cls, int id, int unused);

static int passed, failed, current;

static void check(int ok, const char *what, const char *name) {
    if (ok) {
        passed++;
    } else {
        failed++;
        printf("FAILED: program %d: %s %s\n", current, what, name);
    }
}

static void names(int id, const char *const *attributes, const char *const *uniforms) {
    GLint status = 0;
    GLuint program = Java_ksm_plylab_shader_kgc_makeShader(NULL, NULL, current = id, 0);
    check(program != 0, "made", "");
    glGetProgramiv(program, GL_LINK_STATUS, &status);
    check(status == GL_TRUE, "linked", "");
    for (; *attributes; attributes++) {
        check(glGetAttribLocation(program, *attributes) >= 0, "attribute", *attributes);
    }
    for (; *uniforms; uniforms++) {
        check(glGetUniformLocation(program, *uniforms) >= 0, "uniform", *uniforms);
    }
}

static int tenths(GLubyte channel) {
    return (int) (channel * 10 / 255.0f + 0.5f);
}

static const GLfloat identity[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

/* A 16x16 colour target, cleared to black. */
static void target(void) {
    GLuint fbo, texture;
    glGenTextures(1, &texture);
    glBindTexture(GL_TEXTURE_2D, texture);
    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 16, 16, 0, GL_RGBA, GL_UNSIGNED_BYTE, NULL);
    glGenFramebuffers(1, &fbo);
    glBindFramebuffer(GL_FRAMEBUFFER, fbo);
    glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
    glViewport(0, 0, 16, 16);
    glClearColor(0, 0, 0, 1);
    glClear(GL_COLOR_BUFFER_BIT);
}

/* A 1x1 opaque grey texture of the given value on a texture unit. */
static void grey(GLenum unit, GLubyte value) {
    const GLubyte texel[4] = {value, value, value, 255};
    GLuint texture;
    glActiveTexture(unit);
    glGenTextures(1, &texture);
    glBindTexture(GL_TEXTURE_2D, texture);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 1, 1, 0, GL_RGBA, GL_UNSIGNED_BYTE, texel);
}

static void centre(GLubyte *pixel) {
    glReadPixels(8, 8, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
}

static void pick_colour(void) {
    GLuint program = Java_ksm_plylab_shader_kgc_makeShader(NULL, NULL, current = 4, 0);
    const GLfloat origin[3] = {0, 0, 0};
    GLubyte pixel[4] = {0};
    target();
    glUseProgram(program);
    glUniformMatrix4fv(glGetUniformLocation(program, "u_MVP"), 1, GL_FALSE, identity);
    /* Id 123 of QuakeModel.assignColors. */
    glUniform3f(glGetUniformLocation(program, "u_ColorFull"), 0.3f, 0.2f, 0.1f);
    glUniform1f(glGetUniformLocation(program, "uAlpha"), 1.0f);
    glVertexAttribPointer(glGetAttribLocation(program, "a_Position"), 3, GL_FLOAT, GL_FALSE, 0, origin);
    glEnableVertexAttribArray(glGetAttribLocation(program, "a_Position"));
    glDrawArrays(GL_POINTS, 0, 1);
    centre(pixel);
    /* QuakeRenderer.colorIndex rounds each channel to tenths. */
    check(tenths(pixel[0]) == 3 && tenths(pixel[1]) == 2 && tenths(pixel[2]) == 1, "pick colour", "0.3,0.2,0.1");
}

/* A stored quake comes with u_ColorFull 0; under a white texture it still shows. */
static void stored_point(void) {
    GLuint program = Java_ksm_plylab_shader_kgc_makeShader(NULL, NULL, current = 3, 0);
    const GLfloat origin[3] = {0, 0, 0};
    GLubyte pixel[4] = {0};
    target();
    grey(GL_TEXTURE0, 255);
    glUseProgram(program);
    glUniformMatrix4fv(glGetUniformLocation(program, "u_MVP"), 1, GL_FALSE, identity);
    glUniform3f(glGetUniformLocation(program, "u_ColorFull"), 0, 0, 0);
    glUniform1f(glGetUniformLocation(program, "u_Magni"), 2.5f);
    glUniform1f(glGetUniformLocation(program, "uAlpha"), 1.0f);
    glUniform1i(glGetUniformLocation(program, "u_texId"), 0);
    glVertexAttribPointer(glGetAttribLocation(program, "a_Position"), 3, GL_FLOAT, GL_FALSE, 0, origin);
    glEnableVertexAttribArray(glGetAttribLocation(program, "a_Position"));
    glDrawArrays(GL_POINTS, 0, 1);
    centre(pixel);
    check(pixel[0] > 200 && pixel[1] > 200 && pixel[2] > 200, "stored point shows", "u_ColorFull 0");
}

/*
 * The earth with a white day map, a black night map and no clouds, seen from the default camera
 * turned to yaw 90 (eye at 23, 0, 0, up z), the sun along world y. MeshObject.drawMesh sends the
 * view (identity model) as u_MVMatrix; here the projection undoes it, so u_MVPMatrix and its
 * inverse transposed, u_NormalMatrix, are identity. A normal toward the sun shows day, one away
 * from it night.
 */
static void lit_side(void) {
    static const GLfloat view[16] = {0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -23, 1};
    static const GLfloat square[12] = {-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0};
    static const GLfloat toward[12] = {0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0};
    static const GLfloat away[12] = {0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0};
    const GLfloat *normals[2] = {toward, away};
    GLuint program = Java_ksm_plylab_shader_kgc_makeShader(NULL, NULL, current = 1, 0);
    GLubyte pixel[4] = {0};
    int side;
    glUseProgram(program);
    glUniformMatrix4fv(glGetUniformLocation(program, "u_MVPMatrix"), 1, GL_FALSE, identity);
    glUniformMatrix4fv(glGetUniformLocation(program, "u_MVMatrix"), 1, GL_FALSE, view);
    glUniformMatrix4fv(glGetUniformLocation(program, "u_NormalMatrix"), 1, GL_FALSE, identity);
    /* The sun in eye space: the view times (0, 1, 0, 0), as GaiaRenderer's clipPos. */
    glUniform3f(glGetUniformLocation(program, "u_LightPos"), 1, 0, 0);
    grey(GL_TEXTURE0, 255);
    grey(GL_TEXTURE1, 0);
    grey(GL_TEXTURE2, 0);
    glUniform1i(glGetUniformLocation(program, "u_texId0"), 0);
    glUniform1i(glGetUniformLocation(program, "u_texId1"), 1);
    glUniform1i(glGetUniformLocation(program, "u_texId2"), 2);
    glVertexAttribPointer(glGetAttribLocation(program, "a_Position"), 3, GL_FLOAT, GL_FALSE, 0, square);
    glEnableVertexAttribArray(glGetAttribLocation(program, "a_Position"));
    glVertexAttrib2f(glGetAttribLocation(program, "a_texCoords"), 0.5f, 0.5f);
    for (side = 0; side < 2; side++) {
        target();
        glVertexAttribPointer(glGetAttribLocation(program, "a_Normal"), 3, GL_FLOAT, GL_FALSE, 0, normals[side]);
        glEnableVertexAttribArray(glGetAttribLocation(program, "a_Normal"));
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        centre(pixel);
        check(side == 0 ? pixel[0] > 230 : pixel[0] < 25, "lit side", side == 0 ? "toward the sun" : "away");
    }
}

int main(void) {
    static const char *const lit[] = {"a_Position", "a_Normal", NULL};
    static const char *const litUniforms[] = {"u_MVPMatrix", "u_MVMatrix", "u_LightPos", NULL};
    static const char *const earth[] = {"a_Position", "a_Normal", "a_texCoords", NULL};
    static const char *const earthUniforms[] = {"u_MVPMatrix", "u_MVMatrix", "u_LightPos",
                                                "u_texId0", "u_texId1", "u_texId2", NULL};
    static const char *const sprite[] = {"a_Position", "a_texCoords", NULL};
    static const char *const spriteUniforms[] = {"u_MVPMatrix", "u_texId", NULL};
    static const char *const point[] = {"a_Position", NULL};
    static const char *const pointUniforms[] = {"u_MVP", "u_Magni", "u_texId", "uAlpha", "u_time", NULL};
    static const char *const pickUniforms[] = {"u_MVP", "u_ColorFull", "uAlpha", NULL};
    static const EGLint version[] = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE};
    EGLDisplay display = eglGetPlatformDisplay(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY, NULL);
    EGLContext context;
    if (!eglInitialize(display, NULL, NULL) || !eglBindAPI(EGL_OPENGL_ES_API)) {
        printf("FAILED: no EGL display\n");
        return 1;
    }
    context = eglCreateContext(display, EGL_NO_CONFIG_KHR, EGL_NO_CONTEXT, version);
    if (!eglMakeCurrent(display, EGL_NO_SURFACE, EGL_NO_SURFACE, context)) {
        printf("FAILED: no GLES 2 context\n");
        return 1;
    }
    printf("Shader check on %s\n", glGetString(GL_RENDERER));
    names(0, lit, litUniforms);
    names(1, earth, earthUniforms);
    names(2, sprite, spriteUniforms);
    names(5, sprite, spriteUniforms);
    names(3, point, pointUniforms);
    names(4, point, pickUniforms);
    check(Java_ksm_plylab_shader_kgc_makeShader(NULL, NULL, 6, 0) == 0, "unknown id", "6");
    check(Java_ksm_plylab_shader_kgc_makeShader(NULL, NULL, -1, 0) == 0, "unknown id", "-1");
    pick_colour();
    stored_point();
    lit_side();
    printf("shaders: %d passed, %d failed\n", passed, failed);
    return failed != 0;
}
