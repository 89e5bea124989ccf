/*
 * Lets the issuer of one command block until that command's acks arrive. Building a response
 * registers it in a static map under the command's seqNum. The consumer thread finds it with
 * getResponseFor and passes each ack to handleAck, which appends it under the object's monitor and
 * wakes any waiter. Both waits rescan the whole ack list, so an ack that arrived before the wait
 * began is still found.
 */
package org.galvirio.sal.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import org.galvirio.sal.SALCommandResponse;
import org.galvirio.sal.SALException;

/**
 * The response to an issued command, registered under the command's seqNum. The consumer thread
 * hands it each ack that arrives for that seqNum.
 */
class SALKafkaCommandResponse implements SALCommandResponse {

    /**
     * A second response built with the same seqNum replaces the first in this map.
     */
    private static final Map<Integer, SALKafkaCommandResponse> responses = new ConcurrentHashMap<>();

    private final List<SALKafkaAck> acks = new ArrayList<>();

    SALKafkaCommandResponse(int seqNum) {
        responses.put(seqNum, this);
    }

    static SALKafkaCommandResponse getResponseFor(int seqNum) {
        return responses.get(seqNum);
    }

    synchronized void handleAck(SALKafkaAck ack) {
        acks.add(ack);
        notifyAll();
    }

    @Override
    public Duration waitForAck(Duration timeout) throws SALException, TimeoutException {
        SALKafkaAck ack = waitFor(timeout, a -> true);
        // Ack 303 means complete and gives zero. Any other ack converts its timeout from seconds,
        // so ack 301 with timeout 1.5 gives 1500 ms.
        return ack.getAck() == 303 ? Duration.ZERO : SALKafkaUtils.durationFromSeconds(ack.getTimeout());
    }

    @Override
    public int waitForCompletion(Duration timeout) throws SALException, TimeoutException {
        // In-progress acks fail the predicate, so this returns only a 303 and therefore always
        // returns 303, unless a negative ack throws first.
        return waitFor(timeout, a -> a.getAck() == 303).getAck();
    }

    /**
     * Every ack received so far is looked at in order, so an ack that came before the wait still
     * counts. A negative ack throws.
     */
    private synchronized SALKafkaAck waitFor(Duration timeout, Predicate<SALKafkaAck> wanted) throws SALException, TimeoutException {
        // The deadline is fixed once, so wakeups for unwanted acks or spurious wakeups do not
        // stretch the total wait.
        long deadline = System.nanoTime() + timeout.toNanos();
        try {
            while (true) {
                for (SALKafkaAck ack : acks) {
                    // The negative check runs before the predicate, so a negative ack fails the
                    // wait even when waitForAck would accept any ack.
                    if (ack.getAck() < 0) {
                        throw new CommandFailedException(ack.getResult(), ack.getAck(), ack.getError());
                    }
                    if (wanted.test(ack)) {
                        return ack;
                    }
                }
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new TimeoutException("No ack within " + timeout);
                }
                // timedWait releases the monitor so handleAck can run. After any wakeup the loop
                // rescans the list and recomputes the remaining time.
                TimeUnit.NANOSECONDS.timedWait(this, remaining);
            }
        } catch (InterruptedException ex) {
            // An interrupt ends the wait as a SALException that carries the interrupt as its
            // cause.
            throw new SALException("Interrupt while waiting for ack ", ex);
        }
    }
}
