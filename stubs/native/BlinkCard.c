/*
 * Stand-in for the native recognition engine library that NativeLibraryLoader loads: the JNI
 * side of sessions (session/BlinkCardScanningSession.kt, BlinkCardProcessResult.kt,
 * BlinkCardScanningResult.kt), input images (image/InputImage.kt), scanning results (the result
 * package), the load-error reader (InitErrorBuilder.kt) and the SDK's native load (BlinkCardSdk.kt).
 * The licence part lives in License.c, built into the same library. The real engine, which
 * recognises the print of payment cards with trained models, can't be had. This stand-in reads no
 * print; it works on the pixels it is given:
 * - an input image is copied when it is made: a Bitmap through Bitmap.getPixels, a YUV_420_888
 *   image from its Y plane (row and pixel strides honoured, so it is grey). Its orientation code
 *   and crop fractions are kept with it.
 * - inside the crop, the card is the bounding box of the pixels that differ from the crop's
 *   top-left corner pixel by more than CARD_THRESHOLD in some colour channel; no such pixel, no
 *   card. The first frame with a card completes side one, the next one side two.
 * - on the frame that completes side one the card number is read from 16 equal cells across the
 *   top eighth of the card box: each cell's mean grey level divided by 25, rounded (at most 9),
 *   is one digit. It is valid when it passes the Luhn check; an invalid one is handed out only
 *   with extractInvalidCardNumber. ResultFieldsOnly and FullResult mask it with '*' but for the
 *   visible leading and trailing digits, and its prefix (first six digits) by the prefix's mode.
 * - CVV, expiry date, IBAN and cardholder name are not read; blur and card rotation are not
 *   judged (NotAvailable). Liveness checks that the settings enable pass.
 * - with returnCardImage each side keeps its card box cut from its frame, as BGRA.
 * A session (and the SDK's native load) is ready when its resources folder exists; otherwise it
 * gives a load error naming the folder as a missing file.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* A pixel belongs to the card when a colour channel differs from the corner by more than this. */
#define CARD_THRESHOLD 48

/* Digits of the card number and of its prefix. */
#define CARD_DIGITS 16
#define PREFIX_DIGITS 6

/* Ordinals of result/enum_/ProcessingStatus.kt. */
#define PROCESSING_SUCCESS 0
#define PROCESSING_DETECTION_FAILED 1
#define PROCESSING_AWAITING_OTHER_SIDE 7
#define PROCESSING_NOT_SCANNED 8

/* Ordinals of result/ScanningStatus.kt. */
#define SCANNING_SIDE_IN_PROGRESS 0
#define SCANNING_SIDE_SCANNED 1
#define SCANNING_CARD_SCANNED 2
#define SCANNING_CANCELLED 3

/* Ordinals of session/DetectionStatus.kt. */
#define DETECTION_FAILED 0
#define DETECTION_SUCCESS 1

/* Ordinal "NotAvailable" of ImageAnalysisDetectionStatus and CardRotation. */
#define NOT_AVAILABLE 0

/* Ordinals of result/enum_/FieldExtractionStatus.kt. */
#define FIELD_NOT_AVAILABLE 0
#define FIELD_NOT_REQUESTED 1
#define FIELD_NOT_PRESENT 2
#define FIELD_NOT_EXTRACTED 3
#define FIELD_EXTRACTED 4

/* Ordinals of result/enum_/ImageExtractionStatus.kt. */
#define IMAGE_NOT_AVAILABLE 0
#define IMAGE_NOT_REQUESTED 1
#define IMAGE_EXTRACTED 3

/* Ordinals of result/CheckResult.kt. */
#define CHECK_NOT_PERFORMED 0
#define CHECK_PASS 1

/* Ordinal "Disabled" of settings/StrictnessLevel.kt. */
#define STRICTNESS_DISABLED 0

/* Ordinals of settings/AnonymizationMode.kt that mask the returned fields. */
#define ANONYMIZATION_RESULT_FIELDS_ONLY 2
#define ANONYMIZATION_FULL_RESULT 3

/* Ordinal "MissingFile" of ResourceLoadResult.kt; concrete error 0 is "resource load errors". */
#define LOAD_RESULT_MISSING_FILE 1
#define CONCRETE_ERROR_RESOURCE_LOAD 0

/* Slots of the enum array BlinkCardScanningSession.setScanningSettings sends. */
#define ENUM_SCREEN_STRICTNESS 1
#define ENUM_PHOTOCOPY_STRICTNESS 2
#define ENUM_CARD_NUMBER_ANONYMIZATION 3
#define ENUM_PREFIX_ANONYMIZATION 4
#define ENUM_COUNT 8

