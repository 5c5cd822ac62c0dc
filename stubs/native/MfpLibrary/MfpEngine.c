/*
 * STAND-IN for the MFP print/scan SDK engine and the multifunction printer behind it, which are
 * not rebuilt here. It is linked into libMfpLibrary.so beside the app's own FileConverter part
 * and serves the natives of com.dalvolor.mfp.Mfp and com.dalvolor.mfp.DeviceManager.
 *
 * Every call returns at once; its answer comes a moment later from a native thread through the
 * class's static callback (callbackPrint(result, callbackId), ...), as JSON made from the call's
 * input: "errorCode" 0 done, 2 cancelled, -1 refused (bad input, no device there), -2 not
 * initialized.
 *  - The stand-in device lives on this machine: search, device info and status answer at any
 *    loopback address (127.x.x.x) and nowhere else; Mfp's initialize and print don't look at the
 *    address. A search at a loopback address reports it, {"ipAddr","deviceName","color"},
 *    then finishes; a search anywhere else (the broadcast address too) finds nothing. No network
 *    traffic is sent.
 *  - print takes the file at "printFilePath" into <dbPath>/mfp/spool; scan and search can be
 *    cancelled by their key while they run.
 *  - Settings (default, favourites, auth, display names, registered devices) are kept as files
 *    under <dbPath>/mfp. Favourite operations: 0 saves the default setting as favourite n, 1 reads
 *    it, 2 deletes it; reset first deletes every favourite.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define ANSWER_MS 20      /* a plain call answers after this */
#define FOUND_MS 50       /* a search reports the device after this */
#define RUN_MS 300        /* a search, print or scan runs this long */
#define MAX_DEVICES 16

struct waiter {
    char *key;
    int cancelled;
    struct waiter *next;
};

struct job {
    jclass cls;
    char *callbackId;
    char *method;
    char *result;
    int ms;
    struct waiter *waiter;   /* cancellable jobs only */
    char *found;             /* search: the device it reports */
    char *spoolFrom, *spoolTo;
};

static JavaVM *sVm;
static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t sCancelled = PTHREAD_COND_INITIALIZER;
static struct waiter *sWaiters;
static char sMfpDb[PATH_MAX];   /* "" until Mfp is initialized */
static char sDmDb[PATH_MAX];    /* "" until DeviceManager is initialized */

/* ---------- text and files ---------- */

static char *fmt(const char *format, ...)
{
    va_list args;
    char *text = NULL;
    va_start(args, format);
    if (vasprintf(&text, format, args) < 0) {
        text = NULL;
    }
    va_end(args);
    return text;
}

/* s as a JSON string literal. */
static char *quote(const char *s)
{
    char *out = malloc(strlen(s) * 6 + 3), *p = out;
    *p++ = '"';
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') {
            *p++ = '\\';
            *p++ = c;
        } else if (c < 0x20) {
            p += sprintf(p, "\\u%04x", c);
        } else {
            *p++ = c;
        }
    }
    strcpy(p, "\"");
    return out;
}

/* The first string value of "key" anywhere in json, unescaped; NULL if there is none. */
static char *json_string(const char *json, const char *key)
{
    char pattern[64];
    const char *p = json;
    snprintf(pattern, sizeof(pattern), "\"%s\"", key);
    while (p && (p = strstr(p, pattern)) != NULL) {
        p += strlen(pattern);
        while (*p == ' ' || *p == ':') p++;
        if (p[-1] != ':' && p[-1] != ' ') continue;
        if (*p != '"') continue;
        char *out = malloc(strlen(p)), *o = out;
        for (p++; *p && *p != '"'; p++) {
            if (*p == '\\' && p[1]) p++;
            *o++ = *p;
        }
        *o = '\0';
        return out;
    }
    return NULL;
}

static char *slurp(const char *path)
{
    FILE *in = fopen(path, "rb");
    char *text = NULL;
    long len;
    if (in == NULL) return NULL;
    if (fseek(in, 0, SEEK_END) == 0 && (len = ftell(in)) >= 0 && fseek(in, 0, SEEK_SET) == 0
            && (text = malloc(len + 1)) != NULL) {
        text[fread(text, 1, len, in)] = '\0';
    }
    fclose(in);
    return text;
}

