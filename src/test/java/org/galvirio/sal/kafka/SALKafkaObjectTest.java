package org.galvirio.sal.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.avro.generic.GenericRecord;
import org.galvirio.sal.example.DemoState;
import org.galvirio.sal.example.DemoStatusTelemetry;
import org.galvirio.sal.example.DemoSummaryStateEvent;
import org.galvirio.sal.example.Example;
import org.junit.jupiter.api.Test;

class SALKafkaObjectTest {

    private final SALKafkaSALFileReader reader = new SALKafkaSALFileReader(Example.class, "/Demo.sal");

    @Test
    void enumsTravelAsOrdinalPlusOne() throws Exception {
        SALKafkaObject status = reader.getSALObject(DemoStatusTelemetry.class);
        GenericRecord record = status.createRecord(new DemoStatusTelemetry(new float[]{3f}, DemoState.STANDBY), "test", 5);
        assertEquals(1, record.get("state"));
        DemoStatusTelemetry back = (DemoStatusTelemetry) status.createObjectFromRecord(record).getObject();
        assertEquals(DemoState.STANDBY, back.getState());
    }

    @Test
    void summaryStateIsTakenFromSubstate() {
        SALKafkaObject summaryState = reader.getSALObject(DemoSummaryStateEvent.class);
        GenericRecord record = summaryState.createRecord(new DemoSummaryStateEvent(DemoState.ENABLED), "test", 6);
        assertEquals(DemoState.ENABLED.ordinal() + 1, record.get("summaryState"));
    }
}
