/*
 * Stand-in for the native GL recorder "glshim" (a device-level part, not the real recorder).
 * A small JNI library built from this file in the Maven build (target/native/libglshim.so): it
 * binds the native methods of eldaro.Initializer and eldaro.NativeRunnable and hands each call to
 * the Java class glshim.GlShim (stubs/glshim/GlShim.java), which answers the recorder's
 * broadcasts with plain files.
 */
#include <jni.h>

static jclass shim(JNIEnv *env) {
    return (*env)->FindClass(env, "glshim/GlShim");
}

static void callVoid(JNIEnv *env, const char *name, const char *sig, jvalue *args) {
    jclass cls = shim(env);
    if (cls == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (m != NULL) (*env)->CallStaticVoidMethodA(env, cls, m, args);
}

JNIEXPORT void JNICALL Java_eldaro_Initializer_nSetContext(JNIEnv *env, jclass c, jobject ctx) {
    jvalue a[1]; a[0].l = ctx;
    callVoid(env, "setContext", "(Landroid/content/Context;)V", a);
}

JNIEXPORT jboolean JNICALL Java_eldaro_Initializer_nIsRecording(JNIEnv *env, jclass c) {
    jclass cls = shim(env);
    if (cls == NULL) return JNI_FALSE;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "isRecording", "()Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, cls, m);
}

JNIEXPORT void JNICALL Java_eldaro_Initializer_nPauseRecording(JNIEnv *env, jclass c) {
    callVoid(env, "pauseRecording", "()V", NULL);
}

JNIEXPORT void JNICALL Java_eldaro_Initializer_nResumeRecording(JNIEnv *env, jclass c) {
    callVoid(env, "resumeRecording", "()V", NULL);
}

JNIEXPORT void JNICALL Java_eldaro_Initializer_nSetBitrateLimit(JNIEnv *env, jclass c, jint bitrate) {
    jvalue a[1]; a[0].i = bitrate;
    callVoid(env, "setBitrateLimit", "(I)V", a);
}

JNIEXPORT void JNICALL Java_eldaro_Initializer_nSetAudioEnabled(JNIEnv *env, jclass c, jboolean enabled) {
    jvalue a[1]; a[0].z = enabled;
    callVoid(env, "setAudioEnabled", "(Z)V", a);
}

/* NativeRunnable wraps a native callback; the stand-in posts none, so cbRun is never set. */
JNIEXPORT void JNICALL Java_eldaro_NativeRunnable_nRun(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_eldaro_NativeRunnable_nFinalize(JNIEnv *env, jobject self) {
}
