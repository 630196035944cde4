#include <jni.h>

/*
 * Writes into ref the indices where pixel1 and pixel2 differ, in increasing order, followed by
 * -1 when there is room. color is unused.
 */
JNIEXPORT jintArray JNICALL
Java_vila_app_artgif_util_BitmapUtil_makeMaskPixel(JNIEnv *env, jclass clazz, jintArray pixel1,
        jintArray pixel2, jintArray ref, jint w, jint h, jint color) {
    jsize n = w * h;
    jsize len = (*env)->GetArrayLength(env, ref);
    jint *p1 = (*env)->GetIntArrayElements(env, pixel1, NULL);
    jint *p2 = (*env)->GetIntArrayElements(env, pixel2, NULL);
    jint *out = (*env)->GetIntArrayElements(env, ref, NULL);
    jsize i, k = 0;

    (void) clazz;
    (void) color;
    if (p1 != NULL && p2 != NULL && out != NULL) {
        if (n > (*env)->GetArrayLength(env, pixel1)) n = (*env)->GetArrayLength(env, pixel1);
        if (n > (*env)->GetArrayLength(env, pixel2)) n = (*env)->GetArrayLength(env, pixel2);
        for (i = 0; i < n && k < len; i++)
            if (p1[i] != p2[i]) out[k++] = i;
        if (k < len) out[k] = -1;
    }
    if (out != NULL) (*env)->ReleaseIntArrayElements(env, ref, out, 0);
    if (p2 != NULL) (*env)->ReleaseIntArrayElements(env, pixel2, p2, JNI_ABORT);
    if (p1 != NULL) (*env)->ReleaseIntArrayElements(env, pixel1, p1, JNI_ABORT);
    return ref;
}
