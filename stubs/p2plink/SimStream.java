/*
 * Runs one session's media on a single daemon scheduler thread, and each start method first calls
 * stop, which cancels the running task and drops any download file, before scheduling its own
 * work. The setters only change fields that the next tick reads. Live and playback ticks fire
 * every 125 ms (1000 / FPS). A live tick that finds the session closed shuts the whole timer down.
 * Playback stops after event.seconds * FPS frames and sends reply 8 with command 4. Download
 * renders the event at two frames a second into an MP4 on the timer thread and announces the
 * packet count with command 16. It then sends one 16 KB slice as reply 306 every 10 ms, each with
 * a progress reply 15, and ends with command 20.
 */
package p2plink;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A simulated camera's audio and video for one session: live frames of the chosen channel, the
 * recording of an SD-card event for playback, and an event's file for download. Frames are
 * generated pictures (the DID, channel and time written on a plain background) sent as JPEG, at
 * FPS frames a second, with 16-bit 8 kHz PCM audio; every frame starts with the 16-byte frame head
 * of the app's AVFrameHead.
 */
final class SimStream {
    static final int FPS = 8;
    static final int CODEC_JPEG = 0x4E;
    static final int CODEC_PCM = 0x8C;
    private static final int AUDIO_BYTES = 8000 * 2 / FPS;
    private static final int DOWNLOAD_FPS = 2;
    private static final int PACKET = 16 * 1024;

    private final SimCamera cam;
    private final P2PLink.Session session;
    private final ScheduledExecutorService timer;
    private ScheduledFuture<?> task;

    private int channel;
    private int quality;
    private boolean video;
    private boolean audio;
    private boolean playback;
    private boolean paused;
    private SimCamera.Event event;
    private int frameNo;
    private byte[] file;
    private int sent;

