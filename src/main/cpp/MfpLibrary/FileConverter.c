/*
 * MfpLibrary, FileConverter part: the image conversions of com.dalvolor.mfp.FileConverter,
 * handed on to libgd. Each call answers {"errorCode":n,"outputPath":path}, with n = 0 when done,
 * -1 when the input can't be read or is not an image the call takes, -2 when the output can't be
 * written. The JPEG conversions read PNG, GIF, BMP or JPEG (told apart by their first bytes),
 * paint transparent pixels white and write "<input less its extension>.jpg", or, for
 * convert2Jpeg, the output path given. jpeg2Pdf writes "<input less its extension>.pdf": one page
 * the size of the image at 72 dpi that holds the JPEG data unchanged (DCTDecode).
 * The listener objects are not called: the answer is the return value.
 */
#include <gd.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JPEG_QUALITY 95

enum { OK = 0, ERR_INPUT = -1, ERR_OUTPUT = -2 };

static unsigned char *read_file(const char *path, int *size)
{
    FILE *in = fopen(path, "rb");
    unsigned char *data = NULL;
    long len;

    if (in == NULL) {
        return NULL;
    }
    if (fseek(in, 0, SEEK_END) == 0 && (len = ftell(in)) > 0 && fseek(in, 0, SEEK_SET) == 0
            && (data = malloc(len)) != NULL) {
        if (fread(data, 1, len, in) != (size_t)len) {
            free(data);
            data = NULL;
        }
        *size = (int)len;
    }
    fclose(in);
    return data;
}

/* "<dir>/<name>.<ext>" gives "<dir>/<name><suffix>". */
static char *replace_extension(const char *path, const char *suffix)
{
    const char *slash = strrchr(path, '/');
    const char *dot = strrchr(path, '.');
    size_t keep = (dot && (!slash || dot > slash)) ? (size_t)(dot - path) : strlen(path);
    char *out = malloc(keep + strlen(suffix) + 1);

    memcpy(out, path, keep);
    strcpy(out + keep, suffix);
    return out;
}

static jstring result(JNIEnv *env, int errorCode, const char *outputPath)
{
    size_t len = strlen(outputPath), n = 0, i;
    char *text = malloc(2 * len + 48);

    n += sprintf(text, "{\"errorCode\":%d,\"outputPath\":\"", errorCode);
    for (i = 0; i < len; i++) {
        if (outputPath[i] == '"' || outputPath[i] == '\\') {
            text[n++] = '\\';
        }
        text[n++] = outputPath[i];
    }
    strcpy(text + n, "\"}");
    jstring s = (*env)->NewStringUTF(env, text);
    free(text);
    return s;
}

static gdImagePtr decode(unsigned char *data, int size)
{
    if (size > 3 && data[0] == 0xFF && data[1] == 0xD8) return gdImageCreateFromJpegPtr(size, data);
    if (size > 8 && memcmp(data, "\x89PNG", 4) == 0) return gdImageCreateFromPngPtr(size, data);
    if (size > 6 && memcmp(data, "GIF8", 4) == 0) return gdImageCreateFromGifPtr(size, data);
    if (size > 14 && memcmp(data, "BM", 2) == 0) return gdImageCreateFromBmpPtr(size, data);
    return NULL;
}

static int to_jpeg(const char *input, const char *output)
{
    int size = 0, jpegSize = 0, status = ERR_INPUT;
    unsigned char *data = read_file(input, &size);
    gdImagePtr src = data ? decode(data, size) : NULL;

    free(data);
    if (src != NULL) {
        gdImagePtr dst = gdImageCreateTrueColor(gdImageSX(src), gdImageSY(src));
        void *jpeg;
        FILE *out;

        gdImageFilledRectangle(dst, 0, 0, gdImageSX(dst) - 1, gdImageSY(dst) - 1, gdTrueColor(255, 255, 255));
        gdImageAlphaBlending(dst, 1);
        gdImageCopy(dst, src, 0, 0, 0, 0, gdImageSX(src), gdImageSY(src));
        jpeg = gdImageJpegPtr(dst, &jpegSize, JPEG_QUALITY);
        status = ERR_OUTPUT;
        if (jpeg && (out = fopen(output, "wb")) != NULL) {
            if (fwrite(jpeg, 1, jpegSize, out) == (size_t)jpegSize) {
                status = OK;
            }
            if (fclose(out) != 0) {
                status = ERR_OUTPUT;
            }
        }
        gdFree(jpeg);
        gdImageDestroy(dst);
        gdImageDestroy(src);
    }
    return status;
}

