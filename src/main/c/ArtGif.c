#include <jni.h>

/*
 * Writes into ref the indices where pixel1 and pixel2 differ, in increasing order, followed by
 * -1 when there is room. color is unused.
 */
JNIEXPORT jintArray JNICALL
Java_vila_app_artgif_util_BitmapUtil_makeMaskPixel(JNIEnv *env, jclass clazz, jintArray pixel1,
        jintArray pixel2, jintArray ref, jint w, jint h, jint color) {
    jint *p1 = (*env)->GetIntArrayElements(env, pixel1, NULL);
    jint *p2 = (*env)->GetIntArrayElements(env, pixel2, NULL);
    jint *out = (*env)->GetIntArrayElements(env, ref, NULL);
    jint i, k = 0;

    for (i = 0; i < w * h; i++)
        if (p1[i] != p2[i]) out[k++] = i;
    if (k < w * h) out[k] = -1;
    (*env)->ReleaseIntArrayElements(env, ref, out, 0);
    (*env)->ReleaseIntArrayElements(env, pixel2, p2, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, pixel1, p1, JNI_ABORT);
    return ref;
}
