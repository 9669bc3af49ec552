/* Stand-in for the camera SDK's native library OBSensor: the format-convert filter behind Filter and FormatConvertFilter, not the vendor's code. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* A filter made by nCreate; the handle Java keeps is its address. */
typedef struct {
    int convert_type; /* a ConvertFormat value; -1 until one is set */
} format_convert_filter;

static void throw_ob_exception(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "com/selvalix/obsensor/OBException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

static void set_convert_type(jlong handle, jint format_type) {
    ((format_convert_filter *) (intptr_t) handle)->convert_type = format_type;
}

JNIEXPORT jlong JNICALL
Java_com_selvalix_obsensor_FormatConvertFilter_nCreate(JNIEnv *env, jclass cls) {
    format_convert_filter *filter = malloc(sizeof *filter);
    if (filter == NULL) {
        throw_ob_exception(env, "Out of memory for a format convert filter");
        return 0;
    }
    filter->convert_type = -1;
    return (jlong) (intptr_t) filter;
}

JNIEXPORT void JNICALL
Java_com_selvalix_obsensor_FormatConvertFilter_nSetFormatConvertType(JNIEnv *env, jclass cls,
                                                                     jint format_type, jlong handle) {
    set_convert_type(handle, format_type);
}

/* The only setting of a format convert filter is "convertType". */
JNIEXPORT void JNICALL
Java_com_selvalix_obsensor_Filter_nSetConfigValue(JNIEnv *env, jclass cls, jlong handle,
                                                  jstring name, jdouble value) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    if (chars == NULL) return;
    int known = strcmp(chars, "convertType") == 0;
    (*env)->ReleaseStringUTFChars(env, name, chars);
    if (!known) {
        throw_ob_exception(env, "Unknown filter setting");
        return;
    }
    set_convert_type(handle, (jint) value);
}
