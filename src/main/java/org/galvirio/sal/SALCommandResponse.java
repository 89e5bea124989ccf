package org.galvirio.sal;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

/**
 * The answers to an issued command.
 */
public interface SALCommandResponse {

    /**
     * Waits for the first ack of the command.
     *
     * @return the expected time to complete for an in-progress ack, zero for a complete ack
     * @throws CommandFailedException if the command is rejected or fails
     * @throws TimeoutException if no ack arrives within the timeout
     */
    Duration waitForAck(Duration timeout) throws SALException, TimeoutException;

    /**
     * Waits until the command completes.
     *
     * @return the ack of the completion
     * @throws CommandFailedException if the command is rejected or fails
     * @throws TimeoutException if the command does not complete within the timeout
     */
    int waitForCompletion(Duration timeout) throws SALException, TimeoutException;

    /**
     * Thrown for a negative ack.
     */
    class CommandFailedException extends SALException {

        private final String result;
        private final int ack;
        private final int error;

        public CommandFailedException(String result, int ack, int error) {
            super(String.format("Command failed: %s (ack=%d, error=%d)", result, ack, error));
            this.result = result;
            this.ack = ack;
            this.error = error;
        }

        public String getResult() {
            return result;
        }

        public int getAck() {
            return ack;
        }

        public int getError() {
            return error;
        }
    }
}
