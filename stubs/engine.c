/*
 * Stand-in for the game's native engine library, which is not rebuilt here. It implements only
 * NativeProxy.onAction: it logs each action's state (tag "engine") and, on a click (state 0),
 * dismisses the dialog it is given. Nulls reach it as given.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_android_support_NativeProxy_onAction(
        JNIEnv *env, jobject self, jint state, jobject ctx, jobject dialog) {
    char text[64];
    snprintf(text, sizeof text, "action state %d%s", state, dialog ? "" : ", no dialog");
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, text));
    if (state == 0 && dialog) {
        jmethodID dismiss = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dialog), "dismiss", "()V");
        (*env)->CallVoidMethod(env, dialog, dismiss);
    }
}