static int spit(const char *path, const char *text)
{
    FILE *out = fopen(path, "wb");
    if (out == NULL) return -1;
    fputs(text, out);
    return fclose(out) == 0 ? 0 : -1;
}

static int copy_file(const char *from, const char *to)
{
    char buf[65536];
    size_t n;
    int ok = 1;
    FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
    if (out == NULL) {
        if (in) fclose(in);
        return -1;
    }
    while ((n = fread(buf, 1, sizeof(buf), in)) > 0) {
        ok &= fwrite(buf, 1, n, out) == n;
    }
    ok &= !ferror(in);
    fclose(in);
    return (fclose(out) == 0 && ok) ? 0 : -1;
}

/* <db>/mfp/<name>, or NULL before initialize. */
static char *store(const char *db, const char *name)
{
    char path[PATH_MAX];
    pthread_mutex_lock(&sLock);
    snprintf(path, sizeof(path), "%s", db);
    pthread_mutex_unlock(&sLock);
    return path[0] ? fmt("%s/mfp/%s", path, name) : NULL;
}

static int is_loopback(const char *address)
{
    return address && strncmp(address, "127.", 4) == 0;
}

static char *utf(JNIEnv *env, jstring s)
{
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *copy = strdup(chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static char *error(int code)
{
    return fmt("{\"errorCode\":%d}", code);
}

/* ---------- answering from a native thread ---------- */

static void sleep_ms(int ms)
{
    struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
    nanosleep(&t, NULL);
}

/* Waits ms, or less if the waiter is cancelled; returns whether it was. */
static int wait_cancellable(struct waiter *w, int ms)
{
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += ms / 1000;
    deadline.tv_nsec += (ms % 1000) * 1000000L;
    if (deadline.tv_nsec >= 1000000000L) {
        deadline.tv_sec++;
        deadline.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&sLock);
    while (!w->cancelled && pthread_cond_timedwait(&sCancelled, &sLock, &deadline) == 0) {
    }
    int cancelled = w->cancelled;
    pthread_mutex_unlock(&sLock);
    return cancelled;
}

static void call(JNIEnv *env, struct job *j, const char *method, const char *text)
{
    jmethodID m = (*env)->GetStaticMethodID(env, j->cls, method, "(Ljava/lang/String;Ljava/lang/String;)V");
    jstring result = (*env)->NewStringUTF(env, text);
    jstring id = j->callbackId ? (*env)->NewStringUTF(env, j->callbackId) : NULL;
    (*env)->CallStaticVoidMethod(env, j->cls, m, result, id);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, result);
    if (id) (*env)->DeleteLocalRef(env, id);
}

static void *run(void *arg)
{
    struct job *j = arg;
    JNIEnv *env;
    int cancelled = 0;

    (*sVm)->AttachCurrentThread(sVm, (void **)&env, NULL);
    if (j->waiter == NULL) {
        sleep_ms(j->ms);
    } else {
        if (j->found && !(cancelled = wait_cancellable(j->waiter, FOUND_MS))) {
            call(env, j, "callbackSearchDeviceFound", j->found);
        }
        cancelled = cancelled || wait_cancellable(j->waiter, j->ms);
        pthread_mutex_lock(&sLock);
        struct waiter **link = &sWaiters;
        while (*link != j->waiter) link = &(*link)->next;
        *link = j->waiter->next;
        pthread_mutex_unlock(&sLock);
    }
    if (cancelled) {
        free(j->result);
        j->result = error(2);
    } else if (j->spoolFrom && copy_file(j->spoolFrom, j->spoolTo) != 0) {
        free(j->result);
        j->result = error(-1);
    }
    call(env, j, j->method, j->result);

    (*env)->DeleteGlobalRef(env, j->cls);
    (*sVm)->DetachCurrentThread(sVm);
    if (j->waiter) {
        free(j->waiter->key);
        free(j->waiter);
    }
    free(j->callbackId); free(j->method); free(j->result); free(j->found);
    free(j->spoolFrom); free(j->spoolTo); free(j);
    return NULL;
}

/* Answers result (taken over) through cls.method later; with a key, the job can be cancelled. */
static struct job *answer(JNIEnv *env, jobject self, jstring callbackId, const char *method,
                          char *result, const char *key)
{
    struct job *j = calloc(1, sizeof(*j));
    (*env)->GetJavaVM(env, &sVm);
    jclass cls = (*env)->GetObjectClass(env, self);
    j->cls = (*env)->NewGlobalRef(env, cls);
    (*env)->DeleteLocalRef(env, cls);
    j->callbackId = callbackId ? utf(env, callbackId) : NULL;
    j->method = strdup(method);
    j->result = result;
    j->ms = ANSWER_MS;
    if (key) {
        j->ms = RUN_MS;
        j->waiter = calloc(1, sizeof(*j->waiter));
        j->waiter->key = strdup(key);
        pthread_mutex_lock(&sLock);
        j->waiter->next = sWaiters;
        sWaiters = j->waiter;
        pthread_mutex_unlock(&sLock);
    }
    return j;
}

static void start(struct job *j)
{
    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    pthread_create(&thread, &attr, run, j);
    pthread_attr_destroy(&attr);
}

static void reply(JNIEnv *env, jobject self, jstring callbackId, const char *method, char *result)
{
    start(answer(env, self, callbackId, method, result, NULL));
}

static int cancel_key(const char *key)
{
    int count = 0;
    pthread_mutex_lock(&sLock);
    for (struct waiter *w = sWaiters; w; w = w->next) {
        if (strcmp(w->key, key) == 0) {
            w->cancelled = 1;
            count++;
        }
    }
    pthread_cond_broadcast(&sCancelled);
    pthread_mutex_unlock(&sLock);
    return count;
}

static int initialize_db(char *db, const char *path)
{
    char *spool = fmt("%s/mfp/spool", path);
    char *mfp = fmt("%s/mfp", path);
    int ok = path[0] && (mkdir(mfp, 0700) == 0 || access(mfp, W_OK) == 0)
        && (mkdir(spool, 0700) == 0 || access(spool, W_OK) == 0);
    if (ok) {
        pthread_mutex_lock(&sLock);
        snprintf(db, PATH_MAX, "%s", path);
        pthread_mutex_unlock(&sLock);
    }
    free(spool);
    free(mfp);
    return ok ? 0 : -1;
}

/* ---------- Mfp ---------- */

static char sDevice[4096];      /* the device info Mfp was initialized with */

#define MFP(name) Java_com_dalvolor_mfp_Mfp_##name

JNIEXPORT void JNICALL MFP(jniInitialize)(JNIEnv *env, jobject self, jstring xwelSBValue, jstring dbPath, jobject mfp, jstring callbackId)
{
    char *device = utf(env, xwelSBValue), *path = utf(env, dbPath);
    int code = (strchr(device, '{') && initialize_db(sMfpDb, path) == 0) ? 0 : -1;
    if (code == 0) {
        pthread_mutex_lock(&sLock);
        snprintf(sDevice, sizeof(sDevice), "%s", device);
        pthread_mutex_unlock(&sLock);
    }
    reply(env, self, callbackId, "callbackInitialize", error(code));
    free(device);
    free(path);
}

static char *menu(const char *items)
{
    char device[sizeof(sDevice)];
    pthread_mutex_lock(&sLock);
    strcpy(device, sDevice);
    pthread_mutex_unlock(&sLock);
    if (!sMfpDb[0]) return error(-2);
    char *name = json_string(device, "productName");
    char *quoted = quote(name ? name : "");
    int color = strstr(device, "\"color\":true") != NULL;
    char *result = fmt("{\"errorCode\":0,\"productName\":%s,\"menuList\":[%s%s]}", quoted, items,
                       color ? ",\"colorMode\"" : "");
    free(name);
    free(quoted);
    return result;
}

JNIEXPORT void JNICALL MFP(jniGetPrintMenuList)(JNIEnv *env, jobject self, jstring callbackId)
{
    reply(env, self, callbackId, "callbackGetPrintMenuList", menu("\"copies\",\"duplex\",\"pageRange\""));
}

JNIEXPORT void JNICALL MFP(jniGetScanMenuList)(JNIEnv *env, jobject self, jstring callbackId)
{
    reply(env, self, callbackId, "callbackGetScanMenuList", menu("\"resolution\",\"fileType\""));
}

/* {"errorCode":0,"<key>":<stored JSON, or null>}, or not initialized. */
static char *read_setting(const char *name, const char *key)
{
    char *path = store(sMfpDb, name);
    char *text = path ? slurp(path) : NULL;
    char *result = path ? fmt("{\"errorCode\":0,\"%s\":%s}", key, text ? text : "null") : error(-2);
    free(path);
    free(text);
    return result;
}

static char *write_setting(const char *name, const char *text)
{
    char *path = store(sMfpDb, name);
    char *result = error(path ? (spit(path, text) == 0 ? 0 : -1) : -2);
    free(path);
    return result;
}

JNIEXPORT void JNICALL MFP(jniGetAuthSetting)(JNIEnv *env, jobject self, jstring callbackId)
{
    reply(env, self, callbackId, "callbackGetAuthSetting", read_setting("auth_setting.json", "authSetting"));
}

/* print and scan: runs RUN_MS, cancellable by its job tag. */
static void run_job(JNIEnv *env, jobject self, jstring jobTag, jstring callbackId, const char *method,
                    const char *from)
{
    char *tag = utf(env, jobTag), *quoted = quote(tag);
    char *base = from ? strrchr(from, '/') : NULL;
    char *to = (from && base) ? store(sMfpDb, "spool") : NULL;
    struct job *j;

    if (!sMfpDb[0]) {
        j = answer(env, self, callbackId, method, error(-2), NULL);
    } else if (from && (to == NULL || access(from, R_OK) != 0)) {
        j = answer(env, self, callbackId, method, error(-1), NULL);
    } else {
        char *spooled = to ? fmt("%s/%s_%s", to, tag, base + 1) : NULL;
        char *file = spooled ? quote(spooled) : strdup("null");
        j = answer(env, self, callbackId, method,
                   fmt("{\"errorCode\":0,\"jobTag\":%s,\"spoolFile\":%s}", quoted, file), tag);
        j->spoolFrom = spooled ? strdup(from) : NULL;
        j->spoolTo = spooled;
        free(file);
    }
    start(j);
    free(tag); free(quoted); free(to);
}

JNIEXPORT void JNICALL MFP(jniPrint)(JNIEnv *env, jobject self, jstring jobTag, jstring xwelSBValue, jstring callbackId)
{
    char *param = utf(env, xwelSBValue);
    char *from = json_string(param, "printFilePath");
    run_job(env, self, jobTag, callbackId, "callbackPrint", from ? from : "");
    free(from);
    free(param);
}

JNIEXPORT void JNICALL MFP(jniScan)(JNIEnv *env, jobject self, jstring jobTag, jstring xwelSBValue, jstring callbackId)
{
    run_job(env, self, jobTag, callbackId, "callbackScan", NULL);
}

JNIEXPORT void JNICALL MFP(jniCancelByKey)(JNIEnv *env, jobject self, jstring jobTag, jstring callbackId)
{
    char *tag = utf(env, jobTag);
    cancel_key(tag);
    free(tag);
}

JNIEXPORT void JNICALL MFP(jniSaveDefaultSetting)(JNIEnv *env, jobject self, jstring xwelSBValue, jstring callbackId)
{
    char *setting = utf(env, xwelSBValue);
    reply(env, self, callbackId, "callbackSaveDefaultSetting",
          strchr(setting, '{') ? write_setting("default_setting.json", setting) : error(-1));
    free(setting);
}

JNIEXPORT void JNICALL MFP(jniGetProhibitCombCheckResults)(JNIEnv *env, jobject self, jstring printData,
        jstring prohibitFile, jstring scanData, jstring kidValue, jstring callbackId)
{
    char *print = utf(env, printData), *file = utf(env, prohibitFile), *kid = utf(env, kidValue);
    char *rules = slurp(file), *quoted = quote(kid), *result;
    int prohibited = 0;

    if (!sMfpDb[0] || rules == NULL) {
        result = error(sMfpDb[0] ? -1 : -2);
    } else {
        /* the prohibit file lists one forbidden setting text per line */
        for (char *line = strtok(rules, "\r\n"); line; line = strtok(NULL, "\r\n")) {
            prohibited |= strstr(print, line) != NULL;
        }
        result = fmt("{\"errorCode\":0,\"kid\":%s,\"prohibited\":%s}", quoted, prohibited ? "true" : "false");
    }
    reply(env, self, callbackId, "callbackGetProhibitCombCheckResults", result);
    free(print); free(file); free(kid); free(rules); free(quoted);
}

JNIEXPORT void JNICALL MFP(jniLogin)(JNIEnv *env, jobject self, jstring jobTag, jstring xwausbValue, jstring callbackId)
{
    char *tag = utf(env, jobTag), *auth = utf(env, xwausbValue);
    char *user = json_string(auth, "userName");
    char *qtag = quote(tag), *quser = quote(user ? user : "");
    char *result = !sMfpDb[0] ? error(-2) : (user == NULL || !user[0]) ? error(-1)
        : fmt("{\"errorCode\":0,\"jobTag\":%s,\"userName\":%s}", qtag, quser);
    reply(env, self, callbackId, "callbackLogin", result);
    free(tag); free(auth); free(user); free(qtag); free(quser);
}

JNIEXPORT void JNICALL MFP(jniControlFavoriteSettingDb)(JNIEnv *env, jobject self, jint favoriteNum, jint operation,
        jint reserved1, jstring jobTag, jboolean reset, jstring targetAuthInfo, jstring callbackId)
{
    char name[32], *result = NULL;
    char *path;

    if (reset && sMfpDb[0]) {
        for (int i = 0; i < MAX_DEVICES; i++) {
            snprintf(name, sizeof(name), "favorite_%d.json", i);
            path = store(sMfpDb, name);
            unlink(path);
            free(path);
        }
    }
    snprintf(name, sizeof(name), "favorite_%d.json", (int)favoriteNum);
    path = store(sMfpDb, name);
    if (path == NULL) {
        result = error(-2);
    } else if (favoriteNum < 0 || favoriteNum >= MAX_DEVICES) {
        result = error(-1);
    } else if (operation == 0) {
        char *current = store(sMfpDb, "default_setting.json"), *text = slurp(current);
        result = error(text && spit(path, text) == 0 ? 0 : -1);
        free(current);
        free(text);
    } else if (operation == 1) {
        char *text = slurp(path);
        result = text ? fmt("{\"errorCode\":0,\"favoriteNum\":%d,\"setting\":%s}", (int)favoriteNum, text) : error(-1);
        free(text);
    } else if (operation == 2) {
        result = error(unlink(path) == 0 ? 0 : -1);
    } else {
        result = error(-1);
    }
    reply(env, self, callbackId, "callbackControlFavoriteSettingDb", result);
    free(path);
}

JNIEXPORT void JNICALL MFP(jniSaveAuthSetting)(JNIEnv *env, jobject self, jint destinationNumber, jstring user,
        jstring kid, jstring pass, jstring callbackId)
{
    char *u = utf(env, user), *k = utf(env, kid), *p = utf(env, pass);
    char *qu = quote(u), *qk = quote(k), *qp = quote(p);
    char *setting = fmt("{\"addressBookNum\":%d,\"user\":%s,\"kid\":%s,\"pass\":%s}", (int)destinationNumber, qu, qk, qp);
    reply(env, self, callbackId, "callbackSaveAuthSetting", write_setting("auth_setting.json", setting));
    free(u); free(k); free(p); free(qu); free(qk); free(qp); free(setting);
}

JNIEXPORT void JNICALL MFP(jniSaveDisplayName)(JNIEnv *env, jobject self, jint addrNum, jstring name, jstring callbackId)
{
    char file[32], *n = utf(env, name), *quoted = quote(n);
    snprintf(file, sizeof(file), "display_name_%d.json", (int)addrNum);
    char *result = write_setting(file, quoted);
    if (strcmp(result, "{\"errorCode\":0}") == 0) {
        free(result);
        result = fmt("{\"errorCode\":0,\"addressBookNum\":%d,\"displayName\":%s}", (int)addrNum, quoted);
    }
    reply(env, self, callbackId, "callbackSaveDisplayName", result);
    free(n);
    free(quoted);
}

/* ---------- DeviceManager ---------- */

#define DM(name) Java_com_dalvolor_mfp_DeviceManager_##name

JNIEXPORT void JNICALL DM(jniInitialize)(JNIEnv *env, jobject self, jstring xmlPath, jobject callback, jstring callbackId)
{
    char *path = utf(env, xmlPath);
    reply(env, self, callbackId, "callbackInitialize", error(initialize_db(sDmDb, path)));
    free(path);
}

/* The SNMP settings the engine needs: v3 wants a user, and passwords for its security level. */
static int snmp_ok(const char *version, const char *user, const char *level, const char *authPass, const char *privPass)
{
    if (strcmp(version, "3") != 0) return 1;
    return user[0] && (strcmp(level, "1") == 0 || authPass[0]) && (strcmp(level, "3") != 0 || privPass[0]);
}

static char *device_json(const char *address)
{
    char *name = fmt("MFP %s", address), *qname = quote(name), *qaddr = quote(address);
    char *json = fmt("{\"ipAddr\":%s,\"deviceName\":%s,\"color\":true}", qaddr, qname);
    free(name); free(qname); free(qaddr);
    return json;
}

JNIEXPORT void JNICALL DM(jniSearchDevice)(JNIEnv *env, jobject self, jstring address, jstring version, jstring community,
        jstring ipAddress, jstring contextName, jstring userName, jstring authMode, jstring authType, jstring authPassword,
        jstring encryptionType, jstring encryptionPassword, jstring globalCallbackKey, jstring localCallbackId)
{
    char *addr = utf(env, address), *v = utf(env, version), *u = utf(env, userName), *level = utf(env, authMode);
    char *ap = utf(env, authPassword), *pp = utf(env, encryptionPassword), *key = utf(env, globalCallbackKey);
    struct job *j;

    if (!sDmDb[0] || !snmp_ok(v, u, level, ap, pp)) {
        j = answer(env, self, localCallbackId, "callbackSearchDeviceFinish", error(sDmDb[0] ? -1 : -2), NULL);
    } else {
        j = answer(env, self, localCallbackId, "callbackSearchDeviceFinish", error(is_loopback(addr) ? 0 : -1), key);
        j->found = is_loopback(addr) ? device_json(addr) : NULL;
    }
    start(j);
    free(addr); free(v); free(u); free(level); free(ap); free(pp); free(key);
}

JNIEXPORT void JNICALL DM(jniCancel)(JNIEnv *env, jobject self, jstring targetId, jstring callbackId)
{
    char *key = utf(env, targetId);
    int count = cancel_key(key);
    reply(env, self, callbackId, "callbackCancel", fmt("{\"errorCode\":0,\"cancelled\":%d}", count));
    free(key);
}

static char *device_path(int index)
{
    char name[32];
    snprintf(name, sizeof(name), "device_%d.json", index);
    return store(sDmDb, name);
}

JNIEXPORT void JNICALL DM(jniRegisterDevice)(JNIEnv *env, jobject self, jstring device, jstring callbackId)
{
    char *text = utf(env, device), *result = NULL;
    for (int i = 0; sDmDb[0] && strchr(text, '{') && result == NULL && i < MAX_DEVICES; i++) {
        char *path = device_path(i);
        if (access(path, F_OK) != 0) {
            result = spit(path, text) == 0 ? fmt("{\"errorCode\":0,\"index\":%d}", i) : error(-1);
        }
        free(path);
    }
    reply(env, self, callbackId, "callbackRegisterDevice", result ? result : error(sDmDb[0] ? -1 : -2));
    free(text);
}

JNIEXPORT void JNICALL DM(jniUnregisterDevice)(JNIEnv *env, jobject self, jint index, jstring callbackId)
{
    char *path = device_path(index);
    reply(env, self, callbackId, "callbackUnregisterDevice", error(path ? (unlink(path) == 0 ? 0 : -1) : -2));
    free(path);
}

JNIEXPORT void JNICALL DM(jniSaveCurrentDevice)(JNIEnv *env, jobject self, jint index, jstring callbackId)
{
    char *path = device_path(index), *current = store(sDmDb, "current_device"), *number = fmt("%d", (int)index);
    int code = path ? ((access(path, F_OK) == 0 && spit(current, number) == 0) ? 0 : -1) : -2;
    reply(env, self, callbackId, "callbackSaveCurrentDevice",
          code == 0 ? fmt("{\"errorCode\":0,\"index\":%d}", (int)index) : error(code));
    free(path); free(current); free(number);
}

JNIEXPORT void JNICALL DM(jniGetAuthSetting)(JNIEnv *env, jobject self, jint index, jstring callbackId)
{
    char *path = device_path(index), *text = path ? slurp(path) : NULL;
    reply(env, self, callbackId, "callbackGetAuthSetting", text
          ? fmt("{\"errorCode\":0,\"index\":%d,\"device\":%s}", (int)index, text) : error(path ? -1 : -2));
    free(path);
    free(text);
}

JNIEXPORT void JNICALL DM(jniUpdateDeviceInfo)(JNIEnv *env, jobject self, jstring device, jstring machineName, jstring version,
        jstring community, jstring ipAddress, jstring contextName, jstring userName, jstring authMode, jstring authType,
        jstring authPassword, jstring encryptionType, jstring encryptionPassword, jstring callbackId)
{
    char *text = utf(env, device), *v = utf(env, version), *u = utf(env, userName), *level = utf(env, authMode);
    char *ap = utf(env, authPassword), *pp = utf(env, encryptionPassword);
    char *addr = json_string(text, "ipAddr"), *result;

    if (!sDmDb[0]) {
        result = error(-2);
    } else if (!is_loopback(addr) || !snmp_ok(v, u, level, ap, pp)) {
        result = error(-1);
    } else {
        char *mib = device_json(addr), *name = json_string(mib, "deviceName");
        char *qname = quote(name), *qaddr = quote(addr);
        result = fmt("{\"errorCode\":0,\"DeviceInfo\":{\"MibInfo\":%s,\"MfpInfo\":{\"productName\":%s,\"ipAddr\":%s},"
                     "\"DeviceCapability\":{\"color\":true,\"duplex\":true,\"userAuthMode\":0}}}", mib, qname, qaddr);
        free(mib); free(name); free(qname); free(qaddr);
    }
    reply(env, self, callbackId, "callbackUpdateDeviceInfo", result);
    free(text); free(v); free(u); free(level); free(ap); free(pp); free(addr);
}

JNIEXPORT void JNICALL DM(jniUpdateDeviceStatus)(JNIEnv *env, jobject self, jstring device, jstring ipAddress,
        jstring info, jstring callbackId)
{
    char *text = utf(env, device), *addr = json_string(text, "ipAddr"), *qaddr = quote(addr ? addr : "");
    char *result = !sDmDb[0] ? error(-2) : !is_loopback(addr) ? error(-1)
        : fmt("{\"errorCode\":0,\"ipAddr\":%s,\"status\":\"idle\"}", qaddr);
    reply(env, self, callbackId, "callbackUpdateDeviceStatus", result);
    free(text); free(addr); free(qaddr);
}
