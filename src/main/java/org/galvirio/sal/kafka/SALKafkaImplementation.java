/*
 * Connects the SAL interface to Kafka. Commands, events, telemetry and acks are turned into Avro
 * records through the SAL file reader's descriptors and sent synchronously by one shared producer.
 * One daemon consumer thread reads every topic under this CSC's prefix, decodes each record and
 * routes it into a per-kind blocking queue or to a pending command response. The thread is started
 * lazily by the first get or issueCommand call, and each such call also records which kind the
 * caller wants. Events, telemetry and commands are queued only once their kind has been requested;
 * acks are always handled.
 */
package org.galvirio.sal.kafka;

import io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.kafka.serializers.KafkaAvroSerializer;

import java.time.Duration;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.errors.RecordDeserializationException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.galvirio.sal.SAL;
import org.galvirio.sal.SALCommand;
import org.galvirio.sal.SALCommandResponse;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.SALException;
import org.galvirio.sal.SALReceivedCommand;
import org.galvirio.sal.SALTelemetry;

/**
 * SAL Kafka Implementation.<br/><br/>
 * Records are sent to and received from topics below "lsst.$(LSST_TOPIC_SUBNAME)".
 * @param <C> Type of SALCommand to be implemented
 * @param <E> Type of SALEvent to be implemented
 * @param <T> Type of SALTelemetry to be implemented
 */
public class SALKafkaImplementation<C extends SALCommand, E extends SALEvent, T extends SALTelemetry> implements SAL<C, E, T> {

    private final static Logger LOGGER = Logger.getLogger(SALKafkaImplementation.class.getName());

    private static final String DEFAULT_LSST_KAFKA_BROKER_ADDR = "localhost:9092";
    private static final String DEFAULT_LSST_SCHEMA_REGISTRY_URL = "http://localhost:8081";
    private static final String DEFAULT_LSST_TOPIC_SUBNAME = "Testing";

    /**
     * Read once at class load, so later changes to the environment have no effect on a running
     * process.
     */
    private final static String KAFKA_SERVER_ADDRESS = getEnvOrDefault("LSST_KAFKA_BROKER_ADDR", DEFAULT_LSST_KAFKA_BROKER_ADDR);
    private final static String SCHEMA_REGISTRY_SERVER_URL = getEnvOrDefault("LSST_SCHEMA_REGISTRY_URL", DEFAULT_LSST_SCHEMA_REGISTRY_URL);
    private static final String LSST_TOPIC_SUBNAME = getEnvOrDefault("LSST_TOPIC_SUBNAME", DEFAULT_LSST_TOPIC_SUBNAME);
    /**
     * Prefix for every produced topic and for the consumer's topic pattern; with no
     * LSST_TOPIC_SUBNAME set it is "lsst.Testing".
     */
    private final static String TOPIC_NAME = "lsst." + LSST_TOPIC_SUBNAME;
    private final static String LSST_SECURITY_PROTOCOL = getEnvOrDefault("LSST_SECURITY_PROTOCOL", "PLAINTEXT");
    /**
     * Empty by default; both are spliced into the JAAS config string of both clients.
     */
    private final static String LSST_SASL_USERNAME = getEnvOrDefault("LSST_SASL_USERNAME", "");
    private final static String LSST_SASL_PASSWORD = getEnvOrDefault("LSST_SASL_PASSWORD", "");

    /**
     * Only an unset variable falls back to the default; a variable set to an empty string yields
     * the empty string.
     */
    private static String getEnvOrDefault(String env, String defaultValue) {
        String result = System.getenv(env);
        return result == null ? defaultValue : result;
    }

    /**
     * Shared by every send path, including acks sent from received commands; Kafka producers may
     * be used from several threads at once.
     */
    private final Producer<String, GenericRecord> producer;
    private final KafkaConsumerThread consumer_thread;

