package p2plink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Stand-in for the cameras' P2P connection library. It connects in-process to the simulated
 * cameras listed in the settings file (see SimNetwork): connect by DID and password, send IOCTRL
 * requests, and receive replies and the end of the session on the
 * session's own thread, in order.
 */
public final class P2PLink {
    public static final int ER_UNKNOWN_DID = -1;
    public static final int ER_WRONG_PASSWORD = -2;
    public static final int ER_DEVICE_OFFLINE = -3;
    public static final int ER_DEVICE_BUSY = -4;

    /** Size of the head that goes with every IOCTRL on the wire. */
    private static final int IOCTRL_HEAD = 8;

    private P2PLink() {
    }

    public interface Listener {
        void onIOCtrl(int type, byte[] data);

        /** The camera ended the session. */
        void onSessionClosed();
    }

    public static final class LinkException extends Exception {
        private final int code;
        private final int retrySeconds;

        LinkException(int code, int retrySeconds) {
            super("P2P connect failed: " + code);
            this.code = code;
            this.retrySeconds = retrySeconds;
        }

        public int getCode() {
            return code;
        }

        /** For ER_DEVICE_BUSY: seconds to wait before trying again. */
        public int getRetrySeconds() {
            return retrySeconds;
        }
    }

    /**
     * Loads the camera list and starts the LAN-search responder; later calls do nothing.
     */
    public static void initialize() {
        SimNetwork.get();
    }

    /**
     * Ends every session the library holds open.
     */
    public static void deinitialize() {
        for (SimCamera camera : SimNetwork.get().cameras()) {
            List<Session> open;
            synchronized (camera) {
                open = new ArrayList<>(camera.sessions);
            }
            for (Session s : open) s.close();
        }
    }

    /**
     * Opens a session to the camera with this DID. Nothing is delivered until start().
     */
    public static Session connect(String did, String password, Listener listener) throws LinkException {
        SimCamera camera = SimNetwork.get().find(did);
        if (camera == null) throw new LinkException(ER_UNKNOWN_DID, 0);
        synchronized (camera) {
            if (!camera.online) throw new LinkException(ER_DEVICE_OFFLINE, 0);
            if (!camera.password.equals(password)) throw new LinkException(ER_WRONG_PASSWORD, 0);
            if (camera.sessions.size() >= SimCamera.MAX_SESSIONS) throw new LinkException(ER_DEVICE_BUSY, 30);
            Session session = new Session(camera, listener);
            camera.sessions.add(session);
            return session;
        }
    }

    public static final class Session {
        final SimCamera camera;
        final Listener listener;
        private final ExecutorService thread;
        private volatile boolean closed;

        Session(SimCamera camera, Listener listener) {
            this.camera = camera;
            this.listener = listener;
            this.thread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "P2PLink-" + camera.did);
                t.setDaemon(true);
                return t;
            });
        }

        /** Lets the camera greet the new session (its device info, unasked). */
        public void start() {
            post(() -> SimRequests.onConnected(camera, this));
        }

        /**
         * Queues the request for the camera. Returns the bytes sent, or -1 once the session is
         * closed.
         */
        public int sendIOCtrl(int type, byte[] data) {
            if (closed) return -1;
            byte[] copy = data == null ? new byte[0] : data.clone();
            if (!post(() -> SimRequests.handle(camera, this, type, copy))) return -1;
            return IOCTRL_HEAD + copy.length;
        }

        /** The camera's side: an IOCTRL to the app. Runs on the session thread. */
        void reply(int type, byte[] data) {
            if (!closed) listener.onIOCtrl(type, data);
        }

        boolean post(Runnable task) {
            try {
                thread.execute(() -> {
                    if (!closed) task.run();
                });
                return true;
            } catch (RejectedExecutionException e) {
                return false;
            }
        }

        public boolean isClosed() {
            return closed;
        }

        /** The app ends the session. */
        public void close() {
            if (closed) return;
            closed = true;
            synchronized (camera) {
                camera.sessions.remove(this);
                camera.onSessionEnd(this);
            }
            thread.shutdown();
        }

        /** The camera ends the session (reboot, power off). */
        void drop() {
            post(() -> {
                close();
                listener.onSessionClosed();
            });
        }
    }
}
