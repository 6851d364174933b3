package p2plink;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's network: the simulated cameras listed in the settings file (system property
 * farmcam.cameras, default stubs/p2plink/cameras.txt) and the LAN-search responder. The responder
 * answers "WAI0" searches on UDP port 7200 of the address in the system property
 * farmcam.lan.broadcast, when that is set to an address of this machine. The cameras' cloud, the
 * server stand-in, starts with them.
 */
public final class SimNetwork {
    public static final String CAMERAS_PROPERTY = "farmcam.cameras";
    public static final String BROADCAST_PROPERTY = "farmcam.lan.broadcast";
    private static final int LAN_PORT = 7200;

    private static SimNetwork instance;

    private final Map<String, SimCamera> cameras = new LinkedHashMap<>();

    public static synchronized SimNetwork get() {
        if (instance == null) {
            instance = new SimNetwork();
            instance.startLanResponder();
            standin.ServerStandIn.start(); // the cameras' cloud
        }
        return instance;
    }

    private SimNetwork() {
        String file = System.getProperty(CAMERAS_PROPERTY, "stubs/p2plink/cameras.txt");
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("camera settings file not readable: " + file, e);
        }
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            String[] size = f[6].split("x");
            SimCamera cam = new SimCamera(f[0].toUpperCase(Locale.US), f[1], f[2], f[3], f[4], f[5],
                    Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            for (int i = 7; i < f.length; i++) {
                if (f[i].equals("offline")) cam.online = false;
                else SimRequests.addSubCameras(cam, f[i].split(","));
            }
            SimRequests.fillDefaults(cam, System.currentTimeMillis());
            cameras.put(cam.did, cam);
        }
    }

    public SimCamera find(String did) {
        return did == null ? null : cameras.get(did.trim().toUpperCase(Locale.US));
    }

    public List<SimCamera> cameras() {
        return new ArrayList<>(cameras.values());
    }

    private void startLanResponder() {
        String address = System.getProperty(BROADCAST_PROPERTY);
        if (address == null || address.equals("255.255.255.255")) return;
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName(address), LAN_PORT));
        } catch (IOException e) {
            System.err.println("LAN search responder not started: " + e);
            return;
        }
        Thread t = new Thread(() -> {
            byte[] buf = new byte[64];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buf, buf.length);
                    socket.receive(request);
                    if (request.getLength() < 4 || !new String(buf, 0, 4, StandardCharsets.US_ASCII).equals("WAI0")) continue;
                    for (SimCamera cam : cameras()) {
                        if (!cam.online) continue;
                        byte[] reply = new byte[124];
                        System.arraycopy("WAI1".getBytes(StandardCharsets.US_ASCII), 0, reply, 0, 4);
                        byte[] did = cam.did.getBytes(StandardCharsets.US_ASCII);
                        System.arraycopy(did, 0, reply, 16, Math.min(did.length, 17));
                        byte[] model = cam.model.getBytes(StandardCharsets.US_ASCII);
                        System.arraycopy(model, 0, reply, 48, Math.min(model.length, 16));
                        socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // a broken datagram; keep answering
                }
            }
        }, "P2PLink-LAN");
        t.setDaemon(true);
        t.start();
    }
}