    /**
     * Filled by the consumer thread and drained by the get methods; the queues have no set bound,
     * so records of a requested kind pile up if nobody polls.
     */
    private final BlockingQueue<SALReceivedCommand> commandQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<E> eventQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<T> telemetryQueue = new LinkedBlockingQueue<>();
    private final SALKafkaSALFileReader salFile;
    private final SALKafkaUtils utils = SALKafkaUtils.instance();
    private final String agentName;

    public SALKafkaImplementation(Class c, String resource, Properties agentProperties) {
        this.salFile = new SALKafkaSALFileReader(c, resource);
        this.agentName = agentProperties.getProperty("AGENT_NAME", "Unknown");
        // Without AGENT_UUID a random one is made, so each instance gets its own consumer group
        // and reads all records on the matched topics instead of sharing partitions with another
        // instance.
        String agentUUID = agentProperties.getProperty("AGENT_UUID");
        if (agentUUID == null) {
            agentUUID = UUID.randomUUID().toString();
        }
        Properties kafkaProducerProperties = new Properties();
        kafkaProducerProperties.put("bootstrap.servers", KAFKA_SERVER_ADDRESS);
        kafkaProducerProperties.put("key.serializer", StringSerializer.class);
        kafkaProducerProperties.put("value.serializer", KafkaAvroSerializer.class);
        kafkaProducerProperties.put("schema.registry.url", SCHEMA_REGISTRY_SERVER_URL);
        kafkaProducerProperties.put("security.protocol", LSST_SECURITY_PROTOCOL);
        kafkaProducerProperties.put("sasl.mechanism", "SCRAM-SHA-512");
        // Both clients always carry SCRAM settings; Kafka uses them only when the security
        // protocol is a SASL one.
        kafkaProducerProperties.put("sasl.jaas.config", ("org.apache.kafka.common.security.scram.ScramLoginModule "
                + "required username=\"" + LSST_SASL_USERNAME + "\" "
                + "password=\"" + LSST_SASL_PASSWORD + "\";"));
        // Waits for all in-sync replicas, so the future checked in sendObject completes only once
        // the record is fully replicated.
        kafkaProducerProperties.put("acks", "all");
        // Same string as the consumer group id; for example CSC "Foo", no AGENT_NAME and uuid "u1"
        // give "Foo_Unknown_u1".
        kafkaProducerProperties.put("client.id", salFile.getCscName() + "_" + this.agentName + "_" + agentUUID);
        producer = new KafkaProducer<String, GenericRecord>(kafkaProducerProperties);
        Properties kafkaConsumerProperties = new Properties();
        kafkaConsumerProperties.put("bootstrap.servers", KAFKA_SERVER_ADDRESS);
        kafkaConsumerProperties.put("key.deserializer", StringDeserializer.class);
        kafkaConsumerProperties.put("value.deserializer", KafkaAvroDeserializer.class);
        kafkaConsumerProperties.put("schema.registry.url", SCHEMA_REGISTRY_SERVER_URL);
        // A new group starts at the end of each partition, so records written before the consumer
        // gets its partitions are not delivered.
        kafkaConsumerProperties.put("auto.offset.reset", "latest");
        // Offsets are never committed in this code, so no read position carries over to a later
        // run.
        kafkaConsumerProperties.put("enable.auto.commit", false);
        kafkaConsumerProperties.put("group.id", salFile.getCscName() + "_" + this.agentName + "_" + agentUUID);
        kafkaConsumerProperties.put("security.protocol", LSST_SECURITY_PROTOCOL);
        kafkaConsumerProperties.put("sasl.mechanism", "SCRAM-SHA-512");
        kafkaConsumerProperties.put("sasl.jaas.config", ("org.apache.kafka.common.security.scram.ScramLoginModule "
                + "required username=\"" + LSST_SASL_USERNAME + "\" "
                + "password=\"" + LSST_SASL_PASSWORD + "\";"));

        // Created but not started; subscribe starts it.
        consumer_thread = new KafkaConsumerThread(kafkaConsumerProperties);
    }

