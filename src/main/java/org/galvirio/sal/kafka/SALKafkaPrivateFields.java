/*
 * Produces the values for the private_ fields that the encoder attaches to every outgoing record.
 * One timestamp reading feeds the send, EFD and Kafka stamps, and origin comes from the JVM-wide
 * pid.
 */
package org.galvirio.sal.kafka;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

public class SALKafkaPrivateFields {

    private static final SALKafkaUtils utils = SALKafkaUtils.instance();

    /**
     * Insertion-ordered and read-only; holds the same eight names that compute fills.
     */
    public static final Set<String> FIELD_NAMES
            = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
                    "private_sndStamp", "private_rcvStamp",
                    "private_efdStamp", "private_kafkaStamp",
                    "private_origin",
                    "private_seqNum",
                    "private_revCode",
                    "private_identity")));

    private SALKafkaPrivateFields() {
    }

    public static Map<String, Object> compute(String identity, int seqNum, String revCode) {
        // Read once, so private_sndStamp and private_kafkaStamp are always equal within one map.
        CCSTimeStamp now = CCSTimeStamp.currentTime();

        Map<String, Object> values = new LinkedHashMap<>();
        values.put("private_sndStamp", now.getTAIDouble());
        // private_rcvStamp is always 0.0 here.
        values.put("private_rcvStamp", 0.0d);
        values.put("private_efdStamp", now.getUTCDouble());
        values.put("private_kafkaStamp", now.getTAIDouble());

        values.put("private_origin", utils.getPid());
        values.put("private_seqNum", seqNum);
        values.put("private_revCode", revCode);
        values.put("private_identity", identity);

        // Each call returns a new mutable map.
        return values;
    }

}
