/*
 * Boots the whole Spring application on a random port and drives it over HTTP. A local HttpServer
 * on an ephemeral port plays the colour simulator, and its address is injected as simulator.url
 * before the context starts; each frame it receives is parsed and queued in SIMULATOR_FRAMES for
 * tests to poll. Order annotations put startsWithTheDefaultStrip first and the device and restart
 * tests last, while unannotated tests run in between. Strips, settings and the log written by one
 * test are therefore seen by later ones. PulseAudio and the Python device script are used only
 * when assumeTrue finds them.
 */
package me.lorralin.led;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.lorralin.led.animations.idle.RainbowAnimation;
import me.lorralin.led.audio.AudioProcessor;
import me.lorralin.led.audio.BandType;
import me.lorralin.led.device.DeviceManager;
import me.lorralin.led.device.packets.UpdateLedStripsPacket;
import me.lorralin.led.managers.LedStripManager;
import me.lorralin.led.managers.SettingsManager;
import me.lorralin.led.model.LedStrip;
import me.lorralin.led.utils.Utils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.mockito.MockedStatic;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * The server as Main joins it: REST API, saved.json, the scheduler's frames to the simulator and the device,
 * and the audio capture from PulseAudio.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LedServerTest {
    /**
     * Static because the static block and the simulator's handler use it outside any test
     * instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Filled by the simulator's handler thread and drained by tests; a blocking queue lets poll
     * wait with a timeout instead of spinning.
     */
    private static final BlockingQueue<JsonNode> SIMULATOR_FRAMES = new LinkedBlockingQueue<>();
    private static final HttpServer SIMULATOR;
    /**
     * Started only by the device test and destroyed in stop, so it stays null whenever that test
     * is skipped.
     */
    private static Process device;

    static {
        // Runs when the class is first initialised, which the static property source below forces
        // before the context starts, so the application's first load reads the emptied file;
        // FileWriter with append false truncates anything left from an earlier run, after getFile
        // has made the file and its folders.
        try {
            // an empty saved.json, as a first start finds it
            new FileWriter(Utils.getFile(Main.getSavedDataFile()), false).close();
            // Port 0 lets the OS choose a free port, and backlog 0 means the system default.
            SIMULATOR = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            // A static initialiser cannot throw checked exceptions, so a failure here stops the
            // class from loading at all.
            throw new RuntimeException(e);
        }
        SIMULATOR.createContext("/colors", exchange -> {
            // Each request body sent to /colors is parsed as one JSON frame and queued before the
            // reply is sent.
            SIMULATOR_FRAMES.add(MAPPER.readTree(exchange.getRequestBody().readAllBytes()));
            // Length -1 tells the server that no response body follows.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        SIMULATOR.start();
    }

    @DynamicPropertySource
    static void simulatorUrl(DynamicPropertyRegistry registry) {
        // The supplier is resolved while the context starts, after the static block has started
        // the simulator, so getPort returns the port actually bound.
        registry.add("simulator.url", () -> "http://127.0.0.1:" + SIMULATOR.getAddress().getPort() + "/colors");
    }

    @AfterAll
    static void stop() {
        // A delay of 0 closes the simulator without waiting for exchanges in progress.
        SIMULATOR.stop(0);
        if (device != null) device.destroy();
    }

    @LocalServerPort
    private int port;

    /**
     * Sends every request with a JSON content type; a null json sends an empty body, which GETs
     * and bodiless POSTs need, and the raw response is returned so callers can check the status.
     */
    private HttpResponse<String> call(String method, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private JsonNode get(String path) throws Exception {
        // The status is not checked here; whatever body comes back is parsed.
        return MAPPER.readTree(call("GET", path, null).body());
    }

    private JsonNode post(String path, Object body) throws Exception {
        HttpResponse<String> response = call("POST", path, body == null ? null : MAPPER.writeValueAsString(body));
        // The body is passed as the failure message, so a non-200 answer shows the server's error
        // text.
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    private ObjectNode newStrip(int id, int ledCount, int animation) throws Exception {
        // Starts from the server's own new-strip template, so every default animation entry is
        // present, then sets the fields the tests compare; the pin is always id + 1, so strip 3
        // gets pin 4, as the device test's LEDSTRIPS line expects.
        ObjectNode strip = (ObjectNode) get("/api/ledstrips/new?name=Strip" + id);
        strip.put("id", id).put("pin", id + 1).put("ledCount", ledCount).put("power", true).put("animation", animation);
        return strip;
    }

    @Test
    @Order(1)
    void startsWithTheDefaultStrip() throws Exception {
        // Ordered first so the list still holds only what startup created from the empty
        // saved.json.
        assertEquals("ok", call("GET", "/api/health", null).body());
        JsonNode strips = get("/api/ledstrips");
        assertEquals(1, strips.size());
        assertEquals(103, strips.get(0).get("animation").asInt());
        assertEquals(61, strips.get(0).get("ledCount").asInt());
        assertEquals(List.of(0, 1, 2, 100, 101, 102, 103), ids(strips.get(0)));
    }

    @Test
    void newStripTemplateHasEveryDefaultAnimation() throws Exception {
        JsonNode strip = get("/api/ledstrips/new?name=Konyha");
        assertEquals("Konyha", strip.get("name").asString());
        assertEquals(List.of(0, 1, 2, 100, 101, 102, 103), ids(strip));
    }

    @Test
    void roundTripKeepsEverySetting() throws Exception {
        ObjectNode strip = newStrip(7, 30, 102);
        // Indexes follow the template order that ids() reports: index 5 is id 102, index 4 is 101
        // and index 1 is 1.
        ObjectNode rangeFlash = (ObjectNode) strip.get("animations").get(5);
        rangeFlash.put("threshold", 0.5).put("fadeOutTime", 300).put("soundPitch", "mid");
        ((ObjectNode) strip.get("animations").get(4)).put("waveTime", 200).put("waveLength", 6);
        ((ObjectNode) strip.get("animations").get(1)).put("type", "bounce").put("length", 3);

        // Serialising and parsing again turns the list of ObjectNodes into one JSON array, so it
        // compares equal to the parsed responses.
        JsonNode sent = MAPPER.readTree(MAPPER.writeValueAsString(List.of(strip)));
        // The server must echo exactly what was posted, and the later GET must return the same, so
        // no field may be dropped or defaulted in either direction.
        assertEquals(sent, post("/api/ledstrips/update", sent));
        assertEquals(sent, get("/api/ledstrips"));
    }

    @Test
    void postedStripsAnimateAndReachTheSimulator() throws Exception {
        // The 61-LED strip selects animation 2, which the next lines check is the rainbow, and the
        // 10-LED strip selects animation 1.
        JsonNode answer = post("/api/simulator/update", List.of(newStrip(1, 61, 2), newStrip(2, 10, 1)));
        assertEquals(2, answer.size());
        LedStrip rainbow = Main.getInstance().getLedStripManager().getLedStrips().get(1);
        assertInstanceOf(RainbowAnimation.class, rainbow.getSelectedAnimation());

        // Discards frames queued before this point, so the loop below counts frames sent after the
        // update.
        SIMULATOR_FRAMES.clear();
        boolean rainbowFrame = false;
        boolean waveFrame = false;
        // Loops until both kinds of frame have been seen: a full 61-entry frame counts as the
        // rainbow, and any frame of fewer than 10 entries as the small strip sending only its
        // changed LEDs; each poll waits at most 3 s, so a stalled scheduler fails with a message
        // instead of hanging.
        while (!(rainbowFrame && waveFrame)) {
            JsonNode frame = SIMULATOR_FRAMES.poll(3, TimeUnit.SECONDS);
            assertTrue(frame != null, "no frame reached the simulator");
            rainbowFrame |= frame.size() == 61;
            waveFrame |= frame.size() < 10;
        }

        // The packet is built with no arguments, and its expected bytes are checked after the two
        // strips above were posted.
        byte[] strips = new UpdateLedStripsPacket().toBytes();
        assertEquals("CDAB0A00020201023D0002030A00", hex(strips));
    }

    @Test
    void settingsUpdateAndReadBack() throws Exception {
        // The expected JSON comes from the same map, and JsonNode equality ignores key order, so
        // the order Map.of iterates in does not matter.
        Map<String, Object> settings = Map.of("wifi", Map.of("name", "Otthon", "password", "titok123"), "bluetoothName", "Szoba");
        JsonNode expected = MAPPER.valueToTree(settings);
        assertEquals(expected, post("/api/settings/update", settings));
        assertEquals(expected, get("/api/settings"));

        // settings and strips are saved side by side, neither overwrites the other
        SettingsManager settingsManager = Main.getInstance().getSettingsManager();
        // Settings and strips are saved one after the other and settings are then reloaded, which
        // checks that the strip save kept the settings section.
        settingsManager.save();
        Main.getInstance().getLedStripManager().save();
        settingsManager.load();
        assertEquals(expected, MAPPER.valueToTree(settingsManager.getSettings()));
        // A fresh manager knows only what is on disk, so matching strip ids show the strips
        // survived next to the settings.
        LedStripManager strips = new LedStripManager();
        strips.load();
        assertEquals(Main.getInstance().getLedStripManager().getLedStrips().keySet(), strips.getLedStrips().keySet());
    }

    @Test
    void consoleReadsAndClearsTheLog() throws Exception {
        // Logged through the application's logger; the console endpoint then lists the message
        // with an [ERR] prefix.
        Main.getLogger().error("Teszt hiba");
        assertTrue(get("/api/console").toString().contains("[ERR] Teszt hiba"));
        assertEquals("Console cleared", post("/api/console/clear", null).get("message").asString());
        // After clearing, the console returns an empty JSON array.
        assertEquals(0, get("/api/console").size());
    }

    @Test
    void soundFromPulseAudioReachesTheBands() throws Exception {
        // The test is skipped, not failed, when pactl info exits with a non-zero code.
        assumeTrue(new ProcessBuilder("pactl", "info").start().waitFor() == 0, "PulseAudio is not running");
        // pacat plays raw signed 16-bit little-endian stereo at 48 kHz read from its stdin.
        Process player = new ProcessBuilder("pacat", "--format=s16le", "--rate=48000", "--channels=2").start();
        try (OutputStream out = player.getOutputStream()) {
            // One second of audio: 48 000 frames of two 2-byte samples is 192 000 bytes.
            ByteBuffer sine = ByteBuffer.allocate(48_000 * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 48_000; i++) {
                // A 40 Hz sine at amplitude 20 000 out of 32 767, written to both channels.
                short s = (short) (20_000 * Math.sin(2 * Math.PI * 40 * i / 48_000.0));
                sine.putShort(s).putShort(s);
            }
            // Leaving the try block closes stdin, which ends pacat's input so it plays what it was
            // given.
            out.write(sine.array());
        }
        float subBass = 0;
        // Polls every 20 ms, for about 2 s at most, until the sub-bass band reaches 0.9; a band
        // not yet present reads as 0.
        for (int i = 0; i < 100 && subBass < 0.9f; i++) {
            Thread.sleep(20);
            subBass = AudioProcessor.getAudioStateCopy().bands.getOrDefault(BandType.SUB_BASS, 0f);
        }
        player.destroy();
        assertTrue(subBass >= 0.9f, "sub bass " + subBass);
    }

    @Test
    void deviceThatCannotBeOpenedStaysDisconnectedAndOnePacketWaitsForEachReply() throws Exception {
        // Only a mocked port is used, so no serial hardware is touched.
        SerialPort port = mock(SerialPort.class);
        byte[] ready = {(byte) 0xCD, (byte) 0xAB, 2, 0, 1, 1};
        // 28 bytes: the four 6-byte replies are copied to offsets 0, 6, 12 and 18, and the last
        // four bytes stay zero.
        byte[] stream = new byte[6 * 4 + 4]; // four READY replies, then a misaligned header
        for (int i = 0; i < 4; i++) System.arraycopy(ready, 0, stream, 6 * i, 6);
        ByteArrayInputStream in = new ByteArrayInputStream(stream);
        // readBytes reads from the in-memory stream, which returns -1 once it is used up.
        when(port.readBytes(any(byte[].class), anyInt())).thenAnswer(call -> in.read(call.getArgument(0), 0, call.getArgument(1)));
        // Successive openPort calls get these answers in order, and the last answer repeats for
        // any later call.
        when(port.openPort()).thenReturn(true, false, true, false, true, false, true, true); // found, then opening fails
        // Every call reports 4 bytes waiting.
        when(port.bytesAvailable()).thenReturn(4);
        // getCommPorts is mocked only inside this block, so the manager's port scan finds just the
        // mock.
        try (MockedStatic<SerialPort> ports = mockStatic(SerialPort.class)) {
            ports.when(SerialPort::getCommPorts).thenReturn(new SerialPort[]{port});
            DeviceManager manager = new DeviceManager();
            assertFalse(manager.isConnected());
            // Each failed reconnect must leave the connection flag down and the busy semaphore's
            // single permit free.
            assertFalse(manager.reconnect());
            assertFalse(manager.reconnect());
            assertFalse(manager.isConnected());
            assertEquals(1, manager.getDeviceBusy().availablePermits());

            // The next openPort answers in the list are true, so this reconnect succeeds.
            assertTrue(manager.reconnect());
            // Waits up to about 2 s for the permit to be taken.
            for (int i = 0; i < 100 && manager.getDeviceBusy().availablePermits() > 0; i++) Thread.sleep(20);
            assertEquals(0, manager.getDeviceBusy().availablePermits()); // the strip list is sent, its reply awaited
            // A data-available event makes the listener read a reply, and that reply must give the
            // permit back.
            manager.new SerialPortListener().serialEvent(new SerialPortEvent(port, SerialPort.LISTENING_EVENT_DATA_AVAILABLE));
            assertEquals(1, manager.getDeviceBusy().availablePermits());
        }
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void deviceConnectsOnReconnectAndGetsTheFrames() throws Exception {
        // Ordered second to last, after every earlier test has run without the device connected.
        assertFalse(get("/api/device/status").get("connected").asBoolean());
        File stand_in = new File("stubs/led_device.py");
        // Skipped unless /dev is writable and the Python script is present.
        assumeTrue(new File("/dev").canWrite() && stand_in.exists(), "the device stand-in needs root");
        // The script is asked to link /dev/ttyLEDtest, and stderr is merged into stdout so a
        // single reader sees every line it prints.
        device = new ProcessBuilder("python3", stand_in.getPath(), "--link", "/dev/ttyLEDtest").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(device.getInputStream()));
        // Its banner is read first, so the linked port exists before reconnect scans for it.
        assertTrue(output.readLine().startsWith("LED device stand-in"));

        // Reconnect must find and open the linked port through the API.
        assertTrue(post("/api/device/reconnect", null).get("connected").asBoolean());
        assertTrue(get("/api/device/status").get("connected").asBoolean());
        post("/api/ledstrips/update", List.of(newStrip(3, 12, 2), newStrip(4, 5, 0)));

        // The connection test is expected as the first line after the banner.
        assertEquals("TEST_CONNECTION", output.readLine());
        String line;
        // Skips other lines until the strip list for strips 3 and 4 arrives.
        do {
            line = output.readLine();
        } while (!line.startsWith("LEDSTRIPS id=3"));
        // Pins are id + 1, as newStrip sets them.
        assertEquals("LEDSTRIPS id=3 pin=4 leds=12, id=4 pin=5 leds=5", line);
        // two frames of the breathing rainbow in a row, while the solid strip beside it has nothing new
        for (int frames = 0; frames < 2; ) {
            // Counts only colour lines for strip 3 whose LED 0 is red; the 30 s timeout bounds
            // this loop.
            if (output.readLine().startsWith("COLORS strip=3 leds=12 0:#FF0000")) frames++;
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void savedStripsAreLoadedOnRestart() throws Exception {
        // Ordered last, so building a second application here cannot disturb other tests.
        JsonNode sent = post("/api/ledstrips/update", List.of(newStrip(4, 20, 101), newStrip(5, 8, 0)));
        // A new Main loads saved.json again, which acts as the restart under test.
        LedStripManager restarted = new Main().getLedStripManager();
        // The manager's values, serialised in map order, must match the posted list in content and
        // order.
        assertEquals(sent, MAPPER.readTree(MAPPER.writeValueAsString(restarted.getLedStrips().values())));
        assertEquals(101, restarted.getLedStrips().get(4).getSelectedAnimation().getId());
    }

    /**
     * Collects each animation's animationTypeId in list order.
     */
    private static List<Integer> ids(JsonNode strip) {
        List<Integer> ids = new ArrayList<>();
        for (JsonNode animation : strip.get("animations")) {
            ids.add(animation.get("animationTypeId").asInt());
        }
        return ids;
    }

    /**
     * Upper-case hex with no separators, the form the expected strings use.
     */
    private static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
