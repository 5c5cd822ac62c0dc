/*
 * StorageManagerLibrary: the storage roots of the process and the sample asynchronous call.
 * initialize({"Log":dir,"Temp":dir}) keeps both roots (and points the logger at the log root);
 * before it, both paths read "". A temp folder name is "<day>-<unique>", where <day> counts days
 * since 1970-01-01 (UTC), so StorageManager can tell its age from the prefix. sampleAsyncMethod
 * blocks for SAMPLE_SECONDS unless cancel(key) ends it first.
 */
#include <errno.h>
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>

#define SAMPLE_SECONDS 2

void logger_set_folder(const char *folder); /* LoggerLibrary */

struct pending {
    const char *key;
    int cancelled;
    struct pending *next;
};

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t sCancelled = PTHREAD_COND_INITIALIZER;
static char sLogRoot[PATH_MAX];
static char sTempRoot[PATH_MAX];
static int sInitialized = 0;
static unsigned int sCounter = 0;
static struct pending *sPending = NULL;

/* Copies the string value of "key" in a flat JSON object into out; returns 0 if found. */
static int json_get_string(const char *json, const char *key, char *out, size_t size)
{
    char pattern[64];
    const char *p;
    size_t n = 0;

    snprintf(pattern, sizeof(pattern), "\"%s\"", key);
    p = strstr(json, pattern);
    if (p == NULL) {
        return -1;
    }
    p += strlen(pattern);
    while (*p == ' ' || *p == ':') {
        p++;
    }
    if (*p++ != '"') {
        return -1;
    }
    while (*p && *p != '"' && n + 1 < size) {
        char c = *p++;
        if (c == '\\' && *p) {
            c = *p++;
            if (c == 'n') c = '\n';
            else if (c == 't') c = '\t';
        }
        out[n++] = c;
    }
    out[n] = '\0';
    return *p == '"' ? 0 : -1;
}

static jstring result(JNIEnv *env, int errorCode)
{
    char text[32];
    snprintf(text, sizeof(text), "{\"errorCode\":%d}", errorCode);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_storagemanager_StorageManager_initialize(JNIEnv *env, jobject self, jstring param)
{
    char logRoot[PATH_MAX], tempRoot[PATH_MAX];
    const char *json = param ? (*env)->GetStringUTFChars(env, param, NULL) : NULL;
    int ok = json && json_get_string(json, "Log", logRoot, sizeof(logRoot)) == 0
                  && json_get_string(json, "Temp", tempRoot, sizeof(tempRoot)) == 0;

    if (json) {
        (*env)->ReleaseStringUTFChars(env, param, json);
    }
    if (!ok) {
        return result(env, -1);
    }
    pthread_mutex_lock(&sLock);
    strcpy(sLogRoot, logRoot);
    strcpy(sTempRoot, tempRoot);
    sInitialized = 1;
    pthread_mutex_unlock(&sLock);
    logger_set_folder(logRoot);
    return result(env, 0);
}

static jstring copy_root(JNIEnv *env, const char *root)
{
    char path[PATH_MAX];
    pthread_mutex_lock(&sLock);
    strcpy(path, root);
    pthread_mutex_unlock(&sLock);
    return (*env)->NewStringUTF(env, path);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_storagemanager_StorageManager_getLogFileRootPath(JNIEnv *env, jobject self)
{
    return copy_root(env, sLogRoot);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_storagemanager_StorageManager_getTempFileRootPath(JNIEnv *env, jobject self)
{
    return copy_root(env, sTempRoot);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_storagemanager_StorageManager_createTempFolderName(JNIEnv *env, jobject self)
{
    struct timeval now;
    unsigned int count;
    char name[64];

    gettimeofday(&now, NULL);
    pthread_mutex_lock(&sLock);
    count = ++sCounter;
    pthread_mutex_unlock(&sLock);
    snprintf(name, sizeof(name), "%ld-%08lx%04x", (long)(now.tv_sec / 86400),
             (unsigned long)((now.tv_sec % 86400) * 1000000L + now.tv_usec), count & 0xffff);
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_storagemanager_StorageManager_sampleAsyncMethod(JNIEnv *env, jobject self, jstring cancelKey)
{
    struct pending me = { NULL, 0, NULL };
    struct pending **link;
    struct timespec deadline;
    int initialized;

    pthread_mutex_lock(&sLock);
    initialized = sInitialized;
    pthread_mutex_unlock(&sLock);
    if (!initialized || cancelKey == NULL) {
        return result(env, initialized ? -1 : -2);
    }
    me.key = (*env)->GetStringUTFChars(env, cancelKey, NULL);
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += SAMPLE_SECONDS;

    pthread_mutex_lock(&sLock);
    me.next = sPending;
    sPending = &me;
    while (!me.cancelled) {
        if (pthread_cond_timedwait(&sCancelled, &sLock, &deadline) == ETIMEDOUT) {
            break;
        }
    }
    for (link = &sPending; *link != &me; link = &(*link)->next) {
    }
    *link = me.next;
    pthread_mutex_unlock(&sLock);

    (*env)->ReleaseStringUTFChars(env, cancelKey, me.key);
    return result(env, me.cancelled ? 2 : 0);
}

JNIEXPORT void JNICALL Java_com_dalvolor_storagemanager_StorageManager_cancel(JNIEnv *env, jobject self, jstring cancelKey)
{
    struct pending *p;
    const char *key;

    if (cancelKey == NULL) {
        return;
    }
    key = (*env)->GetStringUTFChars(env, cancelKey, NULL);
    pthread_mutex_lock(&sLock);
    for (p = sPending; p != NULL; p = p->next) {
        if (strcmp(p->key, key) == 0) {
            p->cancelled = 1;
        }
    }
    pthread_cond_broadcast(&sCancelled);
    pthread_mutex_unlock(&sLock);
    (*env)->ReleaseStringUTFChars(env, cancelKey, key);
}
