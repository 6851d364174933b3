/*
 * Stand-in for the sound-wave Wi-Fi SDK's native library libvoiceRecog.so (served by no
 * registry). The screens load it with System.loadLibrary("voiceRecog"); the stand-in's player and
 * recognizer are plain Java (stubs/voice), so the library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
