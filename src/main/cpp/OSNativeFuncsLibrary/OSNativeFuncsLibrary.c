/*
 * OSNativeFuncsLibrary: loaded by NVDataManager before its settings are used. The Java side
 * declares no native method, so the library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
