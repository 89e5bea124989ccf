/*
 * Part of the stand-in for Confluent's Avro serializers: the HTTP calls that they make to the
 * schema registry named by schema.registry.url.
 */
package io.confluent.kafka.serializers;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.avro.Schema;

/**
 * Sends every register and getSchema call straight to the registry over HTTP, with no cache,
 * unlike Confluent's CachedSchemaRegistryClient, which reuses ids and schemas already fetched.
 */
class SchemaRegistryClient {

    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpClient http = HttpClient.newHttpClient();
    private final String url;

    SchemaRegistryClient(Map<String, ?> configs) {
        // The whole setting is used as one base URL, whereas Confluent's client also accepts a
        // comma-separated list.
        this.url = String.valueOf(configs.get("schema.registry.url"));
    }

    int register(String subject, Schema schema) throws IOException, InterruptedException {
        String body = JSON.writeValueAsString(Map.of("schema", schema.toString()));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/subjects/"
                + URLEncoder.encode(subject, StandardCharsets.UTF_8) + "/versions"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return call(request).get("id").asInt();
    }

    Schema getSchema(int id) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/schemas/ids/" + id)).GET().build();
        return new Schema.Parser().parse(call(request).get("schema").asText());
    }

    private JsonNode call(HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("Schema registry answered " + response.statusCode() + " to " + request.uri());
        }
        return JSON.readTree(response.body());
    }
}
