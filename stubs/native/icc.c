/*
 * Stand-in for the ICC native crypto library, which these machines lack:
 * only the native methods of com.ibm.crypto.plus.provider.icc.NativeInterface.
 * A context holds the FIPS flag it was initialised with; the install path
 * is the folder this library was loaded from, the version is the
 * stand-in's own and the build date is the day it was compiled.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <libgen.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define ICC_STUB_VERSION "1.0.0-stub"

typedef struct {
    jboolean fips;
} icc_ctx;

JNIEXPORT jlong JNICALL
Java_com_ibm_crypto_plus_provider_icc_NativeInterface_initializeICC(JNIEnv *env, jclass cls, jboolean fips)
{
    icc_ctx *ctx = malloc(sizeof(icc_ctx));
    ctx->fips = fips;
    return (jlong)(intptr_t)ctx;
}

JNIEXPORT jstring JNICALL
Java_com_ibm_crypto_plus_provider_icc_NativeInterface_CTX_1getValue(JNIEnv *env, jclass cls, jlong id, jint type)
{
    Dl_info info;
    char path[4096];

    if (type == 1 && dladdr((void *)&Java_com_ibm_crypto_plus_provider_icc_NativeInterface_CTX_1getValue, &info)
        && info.dli_fname != NULL) {
        strncpy(path, info.dli_fname, sizeof(path) - 1);
        path[sizeof(path) - 1] = '\0';
        return (*env)->NewStringUTF(env, dirname(path));
    }
    if (type == 2) {
        return (*env)->NewStringUTF(env, ICC_STUB_VERSION);
    }
    (*env)->ThrowNew(env, (*env)->FindClass(env, "com/ibm/crypto/plus/provider/icc/ICCException"),
                     "unknown context value type");
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_ibm_crypto_plus_provider_icc_NativeInterface_getLibraryBuildDate(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, __DATE__);
}

JNIEXPORT void JNICALL
Java_com_ibm_crypto_plus_provider_icc_NativeInterface_CTX_1free(JNIEnv *env, jclass cls, jlong id)
{
    free((icc_ctx *)(intptr_t)id);
}
