/*
 * Stand-in for the native engine and renderer (libNdkGLRenderer), which is not part of this
 * project. It draws nothing and runs no game.
 *
 * ndkInit does what the engine's start-up must do for the Java side to run:
 *   sys_init(1)     game id 1,
 *   rnk_init(3)     three local ranking tables,
 *   ad_init(1, -1)  ad app number 1, banner added on top of the layout's children.
 * Every other method keeps its last arguments in a system property named after the method,
 * where a test can read them.
 */
#include <jni.h>
#include <stdio.h>

static void keep(JNIEnv *env, const char *name, const char *value)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty",
        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, sys, set,
        (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, value));
}

static void call(JNIEnv *env, jobject thiz, const char *name, const char *sig, int a, int b)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, name, sig), a, b);
}

JNIEXPORT void JNICALL Java_com_brirator_magicalrays_MainActivity_ndkInit(JNIEnv *env, jobject thiz)
{
    call(env, thiz, "sys_init", "(I)V", 1, 0);
    call(env, thiz, "rnk_init", "(I)V", 3, 0);
    call(env, thiz, "ad_init", "(II)V", 1, -1);
}

JNIEXPORT void JNICALL Java_com_brirator_magicalrays_MainActivity_ndkPause(JNIEnv *env, jobject thiz,
    jobject sys, jobject rnk)
{
    char s[64];
    snprintf(s, sizeof s, "%d %d", sys != NULL, rnk != NULL);
    keep(env, "ndkPause", s);
}

JNIEXPORT void JNICALL Java_com_brirator_magicalrays_MainActivity_ndkOnSurfaceCreated(JNIEnv *env,
    jobject thiz, jint gl_width, jint gl_height, jfloat lib_scale, jobject sys, jobject rnk)
{
    char s[128];
    snprintf(s, sizeof s, "%d %d %g %d %d", gl_width, gl_height, lib_scale, sys != NULL, rnk != NULL);
    keep(env, "ndkOnSurfaceCreated", s);
}

JNIEXPORT void JNICALL Java_com_brirator_magicalrays_MainActivity_ndkOnSurfaceChanged(JNIEnv *env,
    jobject thiz, jint gl_width, jint gl_height, jint gl_fbuf_width, jint gl_fbuf_height, jfloat lib_scale)
{
    char s[128];
    snprintf(s, sizeof s, "%d %d %d %d %g", gl_width, gl_height, gl_fbuf_width, gl_fbuf_height, lib_scale);
    keep(env, "ndkOnSurfaceChanged", s);
}

JNIEXPORT void JNICALL Java_com_brirator_magicalrays_MainActivity_ndkOnDrawFrame(JNIEnv *env,
    jobject thiz, jobject sys, jobject rnk, jint frames)
{
    char s[64];
    snprintf(s, sizeof s, "%d", frames);
    keep(env, "ndkOnDrawFrame", s);
}

JNIEXPORT void JNICALL Java_com_brirator_magicalrays_MainActivity_ndkKeyEvent(JNIEnv *env,
    jobject thiz, jint minor, jint major, jint key_code)
{
    char s[64];
    snprintf(s, sizeof s, "%d %d %d", minor, major, key_code);
    keep(env, "ndkKeyEvent", s);
}

JNIEXPORT void JNICALL Java_com_brirator_magicalrays_MainActivity_ndkTouchEvent(JNIEnv *env,
    jobject thiz, jint minor, jint id, jfloat x, jfloat y)
{
    char s[128];
    snprintf(s, sizeof s, "%d %d %g %g", minor, id, x, y);
    keep(env, "ndkTouchEvent", s);
}

JNIEXPORT void JNICALL Java_com_brirator_magicalrays_MainActivity_ndkAcceleEvent(JNIEnv *env,
    jobject thiz, jlong event_time, jfloat ax, jfloat ay, jfloat az)
{
    char s[128];
    snprintf(s, sizeof s, "%lld %g %g %g", (long long)event_time, ax, ay, az);
    keep(env, "ndkAcceleEvent", s);
}
