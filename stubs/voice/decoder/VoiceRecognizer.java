// Stand-in for the sound-wave Wi-Fi SDK's recognizer (voice.*, served by no registry): listens
// through an AudioRecord on its own thread and reads the tone code of voice.ToneCode. Every
// 10 ms it finds the strongest of the tones over the last 20 ms (Goertzel); a tone that holds
// for 30 ms or more is a symbol. The listener is called on that thread.
package voice.decoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import voice.ToneCode;

public class VoiceRecognizer {

    private static final int HOP = 441;
    private static final int WINDOW = 2 * HOP;
    private static final int MIN_RUN = 3;
    private static final int MAX_SYMBOLS = 1024;

    private final int sampleRate;
    private int[] freqs;
    private VoiceRecognizerListener listener;
    private volatile Thread worker;

    private final short[] window = new short[WINDOW];
    private final int[] symbols = new int[MAX_SYMBOLS];
    private int count = -1;          // symbols since START, -1 while waiting for START
    private int runSymbol = -1;
    private int runLength = 0;

    public VoiceRecognizer(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setFreqs(int[] freqs) {
        this.freqs = freqs.clone();
    }

    public void setListener(VoiceRecognizerListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread(this::listen, "VoiceRecognizer");
        worker.start();
    }

    /** Stops listening; the listener hears nothing more once this returns. */
    public void stop() {
        Thread running = worker;
        worker = null;
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void listen() {
        Thread self = Thread.currentThread();
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), WINDOW * 2);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            record.startRecording();
            short[] hop = new short[HOP];
            while (worker == self) {
                int read = record.read(hop, 0, HOP);
                if (read <= 0) {
                    break;
                }
                System.arraycopy(window, read, window, 0, WINDOW - read);
                System.arraycopy(hop, 0, window, WINDOW - read, read);
                int symbol = strongestTone();
                if (symbol < 0 && count < 0) {
                    Thread.sleep(10);   // quiet: no need to hurry
                }
                onTone(symbol);
            }
            record.stop();
        } catch (IllegalStateException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            record.release();
        }
    }

    /** The tone that holds at least a third of the window's energy, or -1. */
    private int strongestTone() {
        double energy = 0;
        for (short s : window) {
            energy += (double) s * s;
        }
        if (energy < WINDOW * 100.0 * 100.0) {
            return -1;
        }
        int best = -1;
        double bestPower = 0;
        for (int i = 0; i < freqs.length; i++) {
            double coeff = 2 * Math.cos(2 * Math.PI * freqs[i] / sampleRate);
            double s1 = 0, s2 = 0;
            for (short x : window) {
                double s0 = x + coeff * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
            if (power > bestPower) {
                bestPower = power;
                best = i;
            }
        }
        // A pure tone gives power = energy * WINDOW / 2.
        return bestPower > energy * WINDOW / 6 ? best : -1;
    }

    private void onTone(int symbol) {
        if (symbol == runSymbol) {
            runLength++;
            return;
        }
        if (runSymbol >= 0 && runLength >= MIN_RUN) {
            onSymbol(runSymbol);
        }
        runSymbol = symbol;
        runLength = 1;
    }

    private void onSymbol(int symbol) {
        if (symbol == ToneCode.START) {
            count = 0;
            if (listener != null) {
                listener.onRecognizeStart(0f);
            }
        } else if (count < 0) {
            return;
        } else if (symbol == ToneCode.END) {
            byte[] message = ToneCode.fromSymbols(symbols, count);
            count = -1;
            if (listener != null) {
                listener.onRecognizeEnd(1f, message != null ? 0 : -1, message != null ? hex(message) : "");
            }
        } else if (count == MAX_SYMBOLS) {
            count = -1;
            if (listener != null) {
                listener.onRecognizeEnd(1f, -1, "");
            }
        } else {
            symbols[count++] = symbol;
        }
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
