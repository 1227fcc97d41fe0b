/*
 * Stand-in for the native mark engine "gallifrey" (libgallifrey.so), the maker's own image and
 * authentication core, which is not available. It implements only the natives that
 * p.niska.sdk.internal.JNIProccessor's callers use, and computes each answer from its input.
 *
 * The mark it finds (see README, "The engine stand-in"): a dark square, every pixel's luma below
 * 64, at least 8 pixels wide, on a frame whose mean luma lies between 40 and 235. The square's
 * mean luma is its mark number; numbers below 32 are CertiEye marks, the others SuperQR. Records
 * are read from <gallifrey.records>/<mark number>.xml (system property, default
 * stubs/gallifrey/records).
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DARK 64
#define THUMB_SCALE 8

static jobject g_config;             /* the ProcessorConfig given last */
static int g_force_save;             /* setForceSaveImageOnce, cleared by the next frame */
static int g_last_cx = -1, g_last_cy = -1;
static unsigned char *g_thumb;       /* luma of the last frame, THUMB_SCALE times smaller */
static struct { char uuid[64]; int mark; } g_found[64];  /* the last outputs with a mark */
static int g_found_next;
static int g_thumb_w, g_thumb_h;

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, name, sig));
}

static jint call_int(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()I"));
}

static void set_string(JNIEnv *env, jobject obj, const char *field, const char *value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jstring s = value ? (*env)->NewStringUTF(env, value) : NULL;
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"), s);
}

static void set_int(JNIEnv *env, jobject obj, const char *field, jint value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, field, "I"), value);
}

static void set_bool(JNIEnv *env, jobject obj, const char *field, jboolean value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, cls, field, "Z"), value);
}

static void keep_config(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jobject config = (*env)->GetObjectField(env, self,
        (*env)->GetFieldID(env, cls, "mConfig", "Lp/niska/sdk/internal/JNIProccessor$ProcessorConfig;"));
    if (g_config) (*env)->DeleteGlobalRef(env, g_config);
    g_config = config ? (*env)->NewGlobalRef(env, config) : NULL;
    if (!config) return;
    /* The optimal pixel count: a hard-coded one wins, else a third of the preview width. */
    jclass c = (*env)->GetObjectClass(env, config);
    jint hard = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "hardcode_optimal_pixel", "I"));
    jint width = (*env)->GetIntField(env, config, (*env)->GetFieldID(env, c, "previewWidth", "I"));
    (*env)->SetIntField(env, config, (*env)->GetFieldID(env, c, "calculatedOptimalPixel", "I"), hard > 0 ? hard : width / 3);
}

JNIEXPORT void JNICALL Java_p_niska_sdk_internal_JNIProccessor_initalize(JNIEnv *env, jobject self) {
    keep_config(env, self);
}

JNIEXPORT void JNICALL Java_p_niska_sdk_internal_JNIProccessor_updateConfig__(JNIEnv *env, jobject self) {
    keep_config(env, self);
}

JNIEXPORT void JNICALL Java_p_niska_sdk_internal_JNIProccessor_updateSession(JNIEnv *env, jobject self) {
    g_last_cx = g_last_cy = -1;
}

JNIEXPORT void JNICALL Java_p_niska_sdk_internal_JNIProccessor_setForceSaveImageOnce(JNIEnv *env, jobject self) {
    g_force_save = 1;
}

JNIEXPORT void JNICALL Java_p_niska_sdk_internal_JNIProccessor_waitForID(JNIEnv *env, jobject self, jstring uuid) {
    /* Frames are processed synchronously, so every id is already complete. */
}

/* The luma plane of an ImageHolder: a direct buffer's memory, or a heap buffer's array. */
static unsigned char *frame_luma(JNIEnv *env, jobject holder, jbyteArray *array) {
    jobject buffer = call_object(env, holder, "getBuffer", "()Ljava/nio/ByteBuffer;");
    *array = NULL;
    if (!buffer) return NULL;
    unsigned char *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address) return address;
    *array = call_object(env, buffer, "array", "()[B");
    return *array ? (unsigned char *) (*env)->GetByteArrayElements(env, *array, NULL) : NULL;
}

