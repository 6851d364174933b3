package p2plink;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * What the simulated cameras answer: one table from request code to the camera's reply, built
 * from and changing the camera's state (SimCamera). A request with no entry is kept as the
 * camera's setting and not answered. register() adds or replaces an entry.
 */
public final class SimRequests {

    /** The replies to one request, sent after the camera's state is released. */
    public static final class Answer {
        final P2PLink.Session session;
        final List<Object[]> replies = new ArrayList<>();
        final List<Runnable> then = new ArrayList<>();
        boolean reboot;

        Answer(P2PLink.Session session) {
            this.session = session;
        }

        public void reply(int type, byte[] data) {
            replies.add(new Object[] { type, data });
        }

        /** Work for after the replies, outside the camera's lock (its audio and video). */
        public void then(Runnable work) {
            then.add(work);
        }

        public P2PLink.Session session() {
            return session;
        }

        /** The camera restarts after answering: every session ends. */
        public void reboot() {
            reboot = true;
        }
    }

    public interface Request {
        void answer(SimCamera cam, byte[] req, Answer out);
    }

    private static final Map<Integer, Request> TABLE = new HashMap<>();

    public static synchronized void register(int code, Request request) {
        TABLE.put(code, request);
    }

    private static synchronized Request lookup(int code) {
        return TABLE.get(code);
    }

    static void handle(SimCamera cam, P2PLink.Session session, int type, byte[] req) {
        Request r = lookup(type);
        Answer out = new Answer(session);
        synchronized (cam) {
            if (r != null) r.answer(cam, req, out);
            else cam.settings.put(type, req);
        }
        send(cam, out);
    }

    static void onConnected(SimCamera cam, P2PLink.Session session) {
        Answer out = new Answer(session);
        synchronized (cam) {
            out.reply(6, deviceInfo(cam));
            byte[] users = new byte[32];
            le(users, 0, SimCamera.MAX_SESSIONS);
            le(users, 4, cam.sessions.size());
            out.reply(101, users);
        }
        send(cam, out);
    }

    private static void send(SimCamera cam, Answer out) {
        for (Object[] r : out.replies) out.session.reply((Integer) r[0], (byte[]) r[1]);
        for (Runnable work : out.then) work.run();
        if (out.reboot) cam.dropSessions();
    }

    // ---------------------------------------------------------------- byte helpers

    static void le(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }

    static int le(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    static void str(byte[] b, int off, String s, int max) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(t, 0, b, off, Math.min(t.length, max));
    }

