package cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for the cameras on the LAN (devices; plain stand-in): every camera of the cloud server's seed
 * that no user owns yet announces itself over mDNS as a camera not yet added does: service type
 * _camera_discover._udp.local., the camera's name as the service name, TXT camera_serial and camera_authkey.
 * jmdns takes the interface from net.mdns.interface (127.0.0.1 in the tests and the start).
 */
public class CameraAnnouncer {

    private static final String SERVICE_TYPE = "_camera_discover._udp.local.";

    private final JmDNS jmDns;

    /** Starts announcing; jmdns takes seconds to probe and announce each name, so that goes on in the background. */
    public CameraAnnouncer(File seedFile) throws IOException {
        JsonObject seed;
        try (Reader reader = new FileReader(seedFile, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        jmDns = JmDNS.create();
        for (JsonElement element : seed.getAsJsonArray("cameras")) {
            JsonObject camera = element.getAsJsonObject();
            if (camera.has("owner")) {
                continue;
            }
            Map<String, String> txt = new HashMap<>();
            txt.put("camera_serial", camera.get("identifier").getAsString());
            txt.put("camera_authkey", camera.get("authKey").getAsString());
            // cameras of the same name get "(2)" and so on added, as mDNS does on a LAN
            ServiceInfo service = ServiceInfo.create(SERVICE_TYPE, camera.get("name").getAsString(), 0, 0, 0, txt);
            new Thread(() -> {
                try {
                    jmDns.registerService(service);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }, "CameraAnnouncer").start();
        }
    }

    /** The cameras stop answering at once; their goodbyes take jmdns seconds more, in the background. */
    public void stop() {
        new Thread(() -> {
            try {
                jmDns.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, "CameraAnnouncer").start();
    }
}