/* Width, height and colour components from the JPEG's start-of-frame marker; 0 if none. */
static int jpeg_frame(const unsigned char *d, int size, int *w, int *h, int *components)
{
    int i = 2;

    while (i + 9 < size && d[i] == 0xFF) {
        unsigned char m = d[i + 1];
        int len = d[i + 2] << 8 | d[i + 3];
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
            *h = d[i + 5] << 8 | d[i + 6];
            *w = d[i + 7] << 8 | d[i + 8];
            *components = d[i + 9];
            return *w > 0 && *h > 0;
        }
        i += 2 + len;
    }
    return 0;
}

static int jpeg_to_pdf(const char *input, const char *output)
{
    static const char *colorSpaces[] = { "", "/DeviceGray", "", "/DeviceRGB", "/DeviceCMYK" };
    int size = 0, w, h, comps, status = ERR_INPUT;
    unsigned char *data = read_file(input, &size);
    long xref[6];
    char content[96];
    FILE *out;

    if (data && size > 3 && data[0] == 0xFF && data[1] == 0xD8 && jpeg_frame(data, size, &w, &h, &comps)
            && (comps == 1 || comps == 3 || comps == 4)) {
        status = ERR_OUTPUT;
        if ((out = fopen(output, "wb")) != NULL) {
            snprintf(content, sizeof(content), "q %d 0 0 %d 0 0 cm /Im0 Do Q", w, h);
            fputs("%PDF-1.4\n", out);
            xref[1] = ftell(out);
            fputs("1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n", out);
            xref[2] = ftell(out);
            fputs("2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n", out);
            xref[3] = ftell(out);
            fprintf(out, "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] "
                    "/Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >> endobj\n", w, h);
            xref[4] = ftell(out);
            fprintf(out, "4 0 obj << /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace %s "
                    "/BitsPerComponent 8 /Filter /DCTDecode /Length %d >>\nstream\n", w, h, colorSpaces[comps], size);
            fwrite(data, 1, size, out);
            fputs("\nendstream endobj\n", out);
            xref[5] = ftell(out);
            fprintf(out, "5 0 obj << /Length %d >>\nstream\n%s\nendstream endobj\n", (int)strlen(content), content);
            long start = ftell(out);
            fputs("xref\n0 6\n0000000000 65535 f \n", out);
            for (int i = 1; i <= 5; i++) {
                fprintf(out, "%010ld 00000 n \n", xref[i]);
            }
            fprintf(out, "trailer << /Size 6 /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", start);
            status = (ferror(out) || fclose(out) != 0) ? ERR_OUTPUT : OK;
        }
    }
    free(data);
    return status;
}

/* Runs one conversion of input into output (or into input's name with suffix). */
static jstring convert(JNIEnv *env, jstring jinput, jstring joutput, const char *suffix,
                       int (*conversion)(const char *, const char *))
{
    const char *input = jinput ? (*env)->GetStringUTFChars(env, jinput, NULL) : NULL;
    const char *given = joutput ? (*env)->GetStringUTFChars(env, joutput, NULL) : NULL;
    char *output = NULL;
    jstring answer;

    if (input == NULL || input[0] == '\0' || (joutput && (given == NULL || given[0] == '\0'))) {
        answer = result(env, ERR_INPUT, "");
    } else {
        output = given ? strdup(given) : replace_extension(input, suffix);
        int status = conversion(input, output);
        answer = result(env, status, status == OK ? output : "");
    }
    free(output);
    if (input) (*env)->ReleaseStringUTFChars(env, jinput, input);
    if (given) (*env)->ReleaseStringUTFChars(env, joutput, given);
    return answer;
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_mfp_FileConverter_jniConvert2Jpeg(JNIEnv *env, jobject self, jstring input, jstring output)
{
    return convert(env, input, output, NULL, to_jpeg);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_mfp_FileConverter_jniJpeg2Pdf(JNIEnv *env, jobject self, jstring input, jobject listener)
{
    return convert(env, input, NULL, ".pdf", jpeg_to_pdf);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_mfp_FileConverter_jniConvertPng2Jpeg(JNIEnv *env, jobject self, jstring input, jobject listener)
{
    return convert(env, input, NULL, ".jpg", to_jpeg);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_mfp_FileConverter_jniConvertGif2Jpeg(JNIEnv *env, jobject self, jstring input, jobject listener)
{
    return convert(env, input, NULL, ".jpg", to_jpeg);
}

JNIEXPORT jstring JNICALL Java_com_dalvolor_mfp_FileConverter_jniConvertBmp2Jpeg(JNIEnv *env, jobject self, jstring input, jobject listener)
{
    return convert(env, input, NULL, ".jpg", to_jpeg);
}
