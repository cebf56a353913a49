/*
 * Checks the built-in programs of ksglc on Mesa's software renderer, with a GLES 2 context and
 * no display: each id links and has the names its callers look up, an unknown id gives 0, and
 * the pick pass writes its colour exactly.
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

static void pick_colour(void) {
    GLuint program = Java_ksm_plylab_shader_kgc_makeShader(NULL, NULL, current = 4, 0), fbo, texture;
    const GLfloat identity[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    const GLfloat centre[3] = {0, 0, 0};
    GLubyte pixel[4] = {0};
    glGenTextures(1, &texture);
    glBindTexture(GL_TEXTURE_2D, texture);
    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 16, 16, 0, GL_RGBA, GL_UNSIGNED_BYTE, NULL);
    glGenFramebuffers(1, &fbo);
    glBindFramebuffer(GL_FRAMEBUFFER, fbo);
    glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
    glViewport(0, 0, 16, 16);
    glClearColor(0, 0, 0, 1);
    glClear(GL_COLOR_BUFFER_BIT);
    glUseProgram(program);
    glUniformMatrix4fv(glGetUniformLocation(program, "u_MVP"), 1, GL_FALSE, identity);
    /* Id 123 of QuakeModel.assignColors. */
    glUniform3f(glGetUniformLocation(program, "u_ColorFull"), 0.3f, 0.2f, 0.1f);
    glUniform1f(glGetUniformLocation(program, "uAlpha"), 1.0f);
    glVertexAttribPointer(glGetAttribLocation(program, "a_Position"), 3, GL_FLOAT, GL_FALSE, 0, centre);
    glEnableVertexAttribArray(glGetAttribLocation(program, "a_Position"));
    glDrawArrays(GL_POINTS, 0, 1);
    glReadPixels(8, 8, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
    /* QuakeRenderer.colorIndex rounds each channel to tenths. */
    check(tenths(pixel[0]) == 3 && tenths(pixel[1]) == 2 && tenths(pixel[2]) == 1, "pick colour", "0.3,0.2,0.1");
}

int main(void) {
    static const char *const lit[] = {"a_Position", "a_Normal", NULL};
    static const char *const litUniforms[] = {"u_MVPMatrix", "u_NormalMatrix", "u_LightPos", NULL};
    static const char *const earth[] = {"a_Position", "a_Normal", "a_texCoords", NULL};
    static const char *const earthUniforms[] = {"u_MVPMatrix", "u_NormalMatrix", "u_LightPos",
                                                "u_texId0", "u_texId1", "u_texId2", NULL};
    static const char *const sprite[] = {"a_Position", "a_texCoords", NULL};
    static const char *const spriteUniforms[] = {"u_MVPMatrix", "u_texId", NULL};
    static const char *const point[] = {"a_Position", NULL};
    static const char *const pointUniforms[] = {"u_MVP", "u_ColorFull", "u_Magni", "u_texId", "uAlpha", "u_time", NULL};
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
    printf("shaders: %d passed, %d failed\n", passed, failed);
    return failed != 0;
}
