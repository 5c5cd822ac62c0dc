/*
 * PluginCommonsLibrary: keeps the configuration that the web app hands to every plugin at start,
 * for the life of the process. initialize answers {"errorCode":0}, or -1 for an empty config.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static char *sConfig = NULL;

JNIEXPORT jstring JNICALL Java_com_dalvolor_plugincommons_PluginCommons_initialize(JNIEnv *env, jobject self, jstring config)
{
    const char *utf = config ? (*env)->GetStringUTFChars(env, config, NULL) : NULL;
    int errorCode = (utf && utf[0]) ? 0 : -1;

    if (errorCode == 0) {
        pthread_mutex_lock(&sLock);
        free(sConfig);
        sConfig = strdup(utf);
        pthread_mutex_unlock(&sLock);
    }
    if (utf) {
        (*env)->ReleaseStringUTFChars(env, config, utf);
    }
    char result[32];
    snprintf(result, sizeof(result), "{\"errorCode\":%d}", errorCode);
    return (*env)->NewStringUTF(env, result);
}