/* Slots of the boolean array BlinkCardScanningSession.setScanningSettings sends. */
#define BOOL_EXTRACT_IBAN 1
#define BOOL_EXTRACT_EXPIRY 2
#define BOOL_EXTRACT_NAME 3
#define BOOL_EXTRACT_CVV 4
#define BOOL_EXTRACT_INVALID 5
#define BOOL_RETURN_CARD_IMAGE 6
#define BOOL_HELD_IN_HAND 7
#define BOOL_COUNT 8

/* A copied input image: 0xAARRGGBB pixels row by row, with its orientation and crop. */
typedef struct {
    int width;
    int height;
    uint32_t *argb;
    int orientation;
    float roi[4];
} InputImageData;

/* A BGRA image (four bytes per pixel, row by row), as BitmapHelper reads it. */
typedef struct {
    int width;
    int height;
    uint8_t *bgra;
} BgraImage;

/* A cropped image result; CroppedImageResult asks it for its image. */
typedef struct {
    BgraImage image;
} CroppedImage;

/* What one scanned side gives: its card image (none when bgra is NULL) and the liveness checks. */
typedef struct {
    CroppedImage cardImage;
    int liveness[3];
} SideResult;

typedef struct {
    char number[CARD_DIGITS + 1];
    int valid;
    char prefix[PREFIX_DIGITS + 1];
} CardAccount;

/* What nativeGetResult hands out: filled when asked, held by the session. */
typedef struct {
    int accountCount;
    CardAccount account;
    SideResult *sides[2];
} ScanningResultData;

/* What nativeProcess hands out: held by the session until the next frame. */
typedef struct {
    int enums[4];
    int detectionStatus;
    int hasLocation;
    int location[8];
    int completeness[8];
} ProcessResultData;

typedef struct {
    char *resourcesPath;
    char sessionId[37];
    jlong number;
    int enums[ENUM_COUNT];
    int bools[BOOL_COUNT];
    int digitsVisible[2];
    /* 0 before side one, 1 after it, 2 when the card is scanned. */
    int sidesDone;
    /* Set by nativeCancel, which runs on the caller's thread. */
    volatile int cancelled;
    int resultRead;
    int digits[CARD_DIGITS];
    SideResult side[2];
    ProcessResultData processResult;
    ScanningResultData result;
} Session;

/* A load error: one missing entry, the resources folder. */
typedef struct {
    char *path;
} LoadError;

static jlong sessionCount = 0;

static void throwNew(JNIEnv *env, const char *className, const char *message) {
    jclass exceptionClass = (*env)->FindClass(env, className);
    if (exceptionClass != NULL) {
        (*env)->ThrowNew(env, exceptionClass, message);
    }
}

