/*
 * Stand-in for the licence part of the native engine library "BlinkCard" (the JNI side of
 * license/LicenseManager.kt and license/LicenseToken.kt). The real engine, which parses and
 * verifies licence keys and server permissions, can't be had. This stand-in refuses every key:
 * the token it builds is Invalid, with an error text saying why the key is refused, no rights,
 * not unlocked, a lease of 0 and not online. A submitted server permission never unlocks it.
 * The rest of the engine stand-in lives in BlinkCard.c (built into the same library).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Ordinals of license/LicenseState.kt. */
#define LICENSE_STATE_INVALID 0

/* Ordinals of LicenseToken.Issue. */
#define ISSUE_PAYLOAD_CORRUPTED 2
#define ISSUE_INCORRECT_TOKEN_STATE 4

/* Ordinal of MbProduct.BlinkCard. */
#define PRODUCT_BLINKCARD 4

/* Version of this build (the version in pom.xml). */
#define BUILD_VERSION "1.0.0"

#define PLATFORM "Android"

/* The licence token the engine holds; replaced by each initialisation. */
typedef struct {
    int state;
    const char *error;
    char *licensee;
} LicenseTokenData;

static LicenseTokenData currentToken = {
    LICENSE_STATE_INVALID, "No license key has been set.", NULL
};

static LicenseTokenData *tokenFromPointer(jlong pointer) {
    return pointer == 0 ? &currentToken : (LicenseTokenData *) (intptr_t) pointer;
}

/* Builds the refused token for the given key and licensee and returns its pointer. */
static jlong initializeToken(JNIEnv *env, jstring licenseKey, jstring licensee) {
    jsize keyLength = licenseKey == NULL ? 0 : (*env)->GetStringLength(env, licenseKey);

    free(currentToken.licensee);
    currentToken.licensee = NULL;
    if (licensee != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, licensee, NULL);
        if (chars != NULL) {
            currentToken.licensee = strdup(chars);
            (*env)->ReleaseStringUTFChars(env, licensee, chars);
        }
    }

    currentToken.state = LICENSE_STATE_INVALID;
    currentToken.error = keyLength == 0
        ? "License key is refused: no license key was given."
        : "License key is refused: this engine accepts no license key.";
    return (jlong) (intptr_t) &currentToken;
}

static jstring newString(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text == NULL ? "" : text);
}

/* ---- LicenseManager ---- */

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_license_LicenseManager_nativeInitializeReturnTokenPointer(
    JNIEnv *env, jobject thiz, jobject context, jstring licenseKey) {
    return initializeToken(env, licenseKey, NULL);
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_license_LicenseManager_nativeInitializeWithLicenseeReturnTokenPointer(
    JNIEnv *env, jobject thiz, jobject context, jstring licenseKey, jstring licensee) {
    return initializeToken(env, licenseKey, licensee);
}

JNIEXPORT jint JNICALL
Java_com_microblink_blinkcard_core_license_LicenseManager_nativeGetLicenseTokenState(
    JNIEnv *env, jobject thiz) {
    return currentToken.state;
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_license_LicenseManager_nativeGetLicenseTokenPointer(
    JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) &currentToken;
}

/*
 * Never unlocks: an empty permission is corrupted; any other can only be applied to a token
 * waiting for server permission, which the token of a refused key never is.
 */
JNIEXPORT jint JNICALL
Java_com_microblink_blinkcard_core_license_LicenseManager_nativeSubmitServerPermission(
    JNIEnv *env, jobject thiz, jstring response) {
    if (response == NULL || (*env)->GetStringLength(env, response) == 0) {
        return ISSUE_PAYLOAD_CORRUPTED;
    }
    return ISSUE_INCORRECT_TOKEN_STATE;
}

/* ---- LicenseToken.Companion ---- */

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetLicensee(
    JNIEnv *env, jobject thiz, jlong pointer) {
    return newString(env, tokenFromPointer(pointer)->licensee);
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetPlatform(
    JNIEnv *env, jobject thiz, jlong pointer) {
    return newString(env, PLATFORM);
}

/* A refused key is never parsed, so it has no licence id. */
JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetLicenseId(
    JNIEnv *env, jobject thiz, jlong pointer) {
    return newString(env, "");
}

JNIEXPORT jobjectArray JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetApplicationIds(
    JNIEnv *env, jobject thiz, jlong pointer) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    return (*env)->NewObjectArray(env, 0, stringClass, NULL);
}

JNIEXPORT jint JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetProduct(
    JNIEnv *env, jobject thiz) {
    return PRODUCT_BLINKCARD;
}

JNIEXPORT jlong JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetLease(
    JNIEnv *env, jobject thiz, jlong pointer) {
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetIsLicenseUnlocked(
    JNIEnv *env, jobject thiz, jlong pointer) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetLicenseKeyVersion(
    JNIEnv *env, jobject thiz, jlong pointer) {
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetValidUntil(
    JNIEnv *env, jobject thiz, jlong pointer) {
    return newString(env, "");
}

JNIEXPORT jint JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetLicenseState(
    JNIEnv *env, jobject thiz, jlong pointer) {
    return tokenFromPointer(pointer)->state;
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetLicenseError(
    JNIEnv *env, jobject thiz, jlong pointer) {
    return newString(env, tokenFromPointer(pointer)->error);
}

JNIEXPORT jboolean JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetIsOnline(
    JNIEnv *env, jobject thiz, jlong pointer) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetBuildVersion(
    JNIEnv *env, jobject thiz) {
    return newString(env, BUILD_VERSION);
}

JNIEXPORT jboolean JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeIsRightEnabled(
    JNIEnv *env, jobject thiz, jlong pointer, jint right) {
    return JNI_FALSE;
}

/* A refused key grants no rights: every flag is false. */
JNIEXPORT jbooleanArray JNICALL
Java_com_microblink_blinkcard_core_license_LicenseToken_00024Companion_nativeGetLicenseRights(
    JNIEnv *env, jobject thiz, jlong pointer, jint size) {
    return (*env)->NewBooleanArray(env, size);
}
