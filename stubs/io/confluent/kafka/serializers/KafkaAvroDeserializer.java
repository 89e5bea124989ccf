/*
 * Stand-in for Confluent's Avro deserializer, which no registry here serves. It reads byte 0 and
 * the schema id, fetches that schema from the schema registry once per id, and returns a
 * GenericRecord.
 */
package io.confluent.kafka.serializers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

public class KafkaAvroDeserializer implements Deserializer<Object> {

    private final Map<Integer, Schema> schemas = new ConcurrentHashMap<>();
    private SchemaRegistryClient registry;

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        registry = new SchemaRegistryClient(configs);
    }

    @Override
    public Object deserialize(String topic, byte[] data) {
        if (data == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        if (buffer.get() != 0) {
            throw new SerializationException("Unknown magic byte in record of " + topic);
        }
        int id = buffer.getInt();
        try {
            Schema schema = schemas.get(id);
            if (schema == null) {
                schema = registry.getSchema(id);
                schemas.put(id, schema);
            }
            // This stub always decodes to a GenericRecord using the writer's schema. Confluent's
            // deserializer can instead return a specific record class when specific.avro.reader is
            // configured.
            return new GenericDatumReader<GenericRecord>(schema).read(null,
                    DecoderFactory.get().binaryDecoder(data, buffer.position(), buffer.remaining(), null));
        } catch (IOException | InterruptedException x) {
            throw new SerializationException("Unable to deserialize record of " + topic, x);
        }
    }
}
