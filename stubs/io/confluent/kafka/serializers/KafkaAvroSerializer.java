/*
 * Stand-in for Confluent's Avro serializer, which no registry here serves. It registers the
 * record's schema with the schema registry under "<topic>-value" and writes byte 0, the schema id
 * in 4 bytes and the Avro binary body.
 */
package io.confluent.kafka.serializers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

public class KafkaAvroSerializer implements Serializer<Object> {

    /**
     * A registry gives a schema the same id under every subject.
     */
    private final Map<Schema, Integer> ids = new ConcurrentHashMap<>();
    private SchemaRegistryClient registry;

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        registry = new SchemaRegistryClient(configs);
    }

    @Override
    public byte[] serialize(String topic, Object data) {
        if (data == null) {
            return null;
        }
        GenericRecord record = (GenericRecord) data;
        Schema schema = record.getSchema();
        try {
            Integer id = ids.get(schema);
            if (id == null) {
                id = registry.register(topic + "-value", schema);
                ids.put(schema, id);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(0);
            out.writeInt(id);
            BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
            new GenericDatumWriter<GenericRecord>(schema).write(record, encoder);
            encoder.flush();
            return bytes.toByteArray();
        } catch (IOException | InterruptedException x) {
            throw new SerializationException("Unable to serialize record for " + topic, x);
        }
    }
}
