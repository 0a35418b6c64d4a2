/*
 * STAND-IN: a small replacement for the label web service, which this machine cannot reach.
 * JDK HttpServer + Gson on the port from the setting stubs.port (default 8089), with the users
 * from the JSON file named by stubs.users (default stubs/users.json). Start the program against it
 * with -Dpsapi.url=http://localhost:<port>.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceStandIn {
    private static final int SUCCESS = 0;
    private static final int INVALID_CREDENTIALS = 2002;
    private static final int INVALID_ACCESS_TOKEN = 2005;
    private static final int NO_MATCHING_RESULTS = 1009;

    private final JsonObject[] users;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Uploaded devices by id, as the JSON bodies they came in. */
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ServiceStandIn(int port, String usersFile) throws IOException {
        try (Reader reader = new FileReader(usersFile, StandardCharsets.UTF_8)) {
            users = new Gson().fromJson(reader, JsonObject[].class);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/users/login", this::login);
        server.createContext("/api/users/logout", this::logout);
        server.createContext("/api/devices/historical", this::devices);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject request = readBody(exchange);
        for (JsonObject user : users) {
            if (user.get("userName").equals(request.get("userName")) && user.get("password").equals(request.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                JsonObject response = answer(SUCCESS, null);
                response.add("_id", user.get("_id"));
                response.add("userName", user.get("userName"));
                response.addProperty("apiToken", token);
                response.add("uploadableSites", user.get("uploadableSites"));
                response.add("accounts", user.get("accounts"));
                send(exchange, response);
                return;
            }
        }
        send(exchange, answer(INVALID_CREDENTIALS, "The credentials are not valid"));
    }

    private void logout(HttpExchange exchange) throws IOException {
        tokens.remove(exchange.getRequestHeaders().getFirst("Authorization"));
        send(exchange, answer(SUCCESS, null));
    }

    private void devices(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            String path = exchange.getRequestURI().getPath();
            JsonObject device = devices.get(path.substring(path.lastIndexOf('/') + 1));
            send(exchange, device != null ? device : answer(NO_MATCHING_RESULTS, "No such device"));
            return;
        }
        if (!tokens.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
            readBody(exchange);
            send(exchange, answer(INVALID_ACCESS_TOKEN, "The access token is not valid"));
            return;
        }
        String id = UUID.randomUUID().toString();
        devices.put(id, readBody(exchange));
        JsonObject response = answer(SUCCESS, null);
        response.addProperty("id", id);
        send(exchange, response);
    }

    private static JsonObject answer(int errorCode, String description) {
        JsonObject response = new JsonObject();
        response.addProperty("ErrorCode", errorCode);
        if (description != null) {
            response.addProperty("ErrorDescription", description);
        }
        return response;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static void send(HttpExchange exchange, JsonObject response) throws IOException {
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ServiceStandIn service = new ServiceStandIn(Integer.getInteger("stubs.port", 8089),
                System.getProperty("stubs.users", "stubs/users.json"));
        System.out.println("Service stand-in listening on http://localhost:" + service.getPort());
    }
}
