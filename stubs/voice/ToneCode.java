// Part of the sound-wave Wi-Fi SDK stand-in (voice.*, served by no registry): the tone code that
// the player sends and the recognizer reads. Each symbol is one tone of the 19-tone table for
// SYMBOL_SAMPLES samples at 44100 Hz: tones 0-15 carry a nibble, 16 starts a message, 17 ends
// it, and 18 repeats the nibble before it (so no tone follows itself). The message is the
// payload and a CRC-8 of it, high nibble first.
package voice;

public final class ToneCode {

    public static final int SAMPLE_RATE = 44100;
    public static final int SYMBOL_SAMPLES = 2646;   // 60 ms
    public static final int START = 16;
    public static final int END = 17;
    public static final int REPEAT = 18;

    private ToneCode() {
    }

    public static int crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }

    /** START, the nibbles of payload + CRC with REPEAT for a nibble equal to the last tone's, END. */
    public static int[] toSymbols(byte[] payload) {
        int[] symbols = new int[payload.length * 2 + 4];
        int n = 0;
        symbols[n++] = START;
        int last = -1;
        int crc = crc8(payload, payload.length);
        for (int i = 0; i <= payload.length; i++) {
            int value = i < payload.length ? payload[i] & 0xFF : crc;
            for (int nibble : new int[]{value >> 4, value & 0x0F}) {
                int previous = symbols[n - 1];
                symbols[n++] = nibble == last && previous != REPEAT ? REPEAT : nibble;
                last = nibble;
            }
        }
        symbols[n++] = END;
        return java.util.Arrays.copyOf(symbols, n);
    }

    /** The payload from the symbols between START and END, or null when the CRC fails. */
    public static byte[] fromSymbols(int[] symbols, int count) {
        if (count % 2 != 0 || count < 2) {
            return null;
        }
        byte[] bytes = new byte[count / 2];
        int last = 0;
        for (int i = 0; i < count; i++) {
            int nibble = symbols[i] == REPEAT ? last : symbols[i];
            last = nibble;
            bytes[i / 2] |= (byte) (i % 2 == 0 ? nibble << 4 : nibble);
        }
        int length = bytes.length - 1;
        if (crc8(bytes, length) != (bytes[length] & 0xFF)) {
            return null;
        }
        return java.util.Arrays.copyOf(bytes, length);
    }
}