JNIEXPORT jobject JNICALL Java_p_niska_sdk_internal_JNIProccessor_processPreviewFrame(
        JNIEnv *env, jobject self, jobject holder, jboolean forcePreview) {
    jclass outputClass = (*env)->FindClass(env, "p/niska/sdk/internal/JNIProccessor$ProcessorOutput");
    jobject output = (*env)->NewObject(env, outputClass, (*env)->GetMethodID(env, outputClass, "<init>", "()V"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->SetObjectField(env, output, (*env)->GetFieldID(env, outputClass, "underlyingProcessor",
        "Lp/niska/sdk/internal/JNIProccessor;"), self);
    /* The stand-in reads no barcodes: their type is empty. */
    set_string(env, output, "barcodeType", "");

    int width = call_int(env, holder, "getWidth"), height = call_int(env, holder, "getHeight");
    int stride = call_int(env, holder, "getBufferStride");
    if (stride <= 0) stride = width;
    jbyteArray array;
    unsigned char *luma = frame_luma(env, holder, &array);
    if (!luma || width <= 0 || height <= 0) {
        set_string(env, output, "markStatus", "Corrupted");
        return output;
    }

    /* Mean brightness, the dark pixels' bounding box, and a thumbnail of the frame. */
    long sum = 0, dark = 0, dark_sum = 0;
    int left = width, top = height, right = -1, bottom = -1;
    g_thumb_w = width / THUMB_SCALE;
    g_thumb_h = height / THUMB_SCALE;
    g_thumb = realloc(g_thumb, (size_t) (g_thumb_w > 0 ? g_thumb_w : 1) * (g_thumb_h > 0 ? g_thumb_h : 1));
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int v = luma[y * stride + x];
            sum += v;
            if (v < DARK) {
                dark++;
                dark_sum += v;
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
            if (x % THUMB_SCALE == 0 && y % THUMB_SCALE == 0 && x / THUMB_SCALE < g_thumb_w && y / THUMB_SCALE < g_thumb_h)
                g_thumb[(y / THUMB_SCALE) * g_thumb_w + x / THUMB_SCALE] = (unsigned char) v;
        }
    }
    if (array) (*env)->ReleaseByteArrayElements(env, array, (jbyte *) luma, JNI_ABORT);
    double mean = (double) sum / ((double) width * height);
    g_force_save = 0;

    if (mean < 40) {
        set_string(env, output, "markStatus", "TooDark");
        return output;
    }
    if (mean > 235) {
        set_string(env, output, "markStatus", "TooBright");
        return output;
    }
    int side_w = right - left + 1, side_h = bottom - top + 1;
    int square = dark > 0 && side_w >= 8 && side_h >= 8
        && side_w * 5 >= side_h * 4 && side_h * 5 >= side_w * 4
        && dark * 10 >= (long) side_w * side_h * 9;
    if (!square) {
        set_string(env, output, "markStatus", "NoThreshold");
        return output;
    }

    int number = (int) (dark_sum / dark);
    char id[16];
    snprintf(id, sizeof id, "%d", number);
    const char *type = number < 32 ? "CertiEye" : "SuperQR";
    int cx = (left + right) / 2, cy = (top + bottom) / 2;
    /* Hints from the square's size and place: too small, too large, off centre, moving, or good. */
    const char *hint;
    if (side_w * 100 < width * 15) hint = "MOVE_CLOSER";
    else if (side_w * 100 > width * 60) hint = "MOVE_FARTHER";
    else if ((cx - width / 2) * 5 < -width) hint = "PAN_LEFT";
    else if ((cx - width / 2) * 5 > width) hint = "PAN_RIGHT";
    else if ((cy - height / 2) * 5 < -height) hint = "TILT_UP";
    else if ((cy - height / 2) * 5 > height) hint = "TILT_DOWN";
    else if (g_last_cx >= 0 && (abs(cx - g_last_cx) + abs(cy - g_last_cy)) * 20 > width) hint = "HOLD_STEADY";
    else hint = "CAPTURE_IMAGE";
    g_last_cx = cx;
    g_last_cy = cy;
    jboolean capture = strcmp(hint, "CAPTURE_IMAGE") == 0 && !forcePreview;

    jstring uuid = call_object(env, output, "getUUID", "()Ljava/lang/String;");
    const char *chars = (*env)->GetStringUTFChars(env, uuid, NULL);
    snprintf(g_found[g_found_next].uuid, sizeof g_found[0].uuid, "%s", chars);
    g_found[g_found_next].mark = number;
    g_found_next = (g_found_next + 1) % 64;
    (*env)->ReleaseStringUTFChars(env, uuid, chars);

    set_bool(env, output, "markDetected", JNI_TRUE);
    set_string(env, output, "markID", id);
    set_string(env, output, "type", type);
    set_string(env, output, "referenceResult", hint);
    set_int(env, output, "squareIndex", 0);
    set_int(env, output, "result", capture ? 1 : 0);
    set_bool(env, output, "capturePhoto", capture);
    (*env)->SetDoubleField(env, output, (*env)->GetFieldID(env, outputClass, "markSize", "D"), side_w);

    /* The corners, as fractions of the frame width, go to the callback when one is set. */
    jclass selfClass = (*env)->GetObjectClass(env, self);
    jobject callback = (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, selfClass, "callback", "Ljava/lang/ref/WeakReference;"));
    if (callback) {
        jclass resultClass = (*env)->FindClass(env, "p/niska/sdk/internal/JNIProccessor$ReferenceResult");
        jobject result = (*env)->NewObject(env, resultClass, (*env)->GetMethodID(env, resultClass, "<init>", "()V"));
        float corners[8] = { left, top, right + 1, top, right + 1, bottom + 1, left, bottom + 1 };
        for (int i = 0; i < 8; i++) corners[i] /= (float) width;
        jfloatArray points = (*env)->NewFloatArray(env, 8);
        (*env)->SetFloatArrayRegion(env, points, 0, 8, corners);
        (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, resultClass, "points", "[F"), points);
        set_string(env, result, "referenceResult", hint);
        set_string(env, result, "type", type);
        set_int(env, result, "squareIndex", 0);
        set_bool(env, result, "capture", capture);
        (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, selfClass, "callReferenceSquareDetected",
            "(Lp/niska/sdk/internal/JNIProccessor$ReferenceResult;)V"), result);
    }
    return output;
}

