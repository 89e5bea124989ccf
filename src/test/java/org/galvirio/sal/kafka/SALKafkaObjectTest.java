/*
 * Tests SALKafkaObject's conversion between Java objects and Avro GenericRecords without a broker.
 * The descriptions come from the /Demo.sal reader, or for Levels from a hand-written description
 * line. The tests check enum encoding, the summaryState field and narrowing of Avro ints.
 */
package org.galvirio.sal.kafka;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.galvirio.sal.example.DemoState;
import org.galvirio.sal.example.DemoStatusTelemetry;
import org.galvirio.sal.example.DemoSummaryStateEvent;
import org.galvirio.sal.example.Example;
import org.junit.jupiter.api.Test;

class SALKafkaObjectTest {

    /**
     * A new reader of /Demo.sal, found relative to Example, is built for each test instance.
     */
    private final SALKafkaSALFileReader reader = new SALKafkaSALFileReader(Example.class, "/Demo.sal");

    @Test
    void enumsTravelAsOrdinalPlusOne() throws Exception {
        SALKafkaObject status = reader.getSALObject(DemoStatusTelemetry.class);
        GenericRecord record = status.createRecord(new DemoStatusTelemetry(new float[]{3f}, DemoState.STANDBY), "test", 5);
        // STANDBY has ordinal 0, so it travels as 1.
        assertEquals(1, record.get("state"));
        DemoStatusTelemetry back = (DemoStatusTelemetry) status.createObjectFromRecord(record).getObject();
        assertEquals(DemoState.STANDBY, back.getState());
    }

    @Test
    void summaryStateIsTakenFromSubstate() {
        SALKafkaObject summaryState = reader.getSALObject(DemoSummaryStateEvent.class);
        GenericRecord record = summaryState.createRecord(new DemoSummaryStateEvent(DemoState.ENABLED), "test", 6);
        // ENABLED has ordinal 2, so summaryState holds 3 even though the Java field is named
        // substate.
        assertEquals(DemoState.ENABLED.ordinal() + 1, record.get("summaryState"));
    }

    @Test
    void shortsAndBytesAreNarrowedFromAvroInts() throws Exception {
        // The space-split description names the kind, the Java class, the topic name, then type
        // and name pairs. Here those pairs are a short[] levels and a byte gain, with revision
        // codes from the Demo hash table.
        SALKafkaObject levels = new SALKafkaObject(("telemetry " + Levels.class.getName()
                + " Demo.telemetry_levels short[] levels byte gain").split(" "), SALKafkaHashTable.read("Demo"), "Demo");
        // Avro decodes both fields as Integers.
        GenericRecord record = new GenericRecordBuilder(levels.getSchema()).set("levels", List.of(1, -2)).set("gain", 3).build();
        // The record holds a List of Integer and an Integer. The conversion must narrow them to
        // short[] and byte to match the Levels fields.
        Levels back = (Levels) levels.createObjectFromRecord(record).getObject();
        assertArrayEquals(new short[]{1, -2}, back.levels);
        assertEquals(3, back.gain);
    }

    /**
     * The fields are private with no getters. The assertions read them directly, which Java allows
     * because this class is nested in the test.
     */
    public static class Levels {

        private final short[] levels;
        private final byte gain;

        public Levels(short[] levels, byte gain) {
            this.levels = levels;
            this.gain = gain;
        }
    }
}
