/*
 * Plain stand-in for the native game runtime `libavatar.so` (a whole game engine that is not
 * rebuilt here). It implements only the native methods that vn.prinonix.diemky.Native calls,
 * logs each call under the tag "runtime" through android.util.Log, and draws a frame of one
 * plain colour. The bundled server blob is kept as opaque bytes: nothing decodes it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>

#define FRAME_COLOUR ((jint) 0xff2e7d32)

static int width, height, counter;
static jbyte *serverEnc;

static void say(JNIEnv *env, const char *fmt, ...) {
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "runtime"),
            (*env)->NewStringUTF(env, line));
}

/* Logs fmt with the string s in it; a null s shows as "null". */
static void sayString(JNIEnv *env, const char *fmt, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
    say(env, fmt, c);
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_vn_prinonix_diemky_Native_setHd(JNIEnv *env, jclass c, jstring family, jint mode) {
    const char *f = (*env)->GetStringUTFChars(env, family, NULL);
    say(env, "hd %s %d", f, mode);
    (*env)->ReleaseStringUTFChars(env, family, f);
}

JNIEXPORT void JNICALL Java_vn_prinonix_diemky_Native_setServer(JNIEnv *env, jclass c, jstring value) {
    sayString(env, "server %s", value);
}

JNIEXPORT jboolean JNICALL Java_vn_prinonix_diemky_Native_setServerEnc(JNIEnv *env, jclass c, jbyteArray data) {
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    say(env, "serverEnc %d bytes", n);
    if (n <= 0) return JNI_FALSE;
    free(serverEnc);
    serverEnc = malloc(n);
    (*env)->GetByteArrayRegion(env, data, 0, n, serverEnc);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_vn_prinonix_diemky_Native_start(JNIEnv *env, jclass c, jobject assets,
        jstring dataDir, jint w, jint h) {
    const char *dir = (*env)->GetStringUTFChars(env, dataDir, NULL);
    struct stat st;
    int ok = w > 0 && h > 0 && stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
    say(env, "start %dx%d %s", w, h, dir);
    (*env)->ReleaseStringUTFChars(env, dataDir, dir);
    if (!ok) return JNI_FALSE;
    width = w;
    height = h;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_vn_prinonix_diemky_Native_vsync(JNIEnv *env, jclass c, jlong now) {
    if (width > 0) counter++;
}

JNIEXPORT void JNICALL Java_vn_prinonix_diemky_Native_post(JNIEnv *env, jclass c, jint tag, jint x, jint y) {
    say(env, "post %d %d %d", tag, x, y);
}

JNIEXPORT void JNICALL Java_vn_prinonix_diemky_Native_textDone(JNIEnv *env, jclass c, jboolean ok, jstring text) {
    sayString(env, ok ? "textDone 1 %s" : "textDone 0 %s", text);
}

JNIEXPORT jint JNICALL Java_vn_prinonix_diemky_Native_frameSize(JNIEnv *env, jclass c) {
    return width > 0 ? (width << 16) | height : 0;
}

JNIEXPORT jint JNICALL Java_vn_prinonix_diemky_Native_copyFrame(JNIEnv *env, jclass c, jobject bitmap, jint prev) {
    if (counter != prev) {
        jclass b = (*env)->GetObjectClass(env, bitmap);
        (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, b, "eraseColor", "(I)V"), FRAME_COLOUR);
    }
    return counter;
}