    SimStream(SimCamera cam, P2PLink.Session session) {
        this.cam = cam;
        this.session = session;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "P2PLink-av-" + cam.did);
            t.setDaemon(true);
            return t;
        });
    }

    synchronized void startLive(int channel, int quality, boolean video, boolean audio) {
        stop();
        this.channel = channel;
        this.quality = quality;
        this.video = video;
        this.audio = audio;
        playback = false;
        frameNo = 0;
        task = timer.scheduleAtFixedRate(guarded(this::liveTick), 0, 1000 / FPS, TimeUnit.MILLISECONDS);
    }

    synchronized void startPlayback(SimCamera.Event e, boolean audio) {
        stop();
        event = e;
        channel = e.channel;
        video = true;
        this.audio = audio;
        playback = true;
        paused = false;
        frameNo = 0;
        task = timer.scheduleAtFixedRate(guarded(this::playbackTick), 0, 1000 / FPS, TimeUnit.MILLISECONDS);
    }

    synchronized void startDownload(SimCamera.Event e) {
        stop();
        event = e;
        timer.execute(this::buildFile);
    }

    synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    synchronized void setVideo(boolean on) {
        video = on;
    }

    synchronized void setAudio(boolean on) {
        audio = on;
    }

    synchronized void setChannel(int channel) {
        this.channel = channel;
    }

    synchronized void setQuality(int quality) {
        this.quality = quality;
    }

    synchronized void stop() {
        if (task != null) task.cancel(false);
        task = null;
        file = null;
    }

    /** A failing tick is logged; the stream goes on with the next one. */
    private static Runnable guarded(Runnable tick) {
        return () -> {
            try {
                tick.run();
            } catch (RuntimeException e) {
                System.err.println("P2PLink stream: " + e);
            }
        };
    }

    void close() {
        stop();
        timer.shutdown();
    }

    private synchronized void liveTick() {
        if (session.isClosed()) {
            close();
            return;
        }
        synchronized (cam.subCameras) { // a hub's camera that is lost sends nothing after its notice
            if (video && hasChannel()) {
                long now = System.currentTimeMillis();
                send(true, jpeg(now, size(cam.width), size(cam.height), "LIVE"));
                // the session report (sessions, link 0 direct) once a second while pictures go out
                if (frameNo % FPS == 0) session.send(301, new byte[] { 4, (byte) cam.sessions.size(), 0, 0 });
            }
        }
        if (audio) send(false, tone());
        frameNo++;
    }

    private synchronized void playbackTick() {
        if (paused || session.isClosed()) return;
        if (frameNo >= event.seconds * FPS) {
            stop();
            session.send(8, playReply(4, 0, 100));
            return;
        }
        send(true, jpeg(event.time + frameNo * 1000L / FPS, cam.width, cam.height, "PLAYBACK"));
        if (audio) send(false, tone());
        // the session count and link once a second, as status 4 of reply 301
        if (frameNo % FPS == 0) session.send(301, new byte[] { 4, (byte) cam.sessions.size(), 0, 0 });
        frameNo++;
    }

    private void buildFile() {
        int frames = event.seconds * DOWNLOAD_FPS;
        byte[][] jpegs = new byte[frames][];
        for (int i = 0; i < frames; i++) jpegs[i] = jpeg(event.time + i * 1000L / DOWNLOAD_FPS, cam.width, cam.height, "EVENT");
        synchronized (this) {
            file = SimMp4.write(jpegs, cam.width, cam.height, DOWNLOAD_FPS);
            sent = 0;
            session.send(8, playReply(16, (file.length + PACKET - 1) / PACKET, 0));
            task = timer.scheduleAtFixedRate(guarded(this::downloadTick), 10, 10, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void downloadTick() {
        if (file == null) return;
        int n = Math.min(PACKET, file.length - sent);
        byte[] packet = new byte[4 + n];
        SimRequests.le(packet, 0, sent / PACKET);
        System.arraycopy(file, sent, packet, 4, n);
        session.send(306, packet);
        sent += n;
        session.send(8, playReply(15, 0, sent * 100 / file.length));
        if (sent >= file.length) {
            stop();
            session.send(8, playReply(20, 0, 100));
        }
    }

    /** Reply 8 in the layout of the app's Ex_IOCTRLPlayRecordResp. */
    static byte[] playReply(int cmd, int packets, int percent) {
        byte[] b = new byte[12];
        SimRequests.le(b, 0, cmd);
        SimRequests.le(b, 4, packets);
        SimRequests.le(b, 8, percent);
        return b;
    }

    private boolean hasChannel() {
        if (!cam.isHub()) return channel == 0;
        synchronized (cam.subCameras) {
            // a sub-camera that is off (its link lost, or an empty battery) sends nothing
            for (SimCamera.SubCamera s : cam.subCameras) if (s.channel == channel) return s.online && (s.battery > 3 || s.charging);
        }
        return false;
    }

    private int size(int full) {
        return quality >= 3 ? full / 2 : full;
    }

    private void send(boolean isVideo, byte[] data) {
        byte[] frame = new byte[16 + data.length];
        SimRequests.le(frame, 0, isVideo ? CODEC_JPEG : CODEC_PCM);
        frame[2] = (byte) (isVideo && frameNo % FPS != 0 ? 1 : 0);
        frame[3] = (byte) channel;
        frame[4] = (byte) cam.sessions.size();
        SimRequests.le(frame, 8, (int) System.currentTimeMillis());
        SimRequests.le(frame, 12, data.length);
        System.arraycopy(data, 0, frame, 16, data.length);
        if (isVideo) session.video(frame);
        else session.audio(frame);
    }

    private byte[] jpeg(long time, int w, int h, String label) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(40 + (cam.did.hashCode() & 0x7F), 90, 60 + channel * 60));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(h / 10f);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        canvas.drawText(cam.did, w / 20f, h / 4f, paint);
        canvas.drawText(label + "  CH " + (channel + 1), w / 20f, h / 2f, paint);
        canvas.drawText(format.format(new Date(time)), w / 20f, h * 3 / 4f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
        bmp.recycle();
        return out.toByteArray();
    }

    private byte[] tone() {
        byte[] pcm = new byte[AUDIO_BYTES];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (3000 * Math.sin(2 * Math.PI * 440 * (frameNo * pcm.length / 2 + i) / 8000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }
}
