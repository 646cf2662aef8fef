/* Stand-in for the VoIP SDK's native media library "mdm" (libmdm.so) behind
 * com.cyvabex.cloud.mdm.Mdm: a plain stand-in. No audio is recorded or played and no MMP server is
 * contacted; calls answer 0 (done), false or an empty string. The server address and the bitrate
 * mode are kept so that their getters return what was set. */
#include <jni.h>
#include <string.h>

#define MDM(name) Java_com_cyvabex_cloud_mdm_Mdm_##name

static char server_ip[256] = "";
static jint server_port = 0;
static jint bitrate_mode = 0;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL MDM(DspSetAecEnable)(JNIEnv *env, jclass cls, jboolean enable) { return 0; }
JNIEXPORT jint JNICALL MDM(DspSetAecMode)(JNIEnv *env, jclass cls, jint mode) { return 0; }
JNIEXPORT jint JNICALL MDM(SetAudioEffect)(JNIEnv *env, jclass cls, jint effect) { return 0; }
JNIEXPORT jint JNICALL MDM(AnGetMaxVol)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jfloat JNICALL MDM(GetScore)(JNIEnv *env, jclass cls) { return 0.0f; }
JNIEXPORT jboolean JNICALL MDM(GetOsAgc)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL MDM(GetOsAec)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jlong JNICALL MDM(SpkGetLv)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jlong JNICALL MDM(MicGetLv)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL MDM(RecMicStart)(JNIEnv *env, jclass cls, jstring file, jint type) { return 0; }
JNIEXPORT jint JNICALL MDM(RecMicStop)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL MDM(RecPlayStart)(JNIEnv *env, jclass cls, jstring file, jint type, jint repeat, jint offset) { return 0; }
JNIEXPORT jint JNICALL MDM(RecPlayStop)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL MDM(AnGetBitrateMode)(JNIEnv *env, jclass cls) { return bitrate_mode; }
JNIEXPORT jint JNICALL MDM(AnSetBitrateMode)(JNIEnv *env, jclass cls, jint mode) { bitrate_mode = mode; return 0; }
JNIEXPORT jint JNICALL MDM(AnSetResolution)(JNIEnv *env, jclass cls, jint width, jint height) { return 0; }

JNIEXPORT jint JNICALL MDM(SetMdmServerAddr)(JNIEnv *env, jclass cls, jstring ip, jint port)
{
    const char *chars = ip == NULL ? NULL : (*env)->GetStringUTFChars(env, ip, NULL);
    server_ip[0] = '\0';
    if (chars != NULL) {
        strncat(server_ip, chars, sizeof(server_ip) - 1);
        (*env)->ReleaseStringUTFChars(env, ip, chars);
    }
    server_port = port;
    return 0;
}

JNIEXPORT jstring JNICALL MDM(GetMdmServerIp)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, server_ip); }
JNIEXPORT jint JNICALL MDM(GetMdmServerPort)(JNIEnv *env, jclass cls) { return server_port; }
JNIEXPORT jint JNICALL MDM(GetAndroidAudioMode)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jstring JNICALL MDM(GetAndroidAudioOutputDevice)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL MDM(GetAndroidAudioInputDevice)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jint JNICALL MDM(SaveAudioMode)(JNIEnv *env, jclass cls, jstring mode, jstring out, jstring in, jstring aec) { return 0; }
JNIEXPORT jint JNICALL MDM(GetMmpVersion)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL MDM(NativeUploadMmp)(JNIEnv *env, jclass cls, jstring file) { return 0; }
JNIEXPORT jint JNICALL MDM(NativeDownloadMmp)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL MDM(GetAndroidAudioModeByType)(JNIEnv *env, jclass cls, jint type) { return 0; }
JNIEXPORT jstring JNICALL MDM(GetAndroidAudioOutputDeviceByType)(JNIEnv *env, jclass cls, jint type) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL MDM(GetAndroidAudioInputDeviceByType)(JNIEnv *env, jclass cls, jint type) { return (*env)->NewStringUTF(env, ""); }