/* A 24-bit BMP of the last frame's thumbnail, handed to output.setThumbnail. */
JNIEXPORT void JNICALL Java_p_niska_sdk_internal_JNIProccessor_fillThumbnail(JNIEnv *env, jobject self, jobject output) {
    jclass cls = (*env)->GetObjectClass(env, output);
    if (!g_thumb || g_thumb_w <= 0 || g_thumb_h <= 0) {
        (*env)->CallVoidMethod(env, output, (*env)->GetMethodID(env, cls, "setThumbnail", "()V"));
        return;
    }
    int row = (g_thumb_w * 3 + 3) & ~3, size = 54 + row * g_thumb_h;
    unsigned char *bmp = calloc(1, (size_t) size);
    unsigned char header[54] = { 'B', 'M' };
    int fields[] = { size, 0, 54, 40, g_thumb_w, g_thumb_h };
    memcpy(header + 2, fields, sizeof fields);
    header[26] = 1;
    header[28] = 24;
    memcpy(bmp, header, 54);
    for (int y = 0; y < g_thumb_h; y++)
        for (int x = 0; x < g_thumb_w; x++)
            memset(bmp + 54 + (g_thumb_h - 1 - y) * row + x * 3, g_thumb[y * g_thumb_w + x], 3);
    jbyteArray bytes = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, bytes, 0, size, (jbyte *) bmp);
    free(bmp);
    (*env)->CallVoidMethod(env, output, (*env)->GetMethodID(env, cls, "setThumbnail", "([B)V"), bytes);
}

