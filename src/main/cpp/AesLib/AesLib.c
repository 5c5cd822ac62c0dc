/*
 * AesLib: AES-CBC with PKCS#7 padding, through OpenSSL's libcrypto, for NativeLibrary.
 *
 * Key material (a Java string):
 *   - 96 hex digits: the first 64 are an AES-256 key, the last 32 the IV;
 *   - anything else: AES-128 with MD5(key) as the key and CryptHelper's fixed IV, the same
 *     scheme as com.dalvolor.mfp.CryptHelper.
 * String forms (EncryptPassWord, EncryptPassWordFromUserKey, DecryptPassWord) carry the cipher
 * as Base64 and take (text, key), as CryptHelper does. Binary forms carry raw cipher bytes and
 * take the key first: EncryptPassWordBinary(key, plaintext), DecryptPassWordBinary(key, cipher).
 * Text is UTF-8. Decryption that fails (wrong key, damaged cipher) answers null.
 */
#include <ctype.h>
#include <jni.h>
#include <openssl/evp.h>
#include <stdlib.h>
#include <string.h>

static const unsigned char FIXED_IV[16] = {
    0x00, 0x10, 0x4A, 0x47, 0xB0, 0x20, 0x65, 0xD1, 0x48, 0x75, 0xF2, 0x00, 0xE3, 0x46, 0x41, 0xF4
};

struct aes_key {
    const EVP_CIPHER *cipher;
    unsigned char key[32];
    unsigned char iv[16];
};

static int hex_value(char c)
{
    return isdigit((unsigned char)c) ? c - '0' : (tolower((unsigned char)c) - 'a' + 10);
}

static void derive_key(const char *material, struct aes_key *k)
{
    size_t len = strlen(material), i;
    int hex = len == 96;

    for (i = 0; hex && i < len; i++) {
        hex = isxdigit((unsigned char)material[i]);
    }
    if (hex) {
        for (i = 0; i < 48; i++) {
            unsigned char b = (unsigned char)(hex_value(material[2 * i]) << 4 | hex_value(material[2 * i + 1]));
            if (i < 32) k->key[i] = b; else k->iv[i - 32] = b;
        }
        k->cipher = EVP_aes_256_cbc();
    } else {
        EVP_Digest(material, len, k->key, NULL, EVP_md5(), NULL);
        memcpy(k->iv, FIXED_IV, sizeof(FIXED_IV));
        k->cipher = EVP_aes_128_cbc();
    }
}

/* Encrypts or decrypts in into a new buffer (free it); returns its length, or -1. */
static int aes(int encrypt, const char *material, const unsigned char *in, int inLen, unsigned char **out)
{
    struct aes_key k;
    int len = 0, last = 0, ok;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();

    derive_key(material, &k);
    *out = malloc(inLen + 32);
    ok = ctx && *out
        && EVP_CipherInit_ex(ctx, k.cipher, NULL, k.key, k.iv, encrypt)
        && EVP_CipherUpdate(ctx, *out, &len, in, inLen)
        && EVP_CipherFinal_ex(ctx, *out + len, &last);
    EVP_CIPHER_CTX_free(ctx);
    if (!ok) {
        free(*out);
        *out = NULL;
        return -1;
    }
    return len + last;
}

static char *get_utf(JNIEnv *env, jstring s)
{
    const char *utf = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *copy = utf ? strdup(utf) : NULL;
    if (utf) {
        (*env)->ReleaseStringUTFChars(env, s, utf);
    }
    return copy;
}

/* new String(bytes, "UTF-8"), so that any bytes make a valid string. */
static jstring to_jstring(JNIEnv *env, const unsigned char *bytes, int len)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)bytes);
    return (jstring)(*env)->NewObject(env, cls, ctor, array, (*env)->NewStringUTF(env, "UTF-8"));
}

