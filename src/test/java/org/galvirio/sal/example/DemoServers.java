package org.galvirio.sal.example;

import com.sun.net.httpserver.HttpServer;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import schemaregistry.SchemaRegistryServer;

/**
 * A real single-node KRaft Kafka broker and the schema registry stand-in, on this machine.
 */
public class DemoServers implements AutoCloseable {

    private final EmbeddedKafkaKraftBroker broker;
    private final HttpServer registry;

    public DemoServers(int kafkaPort, int registryPort) throws Exception {
        broker = new EmbeddedKafkaKraftBroker(1, 1);
        // The broker's own listeners take free ports; a third one listens on the given port.
        broker.brokerProperty("listeners", "EXTERNAL://localhost:0,CONTROLLER://localhost:0,LOCAL://localhost:" + kafkaPort);
        broker.brokerProperty("listener.security.protocol.map", "EXTERNAL:PLAINTEXT,CONTROLLER:PLAINTEXT,LOCAL:PLAINTEXT");
        broker.afterPropertiesSet();
        registry = SchemaRegistryServer.start(registryPort);
    }

    @Override
    public void close() {
        registry.stop(0);
        broker.destroy();
    }

    /**
     * Starts both on the library's default addresses, localhost:9092 and localhost:8081, and keeps
     * them running.
     */
    public static void main(String[] args) throws Exception {
        DemoServers servers = new DemoServers(9092, 8081);
        System.out.println("Kafka broker on localhost:9092, schema registry on http://localhost:8081");
        Thread.currentThread().join();
    }
}
