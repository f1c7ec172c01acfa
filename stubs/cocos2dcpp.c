/*
 * Stand-in for the game's native library, libcocos2dcpp: each of SameGame's native methods only
 * logs its own name with android.util.Log.d under the tag "cocos2dcpp".
 */
#include <jni.h>

static void logName(JNIEnv *env, const char *name) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "cocos2dcpp"), (*env)->NewStringUTF(env, name));
}

JNIEXPORT void JNICALL Java_com_brarano_samegame_SameGame_checkPayState(JNIEnv *env, jclass cls) {
    logName(env, "checkPayState");
}

JNIEXPORT void JNICALL Java_com_brarano_samegame_SameGame_cancelPay(JNIEnv *env, jclass cls) {
    logName(env, "cancelPay");
}

JNIEXPORT void JNICALL Java_com_brarano_samegame_SameGame_confirmExitGame(JNIEnv *env, jclass cls) {
    logName(env, "confirmExitGame");
}
