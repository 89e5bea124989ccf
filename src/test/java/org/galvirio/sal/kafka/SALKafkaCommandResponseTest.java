/*
 * Tests SALKafkaCommandResponse without a broker. Each test builds a response, feeds it acks
 * through handleAck directly and checks what the waits return or throw. The 50 ms timeout keeps
 * the expected timeouts short.
 */
package org.galvirio.sal.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

import org.galvirio.sal.SALCommandResponse.CommandFailedException;
import org.junit.jupiter.api.Test;

/**
 * Responses here use negative seqNums, which no issued command gets.
 */
class SALKafkaCommandResponseTest {

    private static final Duration SHORT = Duration.ofMillis(50);

    /**
     * The result text is "Result " plus the ack code, which the expected failure message depends
     * on.
     */
    private static SALKafkaAck ack(int ack, int error, double timeout) {
        return new SALKafkaAck(ack, error, "Result " + ack, "test", 1, 1, timeout);
    }

    @Test
    void inProgressGivesTimeToCompleteAndCompletionIsAwaited() throws Exception {
        SALKafkaCommandResponse response = new SALKafkaCommandResponse(-1);
        assertSame(response, SALKafkaCommandResponse.getResponseFor(-1));
        response.handleAck(ack(301, 0, 1.5));
        // An in-progress timeout of 1.5 seconds comes back as 1500 ms.
        assertEquals(Duration.ofMillis(1500), response.waitForAck(SHORT));
        // Only a 301 has arrived, so completion times out. The 303 added next is then found by a
        // later wait.
        assertThrows(TimeoutException.class, () -> response.waitForCompletion(SHORT));
        response.handleAck(ack(303, 0, 0));
        assertEquals(303, response.waitForCompletion(SHORT));
    }

    @Test
    void completeAckGivesZeroAndNoAckTimesOut() throws Exception {
        SALKafkaCommandResponse response = new SALKafkaCommandResponse(-2);
        // No ack yet, so even the accept-anything wait times out.
        assertThrows(TimeoutException.class, () -> response.waitForAck(SHORT));
        response.handleAck(ack(303, 0, 0));
        // An ack added after an earlier timeout still counts, and a 303 gives zero.
        assertEquals(Duration.ZERO, response.waitForAck(SHORT));
    }

    @Test
    void negativeAckFailsBothWaits() {
        SALKafkaCommandResponse response = new SALKafkaCommandResponse(-3);
        // The -302 is checked before either predicate, so it fails waitForAck and
        // waitForCompletion alike.
        response.handleAck(ack(-302, 9, 0));
        CommandFailedException x = assertThrows(CommandFailedException.class, () -> response.waitForAck(SHORT));
        assertEquals("Command failed: Result -302 (ack=-302, error=9)", x.getMessage());
        assertThrows(CommandFailedException.class, () -> response.waitForCompletion(SHORT));
    }
}
