/*
 * Integration tests against a real local broker and schema registry. Before all tests, start
 * launches DemoServers on the ports named in LSST_KAFKA_BROKER_ADDR and LSST_SCHEMA_REGISTRY_URL,
 * creates the Demo topics and opens two SALs. The csc and commander SALs are shared by every test
 * and closed in stop before the servers. Commands go from commander to csc and acks come back.
 * Events and telemetry go from csc to commander. Each test reads back every record it causes, so
 * the shared SALs start the next test with nothing pending.
 */
package org.galvirio.sal.kafka;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

import org.galvirio.sal.SAL;
import org.galvirio.sal.SALCommand;
import org.galvirio.sal.SALCommandResponse;
import org.galvirio.sal.SALCommandResponse.CommandFailedException;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.SALException;
import org.galvirio.sal.SALReceivedCommand;
import org.galvirio.sal.SALTelemetry;
import org.galvirio.sal.example.DemoHeartbeatEvent;
import org.galvirio.sal.example.DemoServers;
import org.galvirio.sal.example.DemoStartCommand;
import org.galvirio.sal.example.DemoState;
import org.galvirio.sal.example.DemoStatusTelemetry;
import org.galvirio.sal.example.DemoStopCommand;
import org.galvirio.sal.example.DemoSummaryStateEvent;
import org.galvirio.sal.example.Example;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the library, between a CSC and its commander, through the tests' own broker and
 * schema registry.
 */
class SALKafkaImplementationTest {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * Started in start and closed last in stop, after both SALs.
     */
    private static DemoServers servers;
    private static SAL<SALCommand, SALEvent, SALTelemetry> csc;
    private static SAL<SALCommand, SALEvent, SALTelemetry> commander;

    @BeforeAll
    static void start() throws Exception {
        // The Kafka port is the text after the colon of host:port, so localhost:9092 gives 9092.
        // The registry port comes from the URL. Both variables must be set, or parsing throws
        // before any test runs.
        servers = new DemoServers(Integer.parseInt(System.getenv("LSST_KAFKA_BROKER_ADDR").split(":")[1]),
                URI.create(System.getenv("LSST_SCHEMA_REGISTRY_URL")).getPort());
        Example.createTopics();
        // open returns only after each consumer has received its own probe event, so records the
        // tests send next are not missed.
        csc = Example.open("csc");
        commander = Example.open("commander");
    }

    @AfterAll
    static void stop() throws Exception {
        // The SALs close while the broker they talk to is still up.
        commander.close();
        csc.close();
        servers.close();
    }

