// Stand-in for the sound-wave Wi-Fi SDK's player (voice.*, served by no registry): plays a
// message as the tone code of voice.ToneCode through an AudioTrack, on its own thread.
package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import voice.ToneCode;

public class VoicePlayer {

    private int[] freqs;

    public void setFreqs(int[] freqs) {
        this.freqs = freqs.clone();
    }

    /**
     * Plays the message loopCount times with intervalMs of silence after each.
     */
    public void play(byte[] data, int loopCount, int intervalMs) {
        final byte[] pcm = toPcm(ToneCode.toSymbols(data));
        final byte[] gap = new byte[ToneCode.SAMPLE_RATE * intervalMs / 1000 * 2];
        new Thread(() -> {
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, ToneCode.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(AudioTrack.getMinBufferSize(ToneCode.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT), 8192), AudioTrack.MODE_STREAM);
            try {
                track.play();
                for (int i = 0; i < loopCount; i++) {
                    track.write(pcm, 0, pcm.length);
                    track.write(gap, 0, gap.length);
                }
                track.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                track.release();
            }
        }, "VoicePlayer").start();
    }

    /** 16-bit little-endian mono samples, each symbol a sine of its tone. */
    private byte[] toPcm(int[] symbols) {
        byte[] pcm = new byte[symbols.length * ToneCode.SYMBOL_SAMPLES * 2];
        int n = 0;
        for (int symbol : symbols) {
            double step = 2 * Math.PI * freqs[symbol] / ToneCode.SAMPLE_RATE;
            for (int i = 0; i < ToneCode.SYMBOL_SAMPLES; i++) {
                short sample = (short) (12000 * Math.sin(step * i));
                pcm[n++] = (byte) sample;
                pcm[n++] = (byte) (sample >> 8);
            }
        }
        return pcm;
    }
}
