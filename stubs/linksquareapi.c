/*
 * Stand-in for the LinkSquare native library and the spectrometer it drives, in process.
 * It implements the native methods of LinkSquareAPI against one modelled device:
 * - any 26-character ID reaches it; its type is 0x6501, SW version 2.0.0, HW version 1.0,
 *   factory password "00000000"; password, alias and network last from one connection to
 *   the next. OPMode is "AP" until a network is set, then "STA <SSID>".
 * - a scan is 25 frames of 16 channels. Intensity = dark level (50 + 2 * channel), plus ambient
 *   light (20 per channel step) for any source, plus the LED for sources 1 (peaked at channel 8)
 *   and 3 (broad), scaled by the on-time (100 + offset) / 100. Reflectance is the part of a
 *   frame's intensity above the dark level. A DarkScan reads the dark level alone.
 * - after autodisconnect_time seconds without a command it drops the connection and reports
 *   the Timeout event. It has no button and no radio, so events 0 and 2 never come.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

enum { RET_ERR, RET_OK, FRAMES = 25, CHANNELS = 16, DEVICE_TYPE = 0x6501 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static jobject api;
static jmethodID callback;
static int initialized, connected, timeout;
static time_t last_command;
static char error[128];
static char device_id[128], password[256] = "00000000", alias[64], ssid[256];

static jint fail(const char *reason)
{
    snprintf(error, sizeof error, "%s", reason);
    return RET_ERR;
}

/* With the lock held: a device command may run, and the idle count restarts. */
static int ready(void)
{
    if (!connected)
        return fail("not connected");
    last_command = time(NULL);
    return RET_OK;
}

/* Takes the lock for a device command. */
static jint begin(void)
{
    pthread_mutex_lock(&lock);
    return ready();
}

static jint done(jint ret)
{
    pthread_mutex_unlock(&lock);
    return ret;
}

static void copy(JNIEnv *env, jstring from, char *to, size_t size)
{
    const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, from, chars);
}

/* Drops an idle connection and reports Callback(1, autodisconnect_time). */
static void *watch(void *unused)
{
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    for (;;) {
        int expired = 0;
        jobject target = NULL;
        usleep(200000);
        pthread_mutex_lock(&lock);
        if (connected && time(NULL) - last_command > timeout) {
            connected = 0;
            expired = timeout;
            if (api)
                target = (*env)->NewLocalRef(env, api);
        }
        pthread_mutex_unlock(&lock);
        if (target) {
            (*env)->CallVoidMethod(env, target, callback, 1, expired);
            if ((*env)->ExceptionCheck(env))
                (*env)->ExceptionDescribe(env);
            (*env)->DeleteLocalRef(env, target);
        }
    }
    return unused;
}

JNIEXPORT jint JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_Initialize(JNIEnv *env, jobject thiz)
{
    pthread_t thread;
    (*env)->GetJavaVM(env, &jvm);
    pthread_mutex_lock(&lock);
    if (!initialized && pthread_create(&thread, NULL, watch, NULL) == 0) {
        pthread_detach(thread);
        initialized = 1;
    }
    return done(initialized);
}

JNIEXPORT jint JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_Connect(JNIEnv *env, jobject thiz, jstring id, jint autodisconnect_time)
{
    jint ret = RET_OK;
    pthread_mutex_lock(&lock);
    if (!initialized)
        ret = fail("not initialized");
    else if ((*env)->GetStringLength(env, id) != 26)
        ret = fail("device ID must be 26 characters");
    else if (autodisconnect_time < 10 || autodisconnect_time > 3600)
        ret = fail("autodisconnect_time must be 10 to 3600 seconds");
    else {
        copy(env, id, device_id, sizeof device_id);
        timeout = autodisconnect_time;
        last_command = time(NULL);
        connected = 1;
    }
    return done(ret);
}

JNIEXPORT jint JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_Close(JNIEnv *env, jobject thiz)
{
    jint ret = begin();
    connected = 0;
    return done(ret);
}

