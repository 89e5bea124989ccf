/*
 * Stand-in for a schema registry server, which no registry here serves. It keeps schemas in
 * memory and answers the two calls that the serializer stand-ins make:
 * POST /subjects/{subject}/versions with {"schema": "..."} answers {"id": n}, the same id for the
 * same schema; GET /schemas/ids/{id} answers {"schema": "..."}, or 404 when unknown.
 */
package schemaregistry;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SchemaRegistryServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private final List<String> schemas = new ArrayList<>();
    private final Map<String, Integer> ids = new HashMap<>();

    /**
     * Starts a registry on the given port of this machine.
     */
    public static HttpServer start(int port) throws IOException {
        SchemaRegistryServer registry = new SchemaRegistryServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", registry::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.matches("/subjects/[^/]+/versions")) {
            String schema = JSON.readTree(exchange.getRequestBody()).get("schema").asText();
            Integer id = ids.get(schema);
            if (id == null) {
                schemas.add(schema);
                id = schemas.size();
                ids.put(schema, id);
            }
            reply(exchange, 200, Map.of("id", id));
        } else if (method.equals("GET") && path.matches("/schemas/ids/\\d+")) {
            int id = Integer.parseInt(path.substring("/schemas/ids/".length()));
            if (id < 1 || id > schemas.size()) {
                reply(exchange, 404, Map.of("message", "Schema " + id + " not found"));
            } else {
                reply(exchange, 200, Map.of("schema", schemas.get(id - 1)));
            }
        } else {
            reply(exchange, 404, Map.of("message", "Unknown " + method + " " + path));
        }
    }

    private static void reply(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = JSON.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * @param args the port, 8081 by default
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        start(port);
        System.out.println("Schema registry stand-in on port " + port);
    }
}
