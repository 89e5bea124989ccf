package org.galvirio.sal.example;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.galvirio.sal.SAL;
import org.galvirio.sal.SALCommand;
import org.galvirio.sal.SALCommandResponse;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.SALException;
import org.galvirio.sal.SALReceivedCommand;
import org.galvirio.sal.SALTelemetry;
import org.galvirio.sal.kafka.SALKafkaImplementation;

/**
 * The example CSC and a commander of it, each a SALKafkaImplementation, against the broker and
 * schema registry that DemoServers starts.
 */
public class Example {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final List<String> RECORD_NAMES = List.of("command_start", "command_stop",
            "logevent_summaryState", "logevent_heartbeat", "telemetry_status", "ackcmd");

    public static void main(String[] args) throws Exception {
        createTopics();
        SAL<SALCommand, SALEvent, SALTelemetry> csc = open("csc");
        SAL<SALCommand, SALEvent, SALTelemetry> commander = open("commander");
        System.out.println("XML version: " + csc.getXMLVersion());

        SALCommandResponse response = commander.issueCommand(new DemoStartCommand("default"));
        SALReceivedCommand<SALCommand> received = csc.getNextCommand(TIMEOUT);
        System.out.println("Received start (cmdId " + received.getCmdId() + ") with configuration "
                + ((DemoStartCommand) received.getCommand()).getConfiguration());
        received.acknowledgeCommand(Duration.ofSeconds(5));
        System.out.println("Ack: expected to complete in " + response.waitForAck(TIMEOUT));
        received.reportComplete();
        System.out.println("Completed with ack " + response.waitForCompletion(TIMEOUT));

        response = commander.issueCommand(new DemoStopCommand());
        csc.getNextCommand(TIMEOUT).rejectCommand("Not now", 1);
        printFailure(response);
        response = commander.issueCommand(new DemoStartCommand("broken"));
        csc.getNextCommand(TIMEOUT).reportError(2, "Configuration not found");
        printFailure(response);

        csc.logEvent(new DemoSummaryStateEvent(DemoState.ENABLED));
        System.out.println("Summary state: " + ((DemoSummaryStateEvent) commander.getNextEvent(TIMEOUT)).getSubstate());
        csc.logEvent(new DemoHeartbeatEvent(42));
        System.out.println("Heartbeat: " + ((DemoHeartbeatEvent) commander.getNextEvent(TIMEOUT)).getCount());

        csc.sendTelemetry(new DemoStatusTelemetry(new float[]{20.5f, 21.25f}, DemoState.ENABLED));
        DemoStatusTelemetry status = (DemoStatusTelemetry) commander.getTelemetry(TIMEOUT);
        System.out.println("Status: " + Arrays.toString(status.getTemperatures()) + " " + status.getState());

        commander.close();
        csc.close();
        System.out.println("Closed");
    }

    private static void printFailure(SALCommandResponse response) throws Exception {
        try {
            response.waitForCompletion(TIMEOUT);
        } catch (SALCommandResponse.CommandFailedException x) {
            System.out.println(x.getMessage());
        }
    }

    /**
     * The consumer sees only the topics that exist when it subscribes, so they are created first.
     */
    public static void createTopics() throws Exception {
        String root = "lsst." + System.getenv().getOrDefault("LSST_TOPIC_SUBNAME", "Testing") + ".Demo.";
        Map<String, Object> config = Map.of("bootstrap.servers",
                System.getenv().getOrDefault("LSST_KAFKA_BROKER_ADDR", "localhost:9092"));
        try (Admin admin = Admin.create(config)) {
            Set<String> existing = admin.listTopics().names().get();
            admin.createTopics(RECORD_NAMES.stream().map(name -> root + name).filter(t -> !existing.contains(t))
                    .map(t -> new NewTopic(t, 1, (short) 1)).collect(Collectors.toList())).all().get();
        }
    }

    /**
     * Opens a SAL of the example CSC, and waits until its consumer receives a probe event: it
     * starts at the end of each topic, so a record sent before that is never delivered.
     */
    public static SAL<SALCommand, SALEvent, SALTelemetry> open(String agentName) throws SALException {
        Properties properties = new Properties();
        properties.setProperty("AGENT_NAME", agentName);
        SAL<SALCommand, SALEvent, SALTelemetry> sal = new SALKafkaImplementation<>(Example.class, "/Demo.sal", properties);
        // Records of a type that no getNext method has asked for are dropped, so each is asked once.
        sal.getNextCommand(Duration.ZERO);
        sal.getTelemetry(Duration.ZERO);
        do {
            sal.logEvent(new DemoHeartbeatEvent(0));
        } while (sal.getNextEvent(Duration.ofSeconds(2)) == null);
        while (sal.getNextEvent(Duration.ofMillis(500)) != null) {
            // Drop the probes that are still on their way.
        }
        return sal;
    }
}