JNIEXPORT jboolean JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_IsConnected(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    return done(connected) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_GetLSError(JNIEnv *env, jobject thiz)
{
    jstring ret;
    pthread_mutex_lock(&lock);
    ret = (*env)->NewStringUTF(env, error);
    pthread_mutex_unlock(&lock);
    return ret;
}

static float intensity(int channel, int source, int offset)
{
    float value = 50 + 2 * channel;
    float on_time = (100 + offset) / 100.0f;
    if (source == 0)
        return value;
    value += 20 * (channel + 1);
    if (on_time < 0)
        on_time = 0;
    if (source == 1)
        value += on_time * 400 / (1 + abs(channel - 8));
    if (source == 3)
        value += on_time * 30 * (CHANNELS - channel);
    return value;
}

static void set_int(JNIEnv *env, jobject object, const char *field, int value)
{
    jclass cls = (*env)->GetObjectClass(env, object);
    (*env)->SetIntField(env, object, (*env)->GetFieldID(env, cls, field, "I"), value);
}

static void set_floats(JNIEnv *env, jobject object, const char *field, const float *values)
{
    jclass cls = (*env)->GetObjectClass(env, object);
    jfloatArray array = (*env)->NewFloatArray(env, CHANNELS);
    (*env)->SetFloatArrayRegion(env, array, 0, CHANNELS, values);
    (*env)->SetObjectField(env, object, (*env)->GetFieldID(env, cls, field, "[F"), array);
    (*env)->DeleteLocalRef(env, array);
}

/* Appends the frames of one scan to list and returns their count. */
static jint scan(JNIEnv *env, jobject list, int source, int offset)
{
    jclass cls = (*env)->FindClass(env, "com/seldalor/linksquareapi/LSFrame");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "add", "(Ljava/lang/Object;)Z");
    float raw[CHANNELS], data[CHANNELS];
    int frame, channel;
    for (channel = 0; channel < CHANNELS; channel++) {
        raw[channel] = intensity(channel, source, offset);
        data[channel] = (raw[channel] - intensity(channel, 0, 0)) / raw[channel];
    }
    for (frame = 1; frame <= FRAMES; frame++) {
        jobject lsframe = (*env)->NewObject(env, cls, init);
        set_floats(env, lsframe, "data", data);
        set_floats(env, lsframe, "raw_data", raw);
        set_int(env, lsframe, "frameNo", frame);
        set_int(env, lsframe, "length", CHANNELS);
        set_int(env, lsframe, "deviceType", DEVICE_TYPE);
        (*env)->SetByteField(env, lsframe, (*env)->GetFieldID(env, cls, "lightSource", "B"), source);
        (*env)->CallBooleanMethod(env, list, add, lsframe);
        (*env)->DeleteLocalRef(env, lsframe);
    }
    return FRAMES;
}

JNIEXPORT jint JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_Scan(JNIEnv *env, jobject thiz, jint lightsource, jint offset, jobject list)
{
    jint ret = begin();
    if (ret && (lightsource < 1 || lightsource > 3))
        ret = fail("light source must be 1, 2 or 3");
    return done(ret) ? scan(env, list, lightsource, offset) : RET_ERR;
}

JNIEXPORT jint JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_DarkScan(JNIEnv *env, jobject thiz, jint offset, jobject list)
{
    return done(begin()) ? scan(env, list, 0, offset) : RET_ERR;
}

JNIEXPORT jint JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_ChangePassword(JNIEnv *env, jobject thiz, jstring oldpw, jstring newpw)
{
    jint ret;
    char given[sizeof password];
    copy(env, oldpw, given, sizeof given);
    ret = begin();
    if (ret && strcmp(given, password) != 0)
        ret = fail("wrong password");
    if (ret)
        copy(env, newpw, password, sizeof password);
    return done(ret);
}

JNIEXPORT jint JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_FactoryReset(JNIEnv *env, jobject thiz)
{
    jint ret = begin();
    if (ret)
        strcpy(password, "00000000");
    return done(ret);
}

JNIEXPORT jint JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_SetWLanInfo(JNIEnv *env, jobject thiz, jstring name, jstring pw, jbyte security)
{
    jint ret = begin();
    if (ret && (security < 1 || security > 3))
        ret = fail("security must be 1, 2 or 3");
    if (ret)
        copy(env, name, ssid, sizeof ssid);
    return done(ret);
}

JNIEXPORT jint JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_SetAlias(JNIEnv *env, jobject thiz, jstring name)
{
    jint ret;
    jsize bytes = (*env)->GetStringUTFLength(env, name);
    ret = begin();
    if (ret && (bytes < 2 || bytes > 16))
        ret = fail("alias must be 2 to 16 bytes");
    if (ret)
        copy(env, name, alias, sizeof alias);
    return done(ret);
}

static void put(JNIEnv *env, jobject info, const char *field, const char *value)
{
    jclass cls = (*env)->GetObjectClass(env, info);
    jstring string = (*env)->NewStringUTF(env, value);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"), string);
    (*env)->DeleteLocalRef(env, string);
}

JNIEXPORT jobject JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_GetDeviceInfo(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->FindClass(env, "com/seldalor/linksquareapi/LinkSquareAPI$LSDeviceInfo");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Lcom/seldalor/linksquareapi/LinkSquareAPI;)V");
    jobject info = NULL;
    char mode[sizeof ssid + 4] = "AP";
    if (begin()) {
        if (ssid[0])
            snprintf(mode, sizeof mode, "STA %s", ssid);
        info = (*env)->NewObject(env, cls, init, thiz);
        set_int(env, info, "DeviceType", DEVICE_TYPE);
        put(env, info, "SWVersion", "2.0.0");
        put(env, info, "HWVersion", "1.0");
        put(env, info, "DeviceID", device_id);
        put(env, info, "Alias", alias);
        put(env, info, "OPMode", mode);
    }
    pthread_mutex_unlock(&lock);
    return info;
}

JNIEXPORT void JNICALL Java_com_seldalor_linksquareapi_LinkSquareAPI_RegisterCallback(JNIEnv *env, jobject thiz)
{
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "Callback", "(II)V");
    pthread_mutex_lock(&lock);
    if (api)
        (*env)->DeleteGlobalRef(env, api);
    api = (*env)->NewGlobalRef(env, thiz);
    callback = method;
    pthread_mutex_unlock(&lock);
}