/* Copies a Java string into malloc'ed memory (NULL for null). */
static char *copyString(JNIEnv *env, jstring text) {
    if (text == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    if (chars == NULL) {
        return NULL;
    }
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return copy;
}

/* 0 when the folder exists, else a load error naming it as a missing file. */
static jlong checkResources(const char *path) {
    struct stat info;
    if (path != NULL && stat(path, &info) == 0 && S_ISDIR(info.st_mode)) {
        return 0;
    }
    LoadError *error = malloc(sizeof(LoadError));
    error->path = strdup(path == NULL ? "" : path);
    return (jlong) (intptr_t) error;
}

static int grey(uint32_t pixel) {
    int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
    return (299 * r + 587 * g + 114 * b + 500) / 1000;
}

static int differs(uint32_t a, uint32_t b) {
    for (int shift = 0; shift < 24; shift += 8) {
        if (abs((int) ((a >> shift) & 0xFF) - (int) ((b >> shift) & 0xFF)) > CARD_THRESHOLD) {
            return 1;
        }
    }
    return 0;
}

/* Rounds to the nearest int (negative values only need to end up below 1). */
static int roundToInt(float value) {
    return (int) (value + 0.5f);
}

static int clampInt(int value, int low, int high) {
    return value < low ? low : (value > high ? high : value);
}

/*
 * Finds the card inside the image's crop. box gets left, top, right, bottom (right and bottom
 * exclusive). Returns 0 when no pixel differs from the crop's corner pixel.
 */
static int findCard(const InputImageData *image, int box[4]) {
    int left = clampInt(roundToInt(image->roi[0] * image->width), 0, image->width);
    int top = clampInt(roundToInt(image->roi[1] * image->height), 0, image->height);
    int right = clampInt(roundToInt((image->roi[0] + image->roi[2]) * image->width), 0, image->width);
    int bottom = clampInt(roundToInt((image->roi[1] + image->roi[3]) * image->height), 0, image->height);
    if (right <= left || bottom <= top) {
        return 0;
    }
    uint32_t corner = image->argb[top * image->width + left];
    box[0] = right;
    box[1] = bottom;
    box[2] = left;
    box[3] = top;
    for (int y = top; y < bottom; y++) {
        for (int x = left; x < right; x++) {
            if (differs(image->argb[y * image->width + x], corner)) {
                if (x < box[0]) box[0] = x;
                if (y < box[1]) box[1] = y;
                if (x + 1 > box[2]) box[2] = x + 1;
                if (y + 1 > box[3]) box[3] = y + 1;
            }
        }
    }
    return box[2] > box[0];
}

/* Reads one digit per cell across the top eighth of the card box. */
static void readDigits(const InputImageData *image, const int box[4], int digits[CARD_DIGITS]) {
    int boxWidth = box[2] - box[0];
    int bandHeight = (box[3] - box[1]) / 8;
    if (bandHeight < 1) {
        bandHeight = 1;
    }
    for (int i = 0; i < CARD_DIGITS; i++) {
        int cellLeft = box[0] + i * boxWidth / CARD_DIGITS;
        int cellRight = box[0] + (i + 1) * boxWidth / CARD_DIGITS;
        if (cellRight <= cellLeft) {
            cellRight = cellLeft + 1;
        }
        long sum = 0;
        for (int y = box[1]; y < box[1] + bandHeight; y++) {
            for (int x = cellLeft; x < cellRight; x++) {
                sum += grey(image->argb[y * image->width + x]);
            }
        }
        long count = (long) bandHeight * (cellRight - cellLeft);
        /* round(sum / count / 25) in integers */
        int digit = (int) ((2 * sum + 25 * count) / (50 * count));
        digits[i] = digit > 9 ? 9 : digit;
    }
}

static int luhnValid(const int digits[CARD_DIGITS]) {
    int sum = 0;
    for (int i = 0; i < CARD_DIGITS; i++) {
        int digit = digits[CARD_DIGITS - 1 - i];
        if (i % 2 == 1) {
            digit *= 2;
            if (digit > 9) digit -= 9;
        }
        sum += digit;
    }
    return sum % 10 == 0;
}

static int masksResult(int anonymizationMode) {
    return anonymizationMode == ANONYMIZATION_RESULT_FIELDS_ONLY
        || anonymizationMode == ANONYMIZATION_FULL_RESULT;
}

static void freeSide(SideResult *side) {
    free(side->cardImage.image.bgra);
    memset(side, 0, sizeof(SideResult));
}

/* Completes a side: the card box cut from the frame when asked for, and the liveness checks. */
static void scanSide(Session *session, SideResult *side, const InputImageData *image, const int box[4]) {
    freeSide(side);
    if (session->bools[BOOL_RETURN_CARD_IMAGE]) {
        BgraImage *cut = &side->cardImage.image;
        cut->width = box[2] - box[0];
        cut->height = box[3] - box[1];
        cut->bgra = malloc((size_t) cut->width * cut->height * 4);
        uint8_t *out = cut->bgra;
        for (int y = box[1]; y < box[3]; y++) {
            for (int x = box[0]; x < box[2]; x++) {
                uint32_t pixel = image->argb[y * image->width + x];
                *out++ = pixel & 0xFF;
                *out++ = (pixel >> 8) & 0xFF;
                *out++ = (pixel >> 16) & 0xFF;
                *out++ = pixel >> 24;
            }
        }
    }
    side->liveness[0] = session->enums[ENUM_SCREEN_STRICTNESS] == STRICTNESS_DISABLED ? CHECK_NOT_PERFORMED : CHECK_PASS;
    side->liveness[1] = session->enums[ENUM_PHOTOCOPY_STRICTNESS] == STRICTNESS_DISABLED ? CHECK_NOT_PERFORMED : CHECK_PASS;
    side->liveness[2] = session->bools[BOOL_HELD_IN_HAND] ? CHECK_PASS : CHECK_NOT_PERFORMED;
}

/* Whether the card number read is handed out: valid, or invalid ones asked for. */
static int numberReturned(const Session *session) {
    return session->sidesDone > 0
        && (luhnValid(session->digits) || session->bools[BOOL_EXTRACT_INVALID]);
}

static int unreadFieldStatus(const Session *session, int extractSlot) {
    return session->bools[extractSlot] ? FIELD_NOT_PRESENT : FIELD_NOT_REQUESTED;
}

static void fillCompleteness(const Session *session, int completeness[8]) {
    if (session->cancelled) {
        completeness[0] = SCANNING_CANCELLED;
    } else {
        completeness[0] = session->sidesDone == 2 ? SCANNING_CARD_SCANNED
            : (session->sidesDone == 1 ? SCANNING_SIDE_SCANNED : SCANNING_SIDE_IN_PROGRESS);
    }
    int numberStatus = session->sidesDone == 0 ? FIELD_NOT_AVAILABLE
        : (numberReturned(session) ? FIELD_EXTRACTED : FIELD_NOT_EXTRACTED);
    completeness[1] = numberStatus;
    completeness[2] = numberStatus;
    completeness[3] = unreadFieldStatus(session, BOOL_EXTRACT_EXPIRY);
    completeness[4] = unreadFieldStatus(session, BOOL_EXTRACT_NAME);
    completeness[5] = unreadFieldStatus(session, BOOL_EXTRACT_CVV);
    completeness[6] = unreadFieldStatus(session, BOOL_EXTRACT_IBAN);
    if (!session->bools[BOOL_RETURN_CARD_IMAGE]) {
        completeness[7] = IMAGE_NOT_REQUESTED;
    } else {
        completeness[7] = session->sidesDone > 0 ? IMAGE_EXTRACTED : IMAGE_NOT_AVAILABLE;
    }
}

/* Fills the session's card account from the digits read, masked as the settings say. */
static void fillCardAccount(const Session *session, CardAccount *account) {
    int maskNumber = masksResult(session->enums[ENUM_CARD_NUMBER_ANONYMIZATION]);
    int maskPrefix = masksResult(session->enums[ENUM_PREFIX_ANONYMIZATION]);
    for (int i = 0; i < CARD_DIGITS; i++) {
        int visible = !maskNumber || i < session->digitsVisible[0]
            || i >= CARD_DIGITS - session->digitsVisible[1];
        account->number[i] = visible ? (char) ('0' + session->digits[i]) : '*';
    }
    account->number[CARD_DIGITS] = '\0';
    for (int i = 0; i < PREFIX_DIGITS; i++) {
        account->prefix[i] = maskPrefix ? '*' : (char) ('0' + session->digits[i]);
    }
    account->prefix[PREFIX_DIGITS] = '\0';
    account->valid = luhnValid(session->digits);
}

/* Makes a random (version 4) UUID text for the session id. */
static void makeSessionId(char out[37]) {
    unsigned char bytes[16] = {0};
    FILE *random = fopen("/dev/urandom", "rb");
    if (random != NULL) {
        if (fread(bytes, 1, sizeof(bytes), random) != sizeof(bytes)) {
            memset(bytes, 0, sizeof(bytes));
        }
        fclose(random);
    }
    bytes[6] = (bytes[6] & 0x0F) | 0x40;
    bytes[8] = (bytes[8] & 0x3F) | 0x80;
    snprintf(out, 37,
        "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
        bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6], bytes[7],
        bytes[8], bytes[9], bytes[10], bytes[11], bytes[12], bytes[13], bytes[14], bytes[15]);
}

