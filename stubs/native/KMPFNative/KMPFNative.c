/*
 * STAND-IN for the MFP SDK's logging bridge (libKMPFNative), which is not rebuilt here. It serves
 * the natives of com.jalrera.pagescopemobile.SdkLoggerforJs: initialize answers
 * {"errorCode":0}, and each log line handed to outputLog is passed back as the SDK's log output,
 * both through the object's callbacks from a native thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct message {
    JavaVM *vm;
    jobject target;
    const char *method;
    char *text;
};

static void *deliver(void *arg)
{
    struct message *m = arg;
    JNIEnv *env;
    (*m->vm)->AttachCurrentThread(m->vm, (void **)&env, NULL);
    jclass cls = (*env)->GetObjectClass(env, m->target);
    jmethodID method = (*env)->GetMethodID(env, cls, m->method, "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, m->target, method, (*env)->NewStringUTF(env, m->text));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteGlobalRef(env, m->target);
    (*m->vm)->DetachCurrentThread(m->vm);
    free(m->text);
    free(m);
    return NULL;
}

static void post(JNIEnv *env, jobject target, const char *method, const char *text)
{
    struct message *m = malloc(sizeof(*m));
    pthread_t thread;
    (*env)->GetJavaVM(env, &m->vm);
    m->target = (*env)->NewGlobalRef(env, target);
    m->method = method;
    m->text = strdup(text);
    if (pthread_create(&thread, NULL, deliver, m) == 0) {
        pthread_detach(thread);
    }
}

JNIEXPORT void JNICALL Java_com_jalrera_pagescopemobile_SdkLoggerforJs_jniInitialize(JNIEnv *env, jobject self, jobject obj)
{
    post(env, obj ? obj : self, "callbackInitialize", "{\"errorCode\":0}");
}

JNIEXPORT void JNICALL Java_com_jalrera_pagescopemobile_SdkLoggerforJs_jniOutputLog(JNIEnv *env, jobject self, jstring msg)
{
    const char *text = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
    post(env, self, "callbackOutputLog", text ? text : "");
    if (text) {
        (*env)->ReleaseStringUTFChars(env, msg, text);
    }
}
