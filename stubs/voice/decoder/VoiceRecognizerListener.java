// Stand-in for the sound-wave Wi-Fi SDK's recognizer callback (voice.*, served by no registry).
// onRecognizeEnd gets result 0 and the message in hex when it was read whole.
package voice.decoder;

public interface VoiceRecognizerListener {
    void onRecognizeStart(float progress);

    void onRecognizeEnd(float progress, int result, String data);
}