    static String str(byte[] b, int off, int max) {
        int end = off;
        while (end < Math.min(b.length, off + max) && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    /** 8-byte date: [0..1] year, [2] month 1-12, [3] day, [4] weekday, [5] hour, [6] minute, [7] second, UTC. */
    static byte[] dayTime(long ms) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(ms);
        int year = c.get(Calendar.YEAR);
        return new byte[] { (byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.DAY_OF_WEEK) - 1),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND) };
    }

    static long dayTime(byte[] b, int off) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set((b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8, (b[off + 2] & 0xFF) - 1, b[off + 3] & 0xFF,
                b[off + 5] & 0xFF, b[off + 6] & 0xFF, b[off + 7] & 0xFF);
        return c.getTimeInMillis();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(data)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean same(byte[] req, int off, String password) {
        return str(req, off, 32).equals(password);
    }

    // ---------------------------------------------------------------- state

    static void addSubCameras(SimCamera cam, String[] models) {
        for (String model : models) {
            SimCamera.SubCamera sub = new SimCamera.SubCamera();
            sub.channel = cam.subCameras.size();
            sub.model = model;
            sub.battery = sub.channel == 0 ? 87 : 3;
            sub.charging = sub.channel == 1;
            byte[] p = sub.params;
            p[0] = (byte) sub.channel;
            p[1] = 1;
            p[2] = 4;
            p[4] = 1;
            p[5] = 50;
            p[6] = 1;
            p[7] = 50;
            str(p, 8, "Cam" + (sub.channel + 1), 32);
            cam.subCameras.add(sub);
        }
    }

    static void fillDefaults(SimCamera cam, long now) {
        cam.wifiAps.add(new Object[] { "FarmNet", 6, 92 });
        cam.wifiAps.add(new Object[] { "Barn-Guest", 1, 61 });
        cam.wifiAps.add(new Object[] { "Stable", 4, 38 });
        cam.wifiAps.add(new Object[] { "HD-000777", 1, 70 });
        int channels = cam.isHub() ? Math.max(1, cam.subCameras.size()) : 1;
        long hour = 3600_000L;
        long start = now / 1000 * 1000 - 2 * hour;
        for (int i = 0; i < 6; i++) {
            cam.events.add(new SimCamera.Event(i % channels, start - i * 3 * hour - i * 17 * 60_000L, 0, 3 + i % 3));
        }
        for (int i = 0; i < 3; i++) {
            byte[] preset = new byte[32];
            preset[8] = (byte) (i == 0 ? 1 : 0);
            cam.sensors.add(preset);
        }
        if (SimCamera.KIND_DOORBELL.equals(cam.kind) || cam.isHub()) {
            cam.sensors.add(sensor(0x19, 1, "Tag#1"));
            cam.sensors.add(sensor(0x15, 2, "Button#1"));
        }
        byte[] ov = cam.ovSettings;
        System.arraycopy(bytes(128, 60, 2, 15, 10, 1, 1, 3, 2, 1, 3, 5, 0, 1, 1, 1, 1, 1, 0, 1, 0, 4), 0, ov, 0, 22);
        System.arraycopy(bytes(4, 128, 4, 4, 100, 3,
                1, 1, 5, 30, 0, 2, 0, 0, 0x0B, 0x01,
                1, 1, 3, 20, 1, 0, 5, 2, 0x0D, 0x05,
                1, 0, 2, 10, 1, 0, 0, 0, 0x09, 0x01,
                0x07, 1, 76, -52, 1, 0, 0, 0), 0, cam.extend, 0, 44);
        le(cam.extend, 44, 0x02000100);
    }

    private static byte[] sensor(int type, int id, String name) {
        byte[] e = new byte[32];
        le(e, 0, 0x5A000000 | id);
        e[4] = (byte) id;
        e[5] = (byte) type;
        e[8] = 1;
        e[9] = 1;
        str(e, 14, name, 18);
        return e;
    }

    /** Device-info reply 6, in the layout of the app's Ex_IOCTRLDeviceInfoResp. */
    static byte[] deviceInfo(SimCamera c) {
        byte[] b = new byte[144];
        str(b, 0, c.model, 16);
        String type = c.isOv() ? (c.model.startsWith("DDV") ? "DDV" : "SC")
                : c.isHub() ? "HUB" : SimCamera.KIND_DOORBELL.equals(c.kind) ? "RVDP" : "IPCAM";
        str(b, 16, type, 16);
        le(b, 32, c.fwVersion);
        le(b, 36, c.mcuVersion);
        le(b, 40, c.sdTotalMb);
        le(b, 44, c.sdFreeMb);
        System.arraycopy(c.mac, 0, b, 48, 6);
        b[54] = (byte) (c.isOv() ? 0 : 0xFF);
        b[55] = (byte) (c.newFirmware ? 1 : 0);
        str(b, 56, c.wifiSsid, 32);
        str(b, 88, c.wifiPassword, 32);
        if (c.isOv()) System.arraycopy(c.ovSettings, 0, b, 120, 24);
        return b;
    }

    // ---------------------------------------------------------------- the table

    /** Ov series: one-byte settings, by request code, to their offset in SimCamera.ovSettings. */
    private static final int[][] OV_BYTE_SETTINGS = { { 130, 0 }, { 184, 1 }, { 190, 2 }, { 150, 3 }, { 166, 4 },
            { 206, 5 }, { 148, 6 }, { 64, 13 }, { 164, 14 }, { 258, 15 }, { 69, 16 }, { 31, 17 }, { 186, 18 },
            { 220, 19 } };

    static {
        // device info, unasked after connecting too
        register(5, (c, req, out) -> out.reply(6, deviceInfo(c)));

        // e-mail and event alarm: [0] 1 get / 0 set, [1] e-mail, [2] event notify, [3] JPEG
        register(17, (c, req, out) -> {
            if (req.length >= 4 && req[0] == 0) {
                c.emailAlert = req[1] == 1;
                c.eventNotify = req[2] == 1;
                c.emailJpeg = req[3] == 1;
            }
            out.reply(18, bytes(c.emailAlert ? 1 : 0, c.eventNotify ? 1 : 0, c.emailJpeg ? 1 : 0, 0, 0, 0, 0, 0));
        });

        // view password: [0..31] the current view or admin password, [32..63] the new one
        register(21, (c, req, out) -> {
            boolean ok = req.length >= 64 && (same(req, 0, c.password) || same(req, 0, c.adminPassword));
            if (ok) c.password = str(req, 32, 32);
            out.reply(22, bytes(ok ? 0 : 1, 0, 0, 0));
        });

        // Wi-Fi access points and the Wi-Fi to join
        register(27, (c, req, out) -> {
            byte[] b = new byte[4 + 36 * c.wifiAps.size()];
            le(b, 0, c.wifiAps.size());
            for (int i = 0; i < c.wifiAps.size(); i++) {
                Object[] ap = c.wifiAps.get(i);
                int o = 4 + 36 * i;
                str(b, o, (String) ap[0], 31);
                b[o + 32] = 1;
                b[o + 33] = (byte) (int) (Integer) ap[1];
                b[o + 34] = (byte) (int) (Integer) ap[2];
                b[o + 35] = (byte) (c.wifiSsid.equals(ap[0]) ? 1 : 0);
            }
            out.reply(28, b);
        });
        register(29, (c, req, out) -> {
            if (req.length < 64) {
                out.reply(30, bytes(3, 0, 0, 0));
                return;
            }
            c.wifiSsid = str(req, 0, 32);
            c.wifiPassword = str(req, 32, 32);
            out.reply(30, bytes(0, 0, 0, 0));
        });
        register(176, (c, req, out) -> c.wifiSsid = str(req, 0, req.length));
        register(178, (c, req, out) -> c.wifiPassword = str(req, 0, req.length));

        // admin login (one phone at a time; [32] 1 releases the lock) and admin password change
        register(47, (c, req, out) -> {
            if (req.length > 32 && req[32] == 1) {
                if (c.adminLock == out.session) c.adminLock = null;
                return;
            }
            if (!same(req, 0, c.adminPassword)) {
                out.reply(48, bytes(1, 0, 0, 0));
            } else if (c.adminLock != null && c.adminLock != out.session && !c.adminLock.isClosed()) {
                out.reply(48, bytes(1, 1, 0, 0));
            } else {
                c.adminLock = out.session;
                out.reply(48, bytes(0, 0, 0, 0));
            }
        });
        register(49, (c, req, out) -> {
            boolean ok = req.length >= 64 && same(req, 0, c.adminPassword);
            if (ok) c.adminPassword = str(req, 32, 32);
            out.reply(50, bytes(ok ? 0 : 1, 0, 0, 0));
        });

        // advanced settings of the other cameras; each set is answered with the new values, as its get is
        register(25, (c, req, out) -> out.reply(26, video(c)));
        register(23, (c, req, out) -> {
            if (req.length >= 5 && req[1] == 4) c.environmentMode = req[4];
            if (req.length >= 5 && req[1] == 2) c.videoFlip = req[3];
            out.reply(24, video(c));
        });
        register(128, (c, req, out) -> out.reply(129, brightness(c)));
        register(130, (c, req, out) -> {
            if (c.isOv()) {
                ovByte(c, 130, req);
                return;
            }
            if (req.length >= 5) c.brightness = le(req, 1);
            out.reply(131, brightness(c));
        });
        register(56, (c, req, out) -> out.reply(57, timeZone(c)));
        register(54, (c, req, out) -> {
            if (req.length >= 15) {
                c.timeZone = str(req, 0, 14);
                c.daylightSaving = req[14] == 1;
            }
            out.reply(55, timeZone(c));
        });
        register(77, (c, req, out) -> out.reply(78, bytes(c.motionSensitivity, c.motionInterval)));
        register(75, (c, req, out) -> {
            if (req.length >= 2) {
                c.motionSensitivity = req[0] & 0xFF;
                c.motionInterval = req[1] & 0xFF;
            }
            out.reply(76, bytes(c.motionSensitivity, c.motionInterval));
        });
        // the camera's own name at 16 to 31
        register(83, (c, req, out) -> {
            byte[] b = new byte[128];
            str(b, 16, c.name, 16);
            out.reply(84, b);
        });
        register(159, (c, req, out) -> {
            if (req.length >= 2) c.outdoorBell = req[1] == 1;
            out.reply(160, bytes(0, c.outdoorBell ? 1 : 0, 0, 0, 0, 0, 0, 0));
        });

        // reboot; [1] = 1 after a firmware transfer starts the new image, whose first line is "model version"
        register(79, (c, req, out) -> {
            if (req.length > 1 && req[1] == 1 && c.fwReady) {
                String[] v = new String(c.fwImage.toByteArray(), 0, 64, StandardCharsets.US_ASCII).split("[ \n]")[1].split("\\.");
                c.fwVersion = Integer.parseInt(v[0]) << 24 | Integer.parseInt(v[1]) << 16 | Integer.parseInt(v[2]) << 8 | Integer.parseInt(v[3]);
                c.fwReady = false;
            }
            out.reboot();
        });

        // firmware transfer: 85 size and MD5, 87 packets; 88 answers the last (short) one, 0 when the image is whole
        register(85, (c, req, out) -> {
            c.fwSize = le(req, 0);
            c.fwMd5 = str(req, 4, 32);
            c.fwImage = new java.io.ByteArrayOutputStream();
        });
        register(87, (c, req, out) -> {
            int len = le(req, 0);
            if (c.fwImage == null) return;
            c.fwImage.write(req, 4, len);
            if (len == 1024) return;
            c.fwReady = c.fwImage.size() == c.fwSize && md5(c.fwImage.toByteArray()).equals(c.fwMd5);
            out.reply(88, bytes(c.fwReady ? 0 : 1, 0, 0, 0));
        });

        // cloud storage parameters (0x0210 get, 0x0212 set) and plan expiry (0x0214)
        register(0x0210, (c, req, out) -> {
            byte[] b = new byte[40];
            str(b, 0, c.cloudCategory, 32);
            le(b, 32, c.cloudReserveEvents);
            b[36] = (byte) (c.cloudOverwrite ? 1 : 0);
            out.reply(0x0211, b);
        });
        register(0x0212, (c, req, out) -> {
            c.cloudReserveEvents = req[0] & 0xFF;
            c.cloudOverwrite = req[1] == 1;
            out.reply(0x0213, new byte[4]);
        });
        register(0x0214, (c, req, out) -> {
            byte[] b = new byte[32];
            str(b, 0, c.cloudExpiry, 32);
            out.reply(0x0215, b);
        });

        // SD card events: list, remove a range, remove one
        register(10, (c, req, out) -> {
            int ch = le(req, 0);
            long from = dayTime(req, 4), to = dayTime(req, 12);
            List<SimCamera.Event> found = new ArrayList<>();
            for (SimCamera.Event e : c.events) {
                if (e.channel == ch && e.time >= from && e.time <= to) found.add(e);
            }
            found.sort((x, y) -> Long.compare(y.time, x.time));
            // One page of the newest 30; the app asks for the next one up to the last it got.
            int n = Math.min(30, found.size());
            byte[] b = new byte[12 + 12 * n];
            le(b, 0, ch);
            b[9] = (byte) (n >= found.size() ? 1 : 0);
            b[10] = (byte) n;
            b[11] = 1;
            for (int i = 0; i < n; i++) {
                SimCamera.Event e = found.get(i);
                System.arraycopy(dayTime(e.time), 0, b, 12 + 12 * i, 8);
                b[12 + 12 * i + 8] = (byte) e.type;
                b[12 + 12 * i + 9] = (byte) e.status;
            }
            out.reply(11, b);
        });
        register(106, (c, req, out) -> {
            int ch = le(req, 0);
            long from = dayTime(req, 4), to = dayTime(req, 12);
            c.events.removeIf(e -> e.channel == ch && e.time >= from && e.time <= to);
            out.reply(107, new byte[4]);
        });
        register(108, (c, req, out) -> {
            int ch = le(req, 0);
            long time = dayTime(req, 4);
            Iterator<SimCamera.Event> it = c.events.iterator();
            int removed = 0;
            while (it.hasNext()) {
                SimCamera.Event e = it.next();
                if (e.channel == ch && e.time / 1000 == time / 1000) {
                    it.remove();
                    removed++;
                }
            }
            byte[] b = new byte[16];
            le(b, 0, removed > 0 ? 0 : -1);
            le(b, 4, removed);
            out.reply(109, b);
        });

        // schedules (0x0204 create, 0x0206 read, 0x0208 update, 0x020A delete)
        register(0x0204, (c, req, out) -> {
            byte[] head = new byte[8];
            if (req.length < 52 || c.schedules.size() >= 10) {
                head[5] = 1;
            } else {
                byte[] rec = Arrays.copyOf(req, 52);
                int id = c.nextScheduleId++;
                le(rec, 0, id);
                c.schedules.add(rec);
                le(head, 0, id);
                head[4] = (byte) c.schedules.size();
            }
            out.reply(0x0205, head);
        });
        register(0x0206, (c, req, out) -> {
            byte[] b = new byte[8 + 52 * c.schedules.size()];
            b[4] = (byte) c.schedules.size();
            for (int i = 0; i < c.schedules.size(); i++) System.arraycopy(c.schedules.get(i), 0, b, 8 + 52 * i, 52);
            out.reply(0x0207, b);
        });
        register(0x0208, (c, req, out) -> {
            byte[] head = new byte[8];
            head[5] = 1;
            for (int i = 0; req.length >= 52 && i < c.schedules.size(); i++) {
                if (le(c.schedules.get(i), 0) == le(req, 0)) {
                    c.schedules.set(i, Arrays.copyOf(req, 52));
                    head[5] = 0;
                }
            }
            System.arraycopy(req, 0, head, 0, 4);
            out.reply(0x0209, head);
        });
        register(0x020A, (c, req, out) -> {
            int id = le(req, 0);
            boolean removed = c.schedules.removeIf(s -> le(s, 0) == id);
            byte[] head = new byte[8];
            le(head, 0, id);
            head[4] = (byte) c.schedules.size();
            head[5] = (byte) (removed ? 0 : 1);
            out.reply(0x020B, head);
        });

        // hub: sub-camera battery, list, parameters, removal, newest firmware
        register(0x9E00, (c, req, out) -> {
            byte[] b = new byte[16];
            b[0] = req.length > 0 ? req[0] : 0;
            SimCamera.SubCamera sub = sub(c, b[0]);
            if (sub != null) {
                b[1] = (byte) sub.battery;
                b[2] = (byte) (sub.charging ? 1 : 0);
            }
            out.reply(0x9E00, b);
        });
        register(0xA002, (c, req, out) -> {
            byte[] b = new byte[Math.max(64, 4 + 60 * c.subCameras.size())];
            le(b, 0, c.subCameras.size());
            for (int i = 0; i < c.subCameras.size(); i++) {
                SimCamera.SubCamera sub = c.subCameras.get(i);
                int o = 4 + 60 * i;
                b[o] = (byte) sub.channel;
                str(b, o + 1, str(sub.params, 8, 32), 32);
                str(b, o + 33, sub.model, 16);
                le(b, o + 49, sub.fwVersion);
                le(b, o + 53, sub.mcuVersion);
                b[o + 57] = 1;
            }
            out.reply(0xA002, b);
        });
        register(0xA004, (c, req, out) -> {
            SimCamera.SubCamera sub = sub(c, req.length > 0 ? req[0] : 0);
            byte[] b = sub != null ? sub.params.clone() : new byte[256];
            b[0] = req.length > 0 ? req[0] : 0;
            b[1] = (byte) (sub != null ? 1 : 0);
            out.reply(0xA004, b);
        });
        register(0xA003, (c, req, out) -> {
            SimCamera.SubCamera sub = req.length >= 256 ? sub(c, req[0]) : null;
            if (sub != null) System.arraycopy(req, 2, sub.params, 2, 254);
        });
        register(0xA001, (c, req, out) -> {
            synchronized (c.subCameras) {
                c.subCameras.removeIf(s -> req.length > 0 && s.channel == req[0]);
            }
        });
        register(0xA005, (c, req, out) -> {
            SimCamera.SubCamera sub = sub(c, req.length > 0 ? req[0] : 0);
            if (sub == null) return;
            byte[] b = new byte[16];
            b[0] = (byte) sub.channel;
            le(b, 4, sub.fwVersion + 1);
            le(b, 8, sub.mcuVersion);
            out.reply(0xA005, b);
        });

        // arm state and siren (a one-byte 186 is the Ov series' night light)
        register(188, (c, req, out) -> out.reply(189, arm(c, true)));
        register(186, (c, req, out) -> {
            if (c.isOv()) {
                ovByte(c, 186, req);
                return;
            }
            boolean ok = req.length >= 40 && same(req, 8, c.adminPassword);
            if (ok) {
                c.armed = req[0] == 1;
                c.sirenDuring = req[1];
                c.sirenVolume = req[2];
            }
            out.reply(187, arm(c, ok));
        });

        // lights: switch, lighting, light module
        register(192, (c, req, out) -> {
            if (req.length >= 2 && req[0] == 1) c.lightOn = req[1] == 1;
            out.reply(193, bytes(c.lightOn ? 1 : 0, 0, 0, 0));
        });
        register(210, (c, req, out) -> {
            System.arraycopy(req, 0, c.lighting, 0, Math.min(16, req.length));
            out.reply(211, c.lighting.clone());
        });
        register(212, (c, req, out) -> out.reply(211, c.lighting.clone()));
        register(536, (c, req, out) -> {
            System.arraycopy(req, 0, c.wkLighting, 0, Math.min(16, req.length));
            out.reply(539, c.wkLighting.clone());
        });
        register(538, (c, req, out) -> out.reply(539, c.wkLighting.clone()));

        // instant alarm: status 213 → 214; start/stop 215 → event notification 12
        register(213, (c, req, out) -> out.reply(214, bytes(c.alarming ? 1 : 0, 0, 0, 0)));
        register(215, (c, req, out) -> {
            c.alarming = req.length > 0 && req[0] == 1;
            byte[] b = new byte[16];
            b[8] = 1;
            b[9] = (byte) (c.alarming ? 1 : 0);
            out.reply(12, b);
        });

        // door lock and lock mode
        register(142, (c, req, out) -> {
            boolean ok = req.length >= 24 && str(req, 8, 16).equals(c.adminPassword);
            out.reply(143, bytes(req.length > 0 ? req[0] : 0, 0, ok ? 1 : 0, 0));
        });
        register(156, (c, req, out) -> out.reply(157, bytes(c.lockMode, c.outdoorBell ? 1 : 0, 0, 0, 0, 0, 0, 0)));

        // stored PTZ points and paired sensors
        register(180, (c, req, out) -> {
            byte[] b = new byte[4 + 32 * c.sensors.size()];
            le(b, 0, c.sensors.size());
            for (int i = 0; i < c.sensors.size(); i++) System.arraycopy(c.sensors.get(i), 0, b, 4 + 32 * i, 32);
            out.reply(181, b);
        });
        // one sensor set, added (it pairs at once and gets an id) or deleted (enable 0): [0..3] its
        // index (3 and up), [4..7] id, [8] enable, [9] type, [10] alarm, [11] node, [12] misc,
        // [13] position, [14..31] name; 183 answers [0] 0, or 1 for a bad index or a new sensor
        // that does not answer
        register(182, (c, req, out) -> {
            int index = req.length >= 32 ? le(req, 0) : -1;
            if (index < 3 || index > 31 || (le(req, 4) == 0 && req[8] != 0 && !c.newSensorAnswers)) {
                out.reply(183, bytes(1, 0, 0, 0));
                return;
            }
            while (c.sensors.size() <= index) c.sensors.add(new byte[32]);
            byte[] e = c.sensors.get(index);
            boolean paired = le(req, 4) != 0;
            le(e, 0, paired ? le(req, 4) : 0x5A000000 | index);
            e[4] = paired ? req[11] : (byte) index;
            e[5] = req[9];
            e[6] = req[12];
            e[7] = req[10];
            e[8] = req[8];
            e[9] = req[13];
            System.arraycopy(req, 14, e, 14, 18);
            out.reply(183, bytes(0, 0, 0, 0));
        });

        // pan/tilt: [0] action, [1] speed or preset
        register(1000, (c, req, out) -> {
            int action = req.length > 0 ? req[0] : 0;
            int param = req.length > 1 ? req[1] : 0;
            if (action >= 1 && action <= 4) {
                c.ptMoves.add(action);
                out.reply(9, bytes(action, param, 0, 0));
            } else if (action == 13 && param >= 0 && param < 3) {
                c.sensors.get(param)[8] = 1;
            } else if (action == 13 && param >= 3 && param < c.sensors.size()) {
                c.sensors.get(param)[9] = 1; // a sensor's position: the camera turns here on its alarm
            } else if (action == 16) {
                c.ptMoves.clear();
            }
        });

        // time sync: [0..7] the phone's time (UTC)
        register(250, (c, req, out) -> c.clockOffsetMs = req.length >= 8 ? dayTime(req, 0) - System.currentTimeMillis() : 0);

        // Ov series: extended settings, one-byte settings, doorbell sound, relays, door chime
        register(234, (c, req, out) -> out.reply(235, c.extend.clone()));
        register(226, (c, req, out) -> System.arraycopy(req, 0, c.extend, 0, Math.min(6, req.length)));
        register(228, (c, req, out) -> System.arraycopy(req, 0, c.extend, 6, Math.min(10, req.length)));
        register(230, (c, req, out) -> System.arraycopy(req, 0, c.extend, 16, Math.min(10, req.length)));
        register(232, (c, req, out) -> System.arraycopy(req, 0, c.extend, 26, Math.min(10, req.length)));
        register(236, (c, req, out) -> System.arraycopy(req, 0, c.extend, 36, Math.min(2, req.length)));
        for (int[] setting : OV_BYTE_SETTINGS) {
            if (TABLE.containsKey(setting[0])) continue;
            register(setting[0], (c, req, out) -> {
                ovByte(c, setting[0], req);
                if (setting[0] == 69 && c.isOv()) out.reply(72, bytes(c.ovSettings[16], 0, 0, 0));
            });
        }
        register(238, (c, req, out) -> {
            if (req.length < 2) return;
            c.ovSettings[7] = req[0];
            c.ovSettings[8] = req[1];
            out.reply(231, bytes(req[0], req[1], 0, 0));
        });
        register(254, (c, req, out) -> {
            System.arraycopy(req, 0, c.ovSettings, 9, Math.min(3, req.length));
            out.reply(255, bytes(c.ovSettings[9], c.ovSettings[10], c.ovSettings[11], 0));
        });
        // audio and video: [0] command, [1] channel, [2] quality, [3] 1 video + 2 audio, [8..15] event time
        register(300, SimRequests::av);

        register(256, (c, req, out) -> {
            if (c.doorChimeBusy) {
                out.reply(257, bytes(0xFF, 0, 0, 0));
                return;
            }
            if (req.length > 0) c.ovSettings[12] = req[0];
            out.reply(257, bytes(c.ovSettings[12], 0, 0, 0));
        });
    }

    /**
     * Audio and video commands (request 300). Status goes back as 301: [0] 1 channel, 2 record
     * status, 3 intercom (0 granted, 1 busy), 4 sessions and link (0 direct); playback and
     * download answers as 8.
     */
    private static void av(SimCamera c, byte[] req, Answer out) {
        if (req.length < 16) return;
        int cmd = req[0], ch = req[1], quality = req[2], flags = req[3];
        SimStream stream = out.session.stream();
        switch (cmd) {
            case 1: // live
                out.then(() -> stream.startLive(ch, quality, (flags & 1) != 0, (flags & 2) != 0));
                out.reply(301, bytes(4, c.sessions.size(), 0, 0));
                out.reply(301, bytes(1, ch, 0, 0));
                out.reply(301, bytes(2, recordStatus(c), 0, 0));
                break;
            case 2: // stop
                if (c.speaker == out.session) c.speaker = null;
                out.then(stream::stop);
                break;
            case 3:
            case 4:
                out.then(() -> stream.setVideo(cmd == 3));
                break;
            case 5:
            case 6:
                out.then(() -> stream.setAudio(cmd == 5));
                break;
            case 7: { // intercom: the speaker serves one session at a time
                boolean busy = c.speaker != null && c.speaker != out.session && !c.speaker.isClosed();
                if (!busy) c.speaker = out.session;
                out.reply(301, bytes(3, busy ? 1 : 0, 0, 0));
                break;
            }
            case 8:
                if (c.speaker == out.session) c.speaker = null;
                out.reply(301, bytes(3, 0, 0, 0));
                break;
            case 9: // another channel of the live view
                out.then(() -> stream.setChannel(ch));
                out.reply(301, bytes(1, ch, 0, 0));
                break;
            case 10:
                out.then(() -> stream.setQuality(quality));
                break;
            case 11: // manual recording on or off
                if (c.sdTotalMb > 0) c.recording = !c.recording;
                out.reply(301, bytes(2, recordStatus(c), 0, 0));
                break;
            case 12: // playback of an event
            case 13: { // download of an event
                SimCamera.Event e = null;
                long time = dayTime(req, 8);
                for (SimCamera.Event ev : c.events) if (ev.channel == ch && ev.time / 1000 == time / 1000) e = ev;
                if (e == null) {
                    out.reply(8, SimStream.playReply(240, 0, 0));
                    break;
                }
                SimCamera.Event event = e;
                if (cmd == 12) {
                    out.reply(301, bytes(4, c.sessions.size(), 0, 0));
                    out.then(() -> stream.startPlayback(event, (flags & 2) != 0));
                } else {
                    out.then(() -> stream.startDownload(event));
                }
                break;
            }
            case 14:
            case 15: // pause, resume playback
                out.then(() -> stream.setPaused(cmd == 14));
                out.reply(8, SimStream.playReply(cmd == 14 ? 1 : 2, 0, 0));
                break;
            case 16: // cancel a download
                out.then(stream::stop);
                out.reply(8, SimStream.playReply(19, 0, 0));
                break;
            default:
                break;
        }
    }

    /** 0 idle, 1 recording, 3 no SD card. */
    private static int recordStatus(SimCamera c) {
        return c.sdTotalMb <= 0 ? 3 : c.recording ? 1 : 0;
    }

    private static void ovByte(SimCamera c, int code, byte[] req) {
        if (!c.isOv()) {
            c.settings.put(code, req);
            return;
        }
        for (int[] setting : OV_BYTE_SETTINGS) {
            if (setting[0] == code && req.length > 0) c.ovSettings[setting[1]] = req[0];
        }
    }

    /** [3] flip, [4] environment mode: the offsets of request 23. */
    private static byte[] video(SimCamera c) {
        return bytes(0, 0, 0, c.videoFlip, c.environmentMode, 0, 0, 0);
    }

    /** [0] 1, [1..4] the brightness: the layout of request 130. */
    private static byte[] brightness(SimCamera c) {
        byte[] b = bytes(1, 0, 0, 0, 0, 0, 0, 0);
        le(b, 1, c.brightness);
        return b;
    }

    /** [0..13] the zone, [14] daylight saving: the layout of request 54. */
    private static byte[] timeZone(SimCamera c) {
        byte[] b = new byte[16];
        str(b, 0, c.timeZone, 14);
        b[14] = (byte) (c.daylightSaving ? 1 : 0);
        return b;
    }

    private static byte[] arm(SimCamera c, boolean authorized) {
        return bytes(c.armed ? 1 : 0, c.sirenDuring, c.sirenVolume, authorized ? 1 : 0, 0, 0, 0, 0);
    }

    private static SimCamera.SubCamera sub(SimCamera c, int channel) {
        for (SimCamera.SubCamera s : c.subCameras) if (s.channel == channel) return s;
        return null;
    }
}