/* The record file of a mark number, read whole; NULL when there is none. */
static char *read_record(JNIEnv *env, const char *mark) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jstring key = (*env)->NewStringUTF(env, "gallifrey.records");
    jstring fallback = (*env)->NewStringUTF(env, "stubs/gallifrey/records");
    jstring dir = (*env)->CallStaticObjectMethod(env, system, (*env)->GetStaticMethodID(env, system, "getProperty",
        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"), key, fallback);
    const char *folder = (*env)->GetStringUTFChars(env, dir, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/%s.xml", folder, mark);
    (*env)->ReleaseStringUTFChars(env, dir, folder);
    if (strchr(mark, '/') || mark[0] == '.' || mark[0] == 0) return NULL;
    FILE *file = fopen(path, "rb");
    if (!file) return NULL;
    fseek(file, 0, SEEK_END);
    long length = ftell(file);
    fseek(file, 0, SEEK_SET);
    char *text = calloc(1, (size_t) length + 1);
    if (fread(text, 1, (size_t) length, file) != (size_t) length) text[0] = 0;
    fclose(file);
    return text;
}

/* The value of attribute `name` of the first <element ...> in xml, copied into out. */
static int attribute(const char *xml, const char *element, const char *name, char *out, size_t size) {
    char open[64], key[64];
    snprintf(open, sizeof open, "<%s ", element);
    snprintf(key, sizeof key, " %s=", name);
    const char *start = strstr(xml, open);
    if (!start) return 0;
    const char *end = strchr(start, '>');
    const char *at = strstr(start, key);
    if (!at || (end && at > end)) return 0;
    at += strlen(key);
    char quote = *at++;
    const char *stop = strchr(at, quote);
    if (!stop) return 0;
    size_t n = (size_t) (stop - at) < size - 1 ? (size_t) (stop - at) : size - 1;
    memcpy(out, at, n);
    out[n] = 0;
    return 1;
}

/* The record XML of the mark found in the output with this UUID; "404" when it has none. */
JNIEXPORT jstring JNICALL Java_p_niska_sdk_internal_JNIProccessor_getRemoteInfo(JNIEnv *env, jobject self, jstring uuid) {
    const char *id = (*env)->GetStringUTFChars(env, uuid, NULL);
    char mark[16] = "";
    for (int i = 0; i < 64; i++)
        if (g_found[i].uuid[0] && strcmp(g_found[i].uuid, id) == 0) snprintf(mark, sizeof mark, "%d", g_found[i].mark);
    (*env)->ReleaseStringUTFChars(env, uuid, id);
    char *record = mark[0] ? read_record(env, mark) : NULL;
    jstring result = (*env)->NewStringUTF(env, record ? record : "404");
    free(record);
    return result;
}

static char *record_of_mark(JNIEnv *env, jstring mark) {
    if (!mark) return NULL;
    const char *number = (*env)->GetStringUTFChars(env, mark, NULL);
    char *record = read_record(env, number);
    (*env)->ReleaseStringUTFChars(env, mark, number);
    return record;
}

JNIEXPORT jint JNICALL Java_p_niska_sdk_internal_JNIProccessor_getMOHActiveStatus(JNIEnv *env, jobject self, jstring mark) {
    char *record = record_of_mark(env, mark);
    char value[16] = "-1";
    if (record) attribute(record, "mark", "active", value, sizeof value);
    free(record);
    return (jint) atoi(value);
}

JNIEXPORT jobject JNICALL Java_p_niska_sdk_internal_JNIProccessor_getCTFActiveStatus(JNIEnv *env, jobject self, jstring mark) {
    jclass cls = (*env)->FindClass(env, "p/niska/sdk/internal/JNIProccessor$ActiveStatus");
    jobject status = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    char *record = record_of_mark(env, mark);
    char value[16] = "-1", dimension[1024] = "";
    if (record) {
        attribute(record, "mark", "active", value, sizeof value);
        attribute(record, "mark", "dimension", dimension, sizeof dimension);
    }
    free(record);
    set_int(env, status, "status", atoi(value));
    set_string(env, status, "dimension", dimension[0] ? dimension : NULL);
    return status;
}

/* The perspective matrix, row-major as Matrix.setValues takes it, that maps the unit square's
 * corners (0,0), (1,0), (1,1), (0,1) onto the four points given as x0, y0, ..., x3, y3. */
JNIEXPORT jfloatArray JNICALL Java_p_niska_sdk_internal_JNIProccessor_getMatrixFrom4Point(JNIEnv *env, jclass cls, jfloatArray points) {
    float p[8];
    (*env)->GetFloatArrayRegion(env, points, 0, 8, p);
    double x0 = p[0], y0 = p[1], x1 = p[2], y1 = p[3], x2 = p[4], y2 = p[5], x3 = p[6], y3 = p[7];
    double dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3;
    double dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;
    double g = 0, h = 0, det = dx1 * dy2 - dx2 * dy1;
    if ((fabs(dx3) > 1e-9 || fabs(dy3) > 1e-9) && fabs(det) > 1e-12) {
        g = (dx3 * dy2 - dx2 * dy3) / det;
        h = (dx1 * dy3 - dx3 * dy1) / det;
    }
    float m[9] = {
        (float) (x1 - x0 + g * x1), (float) (x3 - x0 + h * x3), (float) x0,
        (float) (y1 - y0 + g * y1), (float) (y3 - y0 + h * y3), (float) y0,
        (float) g, (float) h, 1.0f
    };
    jfloatArray result = (*env)->NewFloatArray(env, 9);
    (*env)->SetFloatArrayRegion(env, result, 0, 9, m);
    return result;
}
