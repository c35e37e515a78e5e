/*
 * Stand-in for the native library "defrobnicate-aivi", which is outside code that cannot be had.
 * It answers every key look-up with null, so every hidden key is absent.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_obsatro_mydrive_commons_DefrobnicationNative_DefrobnicationNative_1getDefrobnicated(
        JNIEnv *env, jclass clazz, jint number) {
    (void) env;
    (void) clazz;
    (void) number;
    return NULL;
}
