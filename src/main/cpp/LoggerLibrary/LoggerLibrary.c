/*
 * LoggerLibrary: the app's log. Each write appends one line, "date time [tag] text", to the
 * day's file "<yyyymmdd>.log" in the log folder that StorageManagerLibrary hands over through
 * logger_set_folder() when the storage is initialized. Until a folder is known, lines go to
 * stderr. Any thread may write, before or after initialize.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static char sFolder[PATH_MAX];
static char sTag[64] = "app";

/* Called by StorageManagerLibrary with the log root it was given. */
void logger_set_folder(const char *folder)
{
    pthread_mutex_lock(&sLock);
    snprintf(sFolder, sizeof(sFolder), "%s", folder ? folder : "");
    pthread_mutex_unlock(&sLock);
}

static void logger_write(const char *text)
{
    struct timeval now;
    struct tm tm;
    char path[PATH_MAX + 16];
    FILE *out = NULL;

    gettimeofday(&now, NULL);
    localtime_r(&now.tv_sec, &tm);
    pthread_mutex_lock(&sLock);
    if (sFolder[0] != '\0') {
        snprintf(path, sizeof(path), "%s/%04d%02d%02d.log", sFolder,
                 tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday);
        out = fopen(path, "a");
    }
    fprintf(out ? out : stderr, "%04d-%02d-%02d %02d:%02d:%02d.%03ld [%s] %s\n",
            tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec,
            (long)(now.tv_usec / 1000), sTag, text);
    if (out) {
        fclose(out);
    }
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_logger_Logger_initialize(JNIEnv *env, jclass cls, jstring tag)
{
    const char *utf = tag ? (*env)->GetStringUTFChars(env, tag, NULL) : NULL;
    int errorCode = (utf && utf[0]) ? 0 : -1;

    if (errorCode == 0) {
        pthread_mutex_lock(&sLock);
        snprintf(sTag, sizeof(sTag), "%s", utf);
        pthread_mutex_unlock(&sLock);
    }
    if (utf) {
        (*env)->ReleaseStringUTFChars(env, tag, utf);
    }
    char result[32];
    snprintf(result, sizeof(result), "{\"errorCode\":%d}", errorCode);
    return (*env)->NewStringUTF(env, result);
}

JNIEXPORT void JNICALL Java_com_dalvolor_logger_Logger_write(JNIEnv *env, jclass cls, jstring text)
{
    if (text == NULL) {
        return;
    }
    const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
    if (utf) {
        logger_write(utf);
        (*env)->ReleaseStringUTFChars(env, text, utf);
    }
}