    @Override
    public SALReceivedCommand<C> getNextCommand(Duration timeout) throws SALException {
        try {
            // Lazy consumer Init
            consumer_thread.subscribe(SALKafkaObject.SALType.COMMAND);
            return commandQueue.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            throw new SALException("Interrupt while waiting for command ", ex);
        }
    }

    @Override
    public SALCommandResponse issueCommand(C command) throws SALException {
        int seqNum = utils.getSeqNum();
        SALKafkaCommandResponse commandResponse = new SALKafkaCommandResponse(seqNum);
        // Acks reach the response only through the consumer thread.
        consumer_thread.subscribe(SALKafkaObject.SALType.ACK);
        // Throws if the broker did not store the command; the response made above then gets no
        // ack.
        sendObject(command, seqNum);
        return commandResponse;
    }

    @Override
    public void logEvent(E event) throws SALException {
        sendObject(event, utils.getSeqNum());
    }

    @Override
    public E getNextEvent(Duration timeout) throws SALException {
        try {
            // Lazy consumer Init
            consumer_thread.subscribe(SALKafkaObject.SALType.EVENT);
            return eventQueue.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            throw new SALException("Interrupt while waiting for event ", ex);
        }
    }

    @Override
    public void sendTelemetry(T telemetry) throws SALException {
        sendObject(telemetry, utils.getSeqNum());
    }

    /**
     * Package-private so received-command acks can reuse it. The object's class selects its SAL
     * descriptor, which builds the Avro record stamped with the agent name and sequence number and
     * supplies the topic below TOPIC_NAME and the record key.
     */
    void sendObject(Object object, int seqNum) throws SALException {
        SALKafkaObject salKafkaObject = salFile.getSALObject(object.getClass());
        GenericRecord genericRecord = salKafkaObject.createRecord(object, this.agentName, seqNum);
        String topic = salKafkaObject.getTopic(TOPIC_NAME);
        // A null key is allowed; the producer then chooses the partition itself.
        String key = salKafkaObject.getKey();
        if (key != null) {
            LOGGER.log(Level.FINE, "Using key={0}", key);
        }
        ProducerRecord<String, GenericRecord> producerRecord
                = new ProducerRecord<String, GenericRecord>(topic, key, genericRecord);

        Future<RecordMetadata> sent = producer.send(producerRecord);
        // Flushing after each send blocks until this record is completed. Each send is therefore
        // finished before the method returns, and a record the broker did not store throws.
        producer.flush();
        try {
            // After flush this get does not wait; it only surfaces the send outcome, wrapping a
            // failure or an interrupt in SALException.
            sent.get();
        } catch (InterruptedException | ExecutionException x) {
            throw new SALException("Unable to send " + topic, x);
        }
    }

    @Override
    public T getTelemetry(Duration timeout) throws SALException {
        try {
            // Lazy consumer Init
            consumer_thread.subscribe(SALKafkaObject.SALType.TELEMETRY);
            return telemetryQueue.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            throw new SALException("Interrupt while waiting for telemetry ", ex);
        }
    }

    @Override
    public void close() throws SALException {
        // Blocks until the consumer thread has exited and closed its consumer, then closes the
        // producer.
        consumer_thread.close();
        producer.close();
    }

    @Override
    public String getSALVersion() {
        return "bogus";
    }

    @Override
    public String getXMLVersion() {
        return salFile.getXMLVersion();
    }

    @Override
    public String getOSPLVersion() {
        return "bogus";
    }

    /**
     * Owns the consumer. While the thread is alive only run touches it, with the single exception
     * of wakeup, which Kafka allows from any thread.
     */
    private class KafkaConsumerThread extends Thread implements AutoCloseable {

        private final KafkaConsumer<String, GenericRecord> consumer;
        /**
         * A concurrent set, because subscribe adds to it from caller threads while run reads it
         * for every record.
         */
        private final ConcurrentHashMap.KeySetView<SALKafkaObject.SALType, Boolean> salTypes = ConcurrentHashMap.newKeySet();
        /**
         * Volatile so the stop request from close is seen by the polling loop on the consumer
         * thread.
         */
        private volatile boolean stopConsumer = false;

