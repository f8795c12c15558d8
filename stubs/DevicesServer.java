/*
 * Stand-in for the devices' server (the real one commands the car alarms, trackers and heating
 * controllers, and can't be had here). It serves the protocol that DevicesStateTracker speaks:
 *   GET  /api/devices                  -> {"devices":[{...}, ...]}
 *   POST /api/devices/{id}/{command}   body {"enable":true|false}
 * Every request must carry the data file's "cookie" as its Cookie header (else 401); an unknown
 * device answers 404, an unknown command 400, an offline device 409.
 *
 * Run: java stubs/DevicesServer.java PORT DATA.json
 * DATA.json is read at each request and written back after each command, so editing it plays the
 * device's side (a siren going off, a device going offline). Its device objects hold no nested
 * objects.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DevicesServer {
    static final Pattern DEVICE = Pattern.compile("\\{[^{}]*\\}");
    static final Pattern COOKIE = Pattern.compile("\"cookie\"\\s*:\\s*\"([^\"]*)\"");
    /** What each command sets: autostart starts the engine too. */
    static final Map<String, String[]> COMMANDS = Map.of(
            "guard", new String[]{"guard"}, "guard_z3k", new String[]{"guard"},
            "siren", new String[]{"siren"}, "autostart", new String[]{"autostart", "engine"},
            "engine_block", new String[]{"engine_block"}, "webasto", new String[]{"webasto"});

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/devices", exchange -> {
            synchronized (DevicesServer.class) {
                handle(exchange, data);
            }
        });
        server.start();
        System.out.println("DevicesServer on port " + server.getAddress().getPort() + ", data " + data);
    }

    static void handle(HttpExchange exchange, Path data) throws IOException {
        String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] path = exchange.getRequestURI().getPath().split("/"); // "", api, devices, id, command
        List<String> devices = new ArrayList<>();
        for (Matcher m = DEVICE.matcher(text); m.find(); ) {
            devices.add(m.group());
        }
        Matcher cookie = COOKIE.matcher(text);
        if (!cookie.find() || !cookie.group(1).equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
            answer(exchange, 401, "{}");
        } else if (path.length == 3 && exchange.getRequestMethod().equals("GET")) {
            answer(exchange, 200, "{\"devices\":[" + String.join(",", devices) + "]}");
        } else if (path.length == 5 && exchange.getRequestMethod().equals("POST")) {
            String device = devices.stream().filter(d -> field(d, "id").equals(path[3])).findFirst().orElse(null);
            String[] fields = COMMANDS.get(path[4]);
            if (device == null) {
                answer(exchange, 404, "{}");
            } else if (fields == null) {
                answer(exchange, 400, "{}");
            } else if (!field(device, "online").equals("true")) {
                answer(exchange, 409, "{}");
            } else {
                String enable = String.valueOf(request.matches("(?s).*\"enable\"\\s*:\\s*true.*"));
                String changed = device;
                for (String f : fields) {
                    changed = changed.replaceAll("(\"" + f + "\"\\s*:\\s*)(true|false)", "$1" + enable);
                }
                Files.write(data, text.replace(device, changed).getBytes(StandardCharsets.UTF_8));
                answer(exchange, 200, "{}");
            }
        } else {
            answer(exchange, 400, "{}");
        }
    }

    /** A field's plain value (a number, true or false) in a device object, or "". */
    static String field(String device, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*([\\w.-]+)").matcher(device);
        return m.find() ? m.group(1) : "";
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