static Session *asSession(jlong pointer) {
    return (Session *) (intptr_t) pointer;
}

/* Copies up to count ints of a Java array into out. */
static void readIntArray(JNIEnv *env, jintArray array, int *out, int count) {
    jsize length = (*env)->GetArrayLength(env, array);
    jint values[BOOL_COUNT > ENUM_COUNT ? BOOL_COUNT : ENUM_COUNT];
    if (length > count) length = count;
    (*env)->GetIntArrayRegion(env, array, 0, length, values);
    for (jsize i = 0; i < length; i++) out[i] = values[i];
}

/* ---- BlinkCardSdk ---- */

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_BlinkCardSdk_nativeLoadSession(
    JNIEnv *env, jobject thiz, jstring assetsPath, jstring userId) {
    char *path = copyString(env, assetsPath);
    jlong error = checkResources(path);
    free(path);
    return error;
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_BlinkCardSdk_nativeTerminate(JNIEnv *env, jobject thiz) {
    /* The stand-in holds no engine-wide state besides the licence: sessions free their own. */
}

/* ---- InitErrorBuilder ---- */

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_InitErrorBuilder_nativeDetermineConcreteError(
    JNIEnv *env, jobject thiz, jlong nativePtr) {
    return CONCRETE_ERROR_RESOURCE_LOAD;
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_InitErrorBuilder_nativeGetNumResourceLoadErrorEntries(
    JNIEnv *env, jobject thiz, jlong nativePtr) {
    return 1;
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_InitErrorBuilder_nativeGetResourceLoadEntry(
    JNIEnv *env, jobject thiz, jlong nativePtr, jlong index, jintArray loadResult) {
    jint result = LOAD_RESULT_MISSING_FILE;
    (*env)->SetIntArrayRegion(env, loadResult, 0, 1, &result);
    return (*env)->NewStringUTF(env, ((LoadError *) (intptr_t) nativePtr)->path);
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_InitErrorBuilder_nativeTerminateInitError(
    JNIEnv *env, jobject thiz, jlong nativePtr) {
    LoadError *error = (LoadError *) (intptr_t) nativePtr;
    free(error->path);
    free(error);
}

/* ---- InputImage ---- */

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_image_InputImage_00024Bitmap_nativeInit(
    JNIEnv *env, jobject thiz, jobject bitmap, jint orientationCode,
    jfloat roiX, jfloat roiY, jfloat roiW, jfloat roiH) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    if (getWidth == NULL || getHeight == NULL || getPixels == NULL) {
        return 0;
    }
    jint width = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint height = (*env)->CallIntMethod(env, bitmap, getHeight);
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    if (pixels == NULL) {
        return 0;
    }
    (*env)->CallVoidMethod(env, bitmap, getPixels, pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    InputImageData *image = malloc(sizeof(InputImageData));
    image->width = width;
    image->height = height;
    image->argb = malloc((size_t) width * height * sizeof(uint32_t));
    (*env)->GetIntArrayRegion(env, pixels, 0, width * height, (jint *) image->argb);
    (*env)->DeleteLocalRef(env, pixels);
    image->orientation = orientationCode;
    image->roi[0] = roiX;
    image->roi[1] = roiY;
    image->roi[2] = roiW;
    image->roi[3] = roiH;
    return (jlong) (intptr_t) image;
}

static void terminateImage(jlong nativeImage) {
    InputImageData *image = (InputImageData *) (intptr_t) nativeImage;
    free(image->argb);
    free(image);
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_image_InputImage_00024Bitmap_nativeTerminate(
    JNIEnv *env, jobject thiz, jlong nativeImage) {
    terminateImage(nativeImage);
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_image_InputImage_00024Camera2Like_nativeInit(
    JNIEnv *env, jobject thiz, jint width, jint height, jint imageOrientation,
    jfloat roiX, jfloat roiY, jfloat roiWidth, jfloat roiHeight,
    jobject yBuffer, jint yRowStride, jint yPixelStride,
    jobject uBuffer, jint uRowStride, jint uPixelStride,
    jobject vBuffer, jint vRowStride, jint vPixelStride) {
    /* Only the Y plane is read: the stand-in works on grey levels. */
    const uint8_t *plane = (*env)->GetDirectBufferAddress(env, yBuffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, yBuffer);
    if (plane == NULL) {
        throwNew(env, "java/lang/IllegalArgumentException", "The Y plane buffer is not a direct buffer");
        return 0;
    }
    if (width <= 0 || height <= 0
        || (jlong) (height - 1) * yRowStride + (jlong) (width - 1) * yPixelStride >= capacity) {
        throwNew(env, "java/lang/IllegalArgumentException", "The Y plane is smaller than the image");
        return 0;
    }
    InputImageData *image = malloc(sizeof(InputImageData));
    image->width = width;
    image->height = height;
    image->argb = malloc((size_t) width * height * sizeof(uint32_t));
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            uint32_t level = plane[(size_t) y * yRowStride + (size_t) x * yPixelStride];
            image->argb[y * width + x] = 0xFF000000u | (level << 16) | (level << 8) | level;
        }
    }
    image->orientation = imageOrientation;
    image->roi[0] = roiX;
    image->roi[1] = roiY;
    image->roi[2] = roiWidth;
    image->roi[3] = roiHeight;
    return (jlong) (intptr_t) image;
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_image_InputImage_00024Camera2Like_nativeTerminate(
    JNIEnv *env, jobject thiz, jlong ctx) {
    terminateImage(ctx);
}

/* ---- BlinkCardScanningSession ---- */

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeSessionCreate(
    JNIEnv *env, jobject thiz) {
    Session *session = calloc(1, sizeof(Session));
    session->number = __atomic_add_fetch(&sessionCount, 1, __ATOMIC_SEQ_CST);
    makeSessionId(session->sessionId);
    return (jlong) (intptr_t) session;
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeSetResourcesPath(
    JNIEnv *env, jobject thiz, jlong nativeContext, jstring resourcesPath) {
    Session *session = asSession(nativeContext);
    free(session->resourcesPath);
    session->resourcesPath = copyString(env, resourcesPath);
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeSetSessionSettingsEnums(
    JNIEnv *env, jobject thiz, jlong nativeContext, jintArray sessionSettingsEnums) {
    /* Photos and video frames are processed alike, so the input image source is not kept. */
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeSetScanningSettingsEnums(
    JNIEnv *env, jobject thiz, jlong nativeContext, jintArray enums) {
    readIntArray(env, enums, asSession(nativeContext)->enums, ENUM_COUNT);
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeSetScanningSettingsBooleans(
    JNIEnv *env, jobject thiz, jlong nativeContext, jbooleanArray booleans) {
    Session *session = asSession(nativeContext);
    jboolean values[BOOL_COUNT];
    jsize length = (*env)->GetArrayLength(env, booleans);
    if (length > BOOL_COUNT) length = BOOL_COUNT;
    (*env)->GetBooleanArrayRegion(env, booleans, 0, length, values);
    for (jsize i = 0; i < length; i++) session->bools[i] = values[i] != JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeSetScanningSettingsFloats(
    JNIEnv *env, jobject thiz, jlong nativeContext, jfloatArray floats) {
    /* The stand-in leaves no margin, extends no crop and looks for no hand: not kept. */
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeSetCroppedImageSettingsDotsPerInch(
    JNIEnv *env, jobject thiz, jlong nativeContext, jint dotsPerInch) {
    /* Card images are cut at the frame's own resolution: not kept. */
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeSetAnonymizationSettingsDigitsVisible(
    JNIEnv *env, jobject thiz, jlong nativeContext, jintArray digitsVisible) {
    readIntArray(env, digitsVisible, asSession(nativeContext)->digitsVisible, 2);
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeSessionInitialize(
    JNIEnv *env, jobject thiz, jlong nativeContext, jstring userId) {
    return checkResources(asSession(nativeContext)->resourcesPath);
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeGetSessionId(
    JNIEnv *env, jobject thiz, jlong nativeContext) {
    return (*env)->NewStringUTF(env, asSession(nativeContext)->sessionId);
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeGetSessionNumber(
    JNIEnv *env, jobject thiz, jlong nativeContext) {
    return asSession(nativeContext)->number;
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeProcess(
    JNIEnv *env, jobject thiz, jlong nativeContext, jlong nativeImageContext, jlongArray processResult) {
    Session *session = asSession(nativeContext);
    jlong out[2] = {0, 0};
    if (session->resultRead || session->sidesDone == 2) {
        /* No result: reason 1 once the result was read, else 0 (already completed). */
        out[1] = session->resultRead ? 1 : 0;
        (*env)->SetLongArrayRegion(env, processResult, 0, 2, out);
        return;
    }
    if (nativeImageContext == 0) {
        throwNew(env, "java/lang/IllegalArgumentException", "The input image has been closed");
        return;
    }
    const InputImageData *image = (const InputImageData *) (intptr_t) nativeImageContext;
    ProcessResultData *result = &session->processResult;
    memset(result, 0, sizeof(ProcessResultData));
    result->enums[1] = session->sidesDone;
    int box[4];
    if (session->cancelled) {
        result->enums[0] = PROCESSING_NOT_SCANNED;
        result->detectionStatus = DETECTION_FAILED;
    } else if (!findCard(image, box)) {
        result->enums[0] = PROCESSING_DETECTION_FAILED;
        result->detectionStatus = DETECTION_FAILED;
    } else {
        result->detectionStatus = DETECTION_SUCCESS;
        result->hasLocation = 1;
        int corners[8] = {box[0], box[1], box[2], box[1], box[2], box[3], box[0], box[3]};
        memcpy(result->location, corners, sizeof(corners));
        if (session->sidesDone == 0) {
            readDigits(image, box, session->digits);
            scanSide(session, &session->side[0], image, box);
            result->enums[0] = PROCESSING_AWAITING_OTHER_SIDE;
        } else {
            scanSide(session, &session->side[1], image, box);
            result->enums[0] = PROCESSING_SUCCESS;
        }
        session->sidesDone++;
    }
    result->enums[2] = NOT_AVAILABLE;
    result->enums[3] = NOT_AVAILABLE;
    fillCompleteness(session, result->completeness);
    out[0] = (jlong) (intptr_t) result;
    (*env)->SetLongArrayRegion(env, processResult, 0, 2, out);
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeGetResult(
    JNIEnv *env, jobject thiz, jlong nativeContext) {
    Session *session = asSession(nativeContext);
    ScanningResultData *result = &session->result;
    memset(result, 0, sizeof(ScanningResultData));
    if (numberReturned(session)) {
        fillCardAccount(session, &result->account);
        result->accountCount = 1;
    }
    result->sides[0] = session->sidesDone > 0 ? &session->side[0] : NULL;
    result->sides[1] = session->sidesDone > 1 ? &session->side[1] : NULL;
    session->resultRead = 1;
    return (jlong) (intptr_t) result;
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeReset(
    JNIEnv *env, jobject thiz, jlong nativeContext, jintArray resetResult) {
    Session *session = asSession(nativeContext);
    jint out[2] = {0, 0};
    if (session->resultRead) {
        out[1] = 1;
    } else if (session->sidesDone == 2) {
        out[1] = 0;
    } else {
        session->sidesDone = 0;
        session->cancelled = 0;
        memset(session->digits, 0, sizeof(session->digits));
        freeSide(&session->side[0]);
        freeSide(&session->side[1]);
        out[0] = 1;
    }
    (*env)->SetIntArrayRegion(env, resetResult, 0, 2, out);
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeCancel(
    JNIEnv *env, jobject thiz, jlong nativeContext) {
    asSession(nativeContext)->cancelled = 1;
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningSession_nativeSessionTerminate(
    JNIEnv *env, jobject thiz, jlong nativeContext) {
    Session *session = asSession(nativeContext);
    freeSide(&session->side[0]);
    freeSide(&session->side[1]);
    free(session->resourcesPath);
    free(session);
}

/* ---- BlinkCardProcessResult ---- */

static ProcessResultData *asProcessResult(jlong pointer) {
    return (ProcessResultData *) (intptr_t) pointer;
}

JNIEXPORT jint JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardProcessResult_00024Companion_nativeGetCardDetectionStatus(
    JNIEnv *env, jobject thiz, jlong nativePointer) {
    return asProcessResult(nativePointer)->detectionStatus;
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardProcessResult_00024Companion_nativeGetResultCompleteness(
    JNIEnv *env, jobject thiz, jlong nativePointer, jintArray array) {
    (*env)->SetIntArrayRegion(env, array, 0, 8, (const jint *) asProcessResult(nativePointer)->completeness);
}

JNIEXPORT void JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardProcessResult_00024Companion_nativeGetInputImageAnalysisResultEnums(
    JNIEnv *env, jobject thiz, jlong nativePointer, jintArray array) {
    (*env)->SetIntArrayRegion(env, array, 0, 4, (const jint *) asProcessResult(nativePointer)->enums);
}

JNIEXPORT jboolean JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardProcessResult_00024Companion_nativeGetCardLocation(
    JNIEnv *env, jobject thiz, jlong nativePointer, jintArray array) {
    ProcessResultData *result = asProcessResult(nativePointer);
    if (!result->hasLocation) {
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, array, 0, 8, (const jint *) result->location);
    return JNI_TRUE;
}

/* ---- BlinkCardScanningResult ---- */

static ScanningResultData *asScanningResult(jlong pointer) {
    return (ScanningResultData *) (intptr_t) pointer;
}

JNIEXPORT jlongArray JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningResult_00024Companion_nativeGetCardAccounts(
    JNIEnv *env, jobject thiz, jlong nativePointer) {
    ScanningResultData *result = asScanningResult(nativePointer);
    jlongArray accounts = (*env)->NewLongArray(env, result->accountCount);
    if (accounts != NULL && result->accountCount > 0) {
        jlong account = (jlong) (intptr_t) &result->account;
        (*env)->SetLongArrayRegion(env, accounts, 0, 1, &account);
    }
    return accounts;
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningResult_00024Companion_nativeGetIban(
    JNIEnv *env, jobject thiz, jlong nativePointer) {
    return NULL; /* not read */
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningResult_00024Companion_nativeGetCardholderName(
    JNIEnv *env, jobject thiz, jlong nativePointer) {
    return NULL; /* not read */
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningResult_00024Companion_nativeGetFirstSideResult(
    JNIEnv *env, jobject thiz, jlong nativePointer) {
    return (jlong) (intptr_t) asScanningResult(nativePointer)->sides[0];
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_session_BlinkCardScanningResult_00024Companion_nativeGetSecondSideResult(
    JNIEnv *env, jobject thiz, jlong nativePointer) {
    return (jlong) (intptr_t) asScanningResult(nativePointer)->sides[1];
}

/* ---- CardAccountResult (only the number and its prefix are read) ---- */

static CardAccount *asAccount(jlong pointer) {
    return (CardAccount *) (intptr_t) pointer;
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_result_CardAccountResult_00024Companion_nativeGetCardNumber(
    JNIEnv *env, jobject thiz, jlong nativeCardAccountResult) {
    return (*env)->NewStringUTF(env, asAccount(nativeCardAccountResult)->number);
}

JNIEXPORT jboolean JNICALL
Java_com_microblink_blinkcard_core_result_CardAccountResult_00024Companion_nativeIsCardNumberValid(
    JNIEnv *env, jobject thiz, jlong nativeCardAccountResult) {
    return asAccount(nativeCardAccountResult)->valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_result_CardAccountResult_00024Companion_nativeGetCardNumberPrefix(
    JNIEnv *env, jobject thiz, jlong nativeCardAccountResult) {
    return (*env)->NewStringUTF(env, asAccount(nativeCardAccountResult)->prefix);
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_result_CardAccountResult_00024Companion_nativeGetCvv(
    JNIEnv *env, jobject thiz, jlong nativeCardAccountResult) {
    return NULL; /* not read */
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_result_CardAccountResult_00024Companion_nativeGetExpiryDate(
    JNIEnv *env, jobject thiz, jlong nativeCardAccountResult) {
    return 0; /* not read */
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_result_CardAccountResult_00024Companion_nativeGetFundingType(
    JNIEnv *env, jobject thiz, jlong nativeCardAccountResult) {
    return NULL; /* not read */
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_result_CardAccountResult_00024Companion_nativeGetCardCategory(
    JNIEnv *env, jobject thiz, jlong nativeCardAccountResult) {
    return NULL; /* not read */
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_result_CardAccountResult_00024Companion_nativeGetIssuerName(
    JNIEnv *env, jobject thiz, jlong nativeCardAccountResult) {
    return NULL; /* not read */
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_result_CardAccountResult_00024Companion_nativeGetIssuerCountryCode(
    JNIEnv *env, jobject thiz, jlong nativeCardAccountResult) {
    return NULL; /* not read */
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_result_CardAccountResult_00024Companion_nativeGetIssuerCountry(
    JNIEnv *env, jobject thiz, jlong nativeCardAccountResult) {
    return NULL; /* not read */
}

/* ---- Per side: liveness and card image ---- */

JNIEXPORT jintArray JNICALL
Java_com_microblink_blinkcard_core_result_CardLivenessCheckResult_00024Companion_nativeGetCardLiveness(
    JNIEnv *env, jobject thiz, jlong nativePointer) {
    SideResult *side = (SideResult *) (intptr_t) nativePointer;
    jintArray liveness = (*env)->NewIntArray(env, 3);
    if (liveness != NULL) {
        (*env)->SetIntArrayRegion(env, liveness, 0, 3, (const jint *) side->liveness);
    }
    return liveness;
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_result_BlinkCardSingleSideScanningResult_00024Companion_nativeGetCardImage(
    JNIEnv *env, jobject thiz, jlong nativePointer) {
    SideResult *side = (SideResult *) (intptr_t) nativePointer;
    return side->cardImage.image.bgra == NULL ? 0 : (jlong) (intptr_t) &side->cardImage;
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_result_CroppedImageResult_00024Companion_nativeGetImage(
    JNIEnv *env, jobject thiz, jlong nativePointer) {
    return (jlong) (intptr_t) &((CroppedImage *) (intptr_t) nativePointer)->image;
}

/* ---- BitmapHelper ---- */

static BgraImage *asBgraImage(jlong pointer) {
    return (BgraImage *) (intptr_t) pointer;
}

JNIEXPORT jint JNICALL
Java_com_microblink_blinkcard_core_result_BitmapHelper_00024Companion_nativeGetWidth(
    JNIEnv *env, jobject thiz, jlong nativeImagePointer) {
    return asBgraImage(nativeImagePointer)->width;
}

JNIEXPORT jint JNICALL
Java_com_microblink_blinkcard_core_result_BitmapHelper_00024Companion_nativeGetHeight(
    JNIEnv *env, jobject thiz, jlong nativeImagePointer) {
    return asBgraImage(nativeImagePointer)->height;
}

/* Fills the bitmap (of the image's size) with the image's pixels through Bitmap.setPixels. */
JNIEXPORT jboolean JNICALL
Java_com_microblink_blinkcard_core_result_BitmapHelper_00024Companion_nativeConvertToBitmap(
    JNIEnv *env, jobject thiz, jlong nativeImagePointer, jobject outputBitmap) {
    BgraImage *image = asBgraImage(nativeImagePointer);
    jclass bitmapClass = (*env)->GetObjectClass(env, outputBitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    if (getWidth == NULL || getHeight == NULL || setPixels == NULL) {
        return JNI_FALSE;
    }
    if ((*env)->CallIntMethod(env, outputBitmap, getWidth) != image->width
        || (*env)->CallIntMethod(env, outputBitmap, getHeight) != image->height) {
        return JNI_FALSE;
    }
    jsize count = image->width * image->height;
    jint *argb = malloc((size_t) count * sizeof(jint));
    const uint8_t *in = image->bgra;
    for (jsize i = 0; i < count; i++, in += 4) {
        argb[i] = (jint) (((uint32_t) in[3] << 24) | ((uint32_t) in[2] << 16) | ((uint32_t) in[1] << 8) | in[0]);
    }
    jintArray pixels = (*env)->NewIntArray(env, count);
    if (pixels == NULL) {
        free(argb);
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, pixels, 0, count, argb);
    free(argb);
    (*env)->CallVoidMethod(env, outputBitmap, setPixels, pixels, 0, image->width, 0, 0, image->width, image->height);
    (*env)->DeleteLocalRef(env, pixels);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}