    @Test
    void createdFromSalFileIssuesAndCloses() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("AGENT_NAME", "closing");
        properties.setProperty("AGENT_UUID", "0f7d5a52-1b5e-4a3c-9d3e-8b2f6c1a7e40");
        SAL<SALCommand, SALEvent, SALTelemetry> sal = new SALKafkaImplementation<>(Example.class, "/Demo.sal", properties);
        assertEquals("1.0.0", sal.getXMLVersion());
        // Issuing a command starts the consumer thread that its acks come through.
        sal.issueCommand(new DemoStopCommand());
        // The thread name is "Consumer_Thread_" followed by the agent name.
        assertTrue(consumerThreadRuns("closing"));
        // The stop command reaches the shared csc and is read here, which leaves csc with nothing
        // pending for other tests.
        assertNotNull(csc.getNextCommand(TIMEOUT));
        sal.close();
        // This check runs as soon as close returns, so it passes only if close waits for the
        // consumer thread to end.
        assertFalse(consumerThreadRuns("closing"));
    }

    private static boolean consumerThreadRuns(String agentName) {
        // Matches the exact name among all live threads.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("Consumer_Thread_" + agentName));
    }

    @Test
    void issuedCommandIsAckedAndCompleted() throws Exception {
        SALCommandResponse response = commander.issueCommand(new DemoStartCommand("fast"));
        SALReceivedCommand<SALCommand> received = csc.getNextCommand(TIMEOUT);
        // Commands are indexed from 1 in SAL-class order, not in the .sal file's order.
        assertEquals(1, received.getCmdId());
        assertEquals("fast", ((DemoStartCommand) received.getCommand()).getConfiguration());
        // The 2500 ms sent with the in-progress ack is what the issuer's waitForAck returns.
        received.acknowledgeCommand(Duration.ofMillis(2500));
        assertEquals(Duration.ofMillis(2500), response.waitForAck(TIMEOUT));
        received.reportComplete();
        // 303 is the completion ack.
        assertEquals(303, response.waitForCompletion(TIMEOUT));
    }

    @Test
    void rejectedAndFailedCommandsReachTheIssuer() throws Exception {
        SALCommandResponse rejected = commander.issueCommand(new DemoStopCommand());
        SALReceivedCommand<SALCommand> received = csc.getNextCommand(TIMEOUT);
        // Stop is the second command in SAL-class order, after start.
        assertEquals(2, received.getCmdId());
        received.rejectCommand("Busy", 7);
        CommandFailedException rejection = assertThrows(CommandFailedException.class, () -> rejected.waitForAck(TIMEOUT));
        // A rejection reaches the issuer as ack -301 with the given reason and error code.
        assertEquals("Busy -301 7", rejection.getResult() + " " + rejection.getAck() + " " + rejection.getError());

        SALCommandResponse failed = commander.issueCommand(new DemoStartCommand("broken"));
        csc.getNextCommand(TIMEOUT).reportError(3, "Broken");
        CommandFailedException failure = assertThrows(CommandFailedException.class, () -> failed.waitForCompletion(TIMEOUT));
        // reportError arrives as ack -302. waitForCompletion throws on it because negative acks
        // are checked before the wait's predicate.
        assertEquals("Broken -302 3", failure.getResult() + " " + failure.getAck() + " " + failure.getError());
    }

    @Test
    void loggedEventsAreReceived() throws Exception {
        csc.logEvent(new DemoSummaryStateEvent(DemoState.FAULT));
        assertEquals(DemoState.FAULT, ((DemoSummaryStateEvent) commander.getNextEvent(TIMEOUT)).getSubstate());
        csc.logEvent(new DemoHeartbeatEvent(7));
        assertEquals(7, ((DemoHeartbeatEvent) commander.getNextEvent(TIMEOUT)).getCount());
        // A record that is not Avro is skipped, and the events after it still arrive.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers",
                System.getenv("LSST_KAFKA_BROKER_ADDR")), new StringSerializer(), new StringSerializer())) {
            // A plain string lacks the leading 0 byte and schema id the Avro deserializer needs,
            // so it cannot decode. The topic name assumes the default LSST_TOPIC_SUBNAME of
            // Testing.
            producer.send(new ProducerRecord<>("lsst.Testing.Demo.logevent_heartbeat", "not Avro")).get();
        }
        csc.logEvent(new DemoHeartbeatEvent(8));
        // Getting 8 shows the consumer moved past the undecodable record.
        assertEquals(8, ((DemoHeartbeatEvent) commander.getNextEvent(TIMEOUT)).getCount());
    }

    @Test
    void sentTelemetryIsReceived() throws Exception {
        csc.sendTelemetry(new DemoStatusTelemetry(new float[]{1.5f, -2f}, DemoState.DISABLED));
        DemoStatusTelemetry status = (DemoStatusTelemetry) commander.getTelemetry(TIMEOUT);
        // The float array and the enum state both survive the round trip through Avro.
        assertArrayEquals(new float[]{1.5f, -2f}, status.getTemperatures());
        assertEquals(DemoState.DISABLED, status.getState());
        // The producer refuses a record above its 1 MB request size.
        assertThrows(SALException.class, () -> csc.sendTelemetry(new DemoStatusTelemetry(new float[300_000], DemoState.DISABLED)));
    }
}
