/*
 * libvault: the native key derivations of com.lanretro.vault.data.Vault, PBKDF2 with HMAC-SHA1
 * (PBKDF2) and with HMAC-SHA256 (PBKDF2SHA2), done by OpenSSL's libcrypto.
 */
#include <jni.h>
#include <stdlib.h>
#include <openssl/evp.h>

/* Returns keyLength derived bytes, or null (with an exception pending) on failure. */
static jbyteArray derive(JNIEnv *env, jbyteArray password, jint keyLength, jbyteArray salt,
                         jint iterations, const EVP_MD *md)
{
    if (password == NULL || salt == NULL || keyLength <= 0 || iterations <= 0) {
        jclass iae = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (iae != NULL)
            (*env)->ThrowNew(env, iae, "PBKDF2: bad password, salt, key length or iteration count");
        return NULL;
    }
    jsize passwordLength = (*env)->GetArrayLength(env, password);
    jsize saltLength = (*env)->GetArrayLength(env, salt);
    jbyte *passwordBytes = (*env)->GetByteArrayElements(env, password, NULL);
    jbyte *saltBytes = (*env)->GetByteArrayElements(env, salt, NULL);
    unsigned char *out = malloc((size_t) keyLength);
    int ok = passwordBytes != NULL && saltBytes != NULL && out != NULL
        && PKCS5_PBKDF2_HMAC((const char *) passwordBytes, passwordLength,
                             (const unsigned char *) saltBytes, saltLength,
                             iterations, md, keyLength, out) == 1;
    jbyteArray result = NULL;
    if (ok) {
        result = (*env)->NewByteArray(env, keyLength);
        if (result != NULL)
            (*env)->SetByteArrayRegion(env, result, 0, keyLength, (const jbyte *) out);
    }
    if (out != NULL) {
        OPENSSL_cleanse(out, (size_t) keyLength);
        free(out);
    }
    /* JNI_ABORT: the arrays were only read, nothing to copy back. */
    if (saltBytes != NULL)
        (*env)->ReleaseByteArrayElements(env, salt, saltBytes, JNI_ABORT);
    if (passwordBytes != NULL)
        (*env)->ReleaseByteArrayElements(env, password, passwordBytes, JNI_ABORT);
    if (!ok && !(*env)->ExceptionCheck(env)) {
        jclass ise = (*env)->FindClass(env, "java/lang/IllegalStateException");
        if (ise != NULL)
            (*env)->ThrowNew(env, ise, "PBKDF2: key derivation failed");
    }
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_lanretro_vault_data_Vault_PBKDF2(JNIEnv *env, jclass cls, jbyteArray password,
                                          jint keyLength, jbyteArray salt, jint iterations)
{
    (void) cls;
    return derive(env, password, keyLength, salt, iterations, EVP_sha1());
}

JNIEXPORT jbyteArray JNICALL
Java_com_lanretro_vault_data_Vault_PBKDF2SHA2(JNIEnv *env, jclass cls, jbyteArray password,
                                              jint keyLength, jbyteArray salt, jint iterations)
{
    (void) cls;
    return derive(env, password, keyLength, salt, iterations, EVP_sha256());
}
