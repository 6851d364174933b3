/*
 * Runs a round trip of the sound-wave Wi-Fi setup with no device. VoicePlayer turns an SSID and
 * password into tones, and a Robolectric AudioTrack listener catches the PCM it writes. That PCM,
 * after some leading silence, becomes the ShadowAudioRecord source that VoiceRecognizer reads at
 * 44100 Hz. The recognizer's code and text are then decoded with DataDecoder and compared with the
 * input.
 */
package voice;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import voice.decoder.DataDecoder;
import voice.decoder.VoiceRecognizer;
import voice.decoder.VoiceRecognizerListener;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

/** The sound-wave Wi-Fi set-up as ActivityAddDeviceSupersonic drives it: play, hear, decode. */
@RunWith(RobolectricTestRunner.class)
public class SoundWaveTest {

    @Test
    public void encodedTonesDecodeToSameSsidAndPassword() throws Exception {
        // The recognizer depends on the native voiceRecog library; if it is not on the library
        // path, loadLibrary throws UnsatisfiedLinkError and the test stops here.
        System.loadLibrary("voiceRecog");
        // 19 tones 150 Hz apart, from 16000 to 16000 + 18 × 150 = 18700 Hz. Player and recognizer
        // must get the same array.
        int[] freqs = new int[19];
        for (int i = 0; i < freqs.length; i++)
            freqs[i] = 16000 + i * 150;

        CompletableFuture<byte[]> played = new CompletableFuture<>();
        // Only the first write completes the future and later ones are ignored, so the test
        // expects all the tones in a single write.
        ShadowAudioTrack.OnAudioDataWrittenListener tap = (track, data, format) -> played.complete(data);
        ShadowAudioTrack.addAudioDataListener(tap);
        VoicePlayer player = new VoicePlayer();
        player.setFreqs(freqs);
        player.play(DataEncoder.encodeSSIDWiFi("Farm Wi-Fi 2.4G", "pa55-Wörd!!"), 1, 1000);
        byte[] pcm = played.get(10, TimeUnit.SECONDS);
        // The shadow's listeners are static, so this one would otherwise stay registered for later
        // tests.
        ShadowAudioTrack.removeAudioDataListener(tap);

        // The microphone hears some silence first, not aligned to the recognizer's steps.
        ByteBuffer sound = ByteBuffer.allocate(2 * 777 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        // 777 zero samples (1554 bytes) come before the PCM; flip() then sets the limit at the end
        // of the PCM and the position back to 0.
        sound.position(2 * 777);
        sound.put(pcm).flip();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++)
                    buffer[offset + i] = sound.remaining() >= 2 ? sound.getShort() : 0;
                return size;
            }
        });
        CompletableFuture<String> heard = new CompletableFuture<>();
        VoiceRecognizer recognizer = new VoiceRecognizer(44100);
        recognizer.setFreqs(freqs);
        recognizer.setListener(new VoiceRecognizerListener() {
            @Override
            public void onRecognizeStart(float progress) {
            }

            @Override
            public void onRecognizeEnd(float progress, int code, String data) {
                // The code and the text are joined with ':' and split apart again after the wait;
                // code 0 is expected.
                heard.complete(code + ":" + data);
            }
        });
        recognizer.start();
        String[] result = heard.get(20, TimeUnit.SECONDS).split(":");
        recognizer.stop();

        assertEquals("0", result[0]);
        byte[] data = result[1].getBytes();
        // The decoded data must be of info type 1 before it is read as an SSID and password.
        assertEquals(1, DataDecoder.decodeInfoType(data));
        SSIDWiFiInfo wifi = DataDecoder.decodeSSIDWiFi(0, data);
        assertEquals("Farm Wi-Fi 2.4G", wifi.ssid);
        assertEquals("pa55-Wörd!!", wifi.pwd);
    }
}
