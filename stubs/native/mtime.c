/* Stand-in for the app's native library "mtime" (libmtime.so), which App loads in its static
 * initialiser: an empty library that only reports the JNI version it needs. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