        public KafkaConsumerThread(Properties kafkaConsumerProperties) {
            consumer = new KafkaConsumer<>(kafkaConsumerProperties);
            setName("Consumer_Thread_" + agentName);
            // Daemon, so a client that never calls close does not keep the JVM running.
            setDaemon(true);
        }

        @Override
        public void close() {
            // A running thread closes its own consumer in run's finally block, and wakeup makes a
            // blocked poll throw so the loop ends at once. A thread that never started leaves
            // nobody else to close the consumer, so it is closed here.
            if (isAlive()) {
                stopConsumer = true;
                consumer.wakeup();
                try {
                    join();
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.WARNING, "Unexpected interrupt during consumer close", ex);
                }
            } else {
                consumer.close();
            }
        }

        /**
         * Called from caller threads. The kind is recorded before starting, so records decoded
         * right after the start are already accepted for it. The second isAlive check under the
         * lock keeps two callers from both calling start, which would throw for the second one.
         */
        private void subscribe(SALKafkaObject.SALType type) {
            salTypes.add(type);
            if (!this.isAlive()) {
                synchronized (this) {
                    if (!this.isAlive()) {
                        start();
                    }
                }
            }
        }

        @Override
        public void run() {
            // Use topic pattern
            Pattern topicPattern = Pattern.compile(TOPIC_NAME + "." + salFile.getCscName() + ".*");
            // With the default prefix and CSC "Foo" the pattern is "lsst.Testing.Foo.*", and
            // pattern subscription also picks up matching topics created later.
            LOGGER.log(Level.INFO, "Using topicPattern={0}", topicPattern);
            consumer.subscribe(topicPattern);

            try {
                // Left when close sets the flag; a WakeupException from poll also ends the loop,
                // through the outer catch.
                while (!stopConsumer) {
                    // Short poll timeout so the stop flag is checked regularly
                    ConsumerRecords<String, GenericRecord> records;
                    try {
                        records = consumer.poll(Duration.ofSeconds(1));
                    } catch (RecordDeserializationException x) {
                        // The record that cannot be read is skipped, so the ones after it still arrive.
                        LOGGER.log(Level.SEVERE, "Skipping unreadable record", x);
                        // Without moving the position past the failing offset, every later poll
                        // would fail on the same record.
                        consumer.seek(x.topicPartition(), x.offset() + 1);
                        continue;
                    }
                    for (ConsumerRecord<String, GenericRecord> record : records) {
                        GenericRecord genericRecord = record.value();
                        Schema schema = genericRecord.getSchema();
                        LOGGER.log(Level.INFO, "Received {0}", schema);
                        SALKafkaObject object = salFile.findObjectForSchema(schema);
                        // Records whose schema the SAL file does not describe are dropped without
                        // further logging.
                        if (object == null) {
                            continue;
                        }

                        LOGGER.log(Level.INFO, "{0}: {1}: {2}", new Object[]{record.topic(), record.key(), record.value()});

                        try {
                            // Dispatch goes by the decoded object's class, in the order event,
                            // telemetry, command, ack. Any other object throws and is logged by
                            // the catch below, so one bad record does not stop the loop.
                            SALKafkaObject.ObjectWithPrivateData result = object.createObjectFromRecord(genericRecord);
                            Object newInstance = result.getObject();
                            if (SALEvent.class.isAssignableFrom(newInstance.getClass())) {
                                // Events arriving before any getNextEvent call are only logged and
                                // then lost.
                                if (salTypes.contains(SALKafkaObject.SALType.EVENT)) {
                                    //noinspection unchecked
                                    eventQueue.add((E) newInstance);
                                }
                                LOGGER.log(Level.INFO, newInstance.toString());
                            } else if (SALTelemetry.class.isAssignableFrom(newInstance.getClass())) {
                                if (salTypes.contains(SALKafkaObject.SALType.TELEMETRY)) {
                                    //noinspection unchecked
                                    telemetryQueue.add((T) newInstance);
                                }
                                LOGGER.log(Level.INFO, newInstance.toString());
                            } else if (SALCommand.class.isAssignableFrom(newInstance.getClass())) {
                                // The descriptor's index becomes the command id that the reply
                                // acks for this command carry.
                                int cmdId = object.getIndex();
                                SALReceivedCommand receivedCommand
                                        = new SALKafkaReceivedCommand(cmdId, (SALCommand) newInstance,
                                                result.getIdentity(), result.getOrigin(), result.getSeqNum());
                                if (salTypes.contains(SALKafkaObject.SALType.COMMAND)) {
                                    commandQueue.add(receivedCommand);
                                }
                                LOGGER.log(Level.INFO, newInstance.toString());
                            } else if (newInstance instanceof SALKafkaAck) {
                                SALKafkaAck ack = (SALKafkaAck) newInstance;
                                // Only acks whose origin equals this process's pid answer commands
                                // sent here; others are dropped. The ack's sequence number echoes
                                // the command's, which locates the waiting response; if none is
                                // found the ack is ignored.
                                if (ack.getOrigin() == utils.getPid()) {
                                    SALKafkaCommandResponse pendingResponse
                                            = SALKafkaCommandResponse.getResponseFor(result.getSeqNum());
                                    if (pendingResponse != null) {
                                        pendingResponse.handleAck(ack);
                                    }
                                }
                            } else {
                                throw new RuntimeException("Received unknown object " + newInstance);
                            }
                        } catch (ReflectiveOperationException | RuntimeException x) {
                            LOGGER.log(Level.SEVERE, "Count not create " + record.key(), x);
                        }

                    }
                }
            } catch (Throwable x) {
                // Any other failure, including the wakeup from close, ends the loop; the finally
                // block still unsubscribes and closes the consumer.
                LOGGER.log(Level.SEVERE, "Consumer thread exiting", x);
            } finally {
                consumer.unsubscribe();
                consumer.close();
            }
        }
    }

    /**
     * Keeps the sender's identity, origin and sequence number so each reply ack is addressed back
     * to that sender, whose consumer thread matches acks by origin and sequence number.
     */
    private class SALKafkaReceivedCommand extends SALReceivedCommand {

        private final String identity;
        private final int origin;
        private final int seqNum;

        public SALKafkaReceivedCommand(int cmdId, SALCommand command, String identity, int origin, int seqNum) {
            super(cmdId, command);
            this.identity = identity;
            this.origin = origin;
            this.seqNum = seqNum;
        }

        @Override
        public void acknowledgeCommand(Duration timeToComplete) throws SALException {
            // The expected time to completion is converted to seconds; it is the only ack here
            // that sends a nonzero time.
            SALKafkaAck ack = new SALKafkaAck(301, 0, "In progress",
                    identity, origin, getCmdId(),
                    SALKafkaUtils.durationToSeconds(timeToComplete));
            send(ack);
        }

        @Override
        public void reportComplete() throws SALException {
            // Every ack reuses the received command's sequence number instead of drawing a new
            // one, so the issuer can pair it with its pending response.
            SALKafkaAck ack = new SALKafkaAck(303, 0, "Done", identity, origin,
                    getCmdId(), 0);
            send(ack);
        }

        @Override
        public void reportError(int errorCode, String message) throws SALException {
            // Error and rejection acks pass the caller's error code and text through unchanged.
            SALKafkaAck ack = new SALKafkaAck(-302, errorCode, message,
                    identity, origin, getCmdId(), 0);
            send(ack);
        }

        @Override
        public void rejectCommand(String reason, int errorCode) throws SALException {
            SALKafkaAck ack = new SALKafkaAck(-301, errorCode, reason,
                    identity, origin, getCmdId(), 0);
            send(ack);
        }

        private void send(SALKafkaAck ack) throws SALException {
            // Uses the enclosing instance's sendObject, so the ack goes out synchronously on the
            // shared producer, under the topic and key of the ack's own descriptor.
            sendObject(ack, seqNum);
        }

    }
}