static jstring encrypt_base64(JNIEnv *env, jstring text, jstring key)
{
    char *plain = get_utf(env, text), *material = get_utf(env, key);
    unsigned char *cipher = NULL, *b64 = NULL;
    jstring result = NULL;
    int len = (plain && material) ? aes(1, material, (unsigned char *)plain, strlen(plain), &cipher) : -1;

    if (len >= 0 && (b64 = malloc(4 * ((len + 2) / 3) + 1)) != NULL) {
        EVP_EncodeBlock(b64, cipher, len);
        result = (*env)->NewStringUTF(env, (char *)b64);
    }
    free(plain); free(material); free(cipher); free(b64);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_jalrera_pagescopemobile_NativeLibrary_EncryptPassWord(JNIEnv *env, jobject self, jstring password, jstring key)
{
    return encrypt_base64(env, password, key);
}

JNIEXPORT jstring JNICALL Java_com_jalrera_pagescopemobile_NativeLibrary_EncryptPassWordFromUserKey(JNIEnv *env, jobject self, jstring userKey, jstring commonKey)
{
    return encrypt_base64(env, userKey, commonKey);
}

JNIEXPORT jstring JNICALL Java_com_jalrera_pagescopemobile_NativeLibrary_DecryptPassWord(JNIEnv *env, jobject self, jstring password, jstring key)
{
    char *b64 = get_utf(env, password), *material = get_utf(env, key);
    unsigned char *raw = NULL, *plain = NULL;
    jstring result = NULL;
    int n = 0, pad = 0, len = -1;

    if (b64 && material) {
        char *p;
        for (p = b64; *p; p++) {           /* Base64 may come in lines */
            if (!isspace((unsigned char)*p)) b64[n++] = *p;
        }
        b64[n] = '\0';
        pad = (n > 0 && b64[n - 1] == '=') + (n > 1 && b64[n - 2] == '=');
        raw = malloc(n / 4 * 3 + 1);
        len = (n % 4 == 0 && raw) ? EVP_DecodeBlock(raw, (unsigned char *)b64, n) : -1;
    }
    if (len >= 0 && (len = aes(0, material, raw, len - pad, &plain)) >= 0) {
        result = to_jstring(env, plain, len);
    }
    free(b64); free(material); free(raw); free(plain);
    return result;
}

JNIEXPORT jint JNICALL Java_com_jalrera_pagescopemobile_NativeLibrary_EncryptPassWordBuffer(JNIEnv *env, jobject self, jbyteArray data, jstring cryptKey, jbyteArray encPassword)
{
    char *material = get_utf(env, cryptKey);
    unsigned char *cipher = NULL;
    int len = -1;

    if (data && encPassword && material) {
        jsize inLen = (*env)->GetArrayLength(env, data);
        jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
        len = aes(1, material, (unsigned char *)in, inLen, &cipher);
        (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
        if (len > (*env)->GetArrayLength(env, encPassword)) {
            len = -1;                          /* the caller's buffer is too small */
        } else if (len >= 0) {
            (*env)->SetByteArrayRegion(env, encPassword, 0, len, (jbyte *)cipher);
        }
    }
    free(material); free(cipher);
    return len;
}

JNIEXPORT jbyteArray JNICALL Java_com_jalrera_pagescopemobile_NativeLibrary_EncryptPassWordBinary(JNIEnv *env, jobject self, jstring key, jstring text)
{
    char *material = get_utf(env, key);
    jbyteArray result = NULL;
    unsigned char *cipher = NULL;
    int len = -1;

    if (material && text) {
        /* the text's UTF-8 bytes, taken through String.getBytes("UTF-8") */
        jclass cls = (*env)->FindClass(env, "java/lang/String");
        jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
        jbyteArray bytes = (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
        jsize n = (*env)->GetArrayLength(env, bytes);
        jbyte *in = (*env)->GetByteArrayElements(env, bytes, NULL);
        len = aes(1, material, (unsigned char *)in, n, &cipher);
        (*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
    }
    if (len >= 0) {
        result = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, result, 0, len, (jbyte *)cipher);
    }
    free(material); free(cipher);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_jalrera_pagescopemobile_NativeLibrary_DecryptPassWordBinary(JNIEnv *env, jobject self, jstring key, jbyteArray cipher)
{
    char *material = get_utf(env, key);
    unsigned char *plain = NULL;
    jstring result = NULL;
    int len = -1;

    if (material && cipher) {
        jsize n = (*env)->GetArrayLength(env, cipher);
        jbyte *in = (*env)->GetByteArrayElements(env, cipher, NULL);
        len = aes(0, material, (unsigned char *)in, n, &plain);
        (*env)->ReleaseByteArrayElements(env, cipher, in, JNI_ABORT);
    }
    if (len >= 0) {
        result = to_jstring(env, plain, len);
    }
    free(material); free(plain);
    return result;
}
