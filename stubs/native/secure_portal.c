/*
 * Stand-in for the native library secure_portal, which can't be had here. Each JNI entry point
 * hands its call to the Java engine stubs.nativelib.Engine (stubs/java), which does the work.
 */
#include <jni.h>

static jclass engine(JNIEnv *env) {
    return (*env)->FindClass(env, "stubs/nativelib/Engine");
}

JNIEXPORT jint JNICALL Java_com_garvira_sportal_jni_JNILibSecurePortal_nativeExeCmd(
        JNIEnv *env, jclass cls, jstring cmd, jstring args, jbyteArray reply, jint maxlen) {
    jclass eng = engine(env);
    jmethodID m = (*env)->GetStaticMethodID(env, eng, "exeCmd", "(Ljava/lang/String;Ljava/lang/String;[BI)I");
    return (*env)->CallStaticIntMethod(env, eng, m, cmd, args, reply, maxlen);
}

JNIEXPORT jint JNICALL Java_com_garvira_sportal_jni_JNILibSecurePortal_nativeGetPort(
        JNIEnv *env, jclass cls, jint mode, jstring config, jint option) {
    jclass eng = engine(env);
    jmethodID m = (*env)->GetStaticMethodID(env, eng, "getPort", "(ILjava/lang/String;I)I");
    return (*env)->CallStaticIntMethod(env, eng, m, mode, config, option);
}

JNIEXPORT jint JNICALL Java_com_garvira_sportal_jni_LibSecurePortal_nativeLogWrite(
        JNIEnv *env, jclass cls, jbyteArray content, jint maxlen) {
    jclass eng = engine(env);
    jmethodID m = (*env)->GetStaticMethodID(env, eng, "logWrite", "([BI)I");
    return (*env)->CallStaticIntMethod(env, eng, m, content, maxlen);
}
