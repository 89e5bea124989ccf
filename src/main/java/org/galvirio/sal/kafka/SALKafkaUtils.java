package org.galvirio.sal.kafka;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

public class SALKafkaUtils {

    private final int pid;
    /**
     * Starts at 1. getAndIncrement hands out distinct values across threads.
     */
    private final AtomicInteger seqNum = new AtomicInteger(1);

    private SALKafkaUtils() {
        this.pid = (int) ProcessHandle.current().pid();
    }

    /**
     * Get the SALKafkaUtils instance for this jvm
     * @return the current instance
     */
    static SALKafkaUtils instance() {
        return theInstance;
    }

    /**
     * Get the process id of this jvm
     * @return the pid
     */
    int getPid() {
        return pid;
    }

    /**
     * Get a new sequence number for this jvm
     * @return the next sequence number
     */
    int getSeqNum() {
        return seqNum.getAndIncrement();
    }

    /**
     * Assigned during class initialisation, which completes before instance() can run, so
     * instance() never returns null.
     */
    private static final SALKafkaUtils theInstance = new SALKafkaUtils();
    
    /**
     * Convert a timeout value (in seconds) to a <code>Duration</code>
     * @param timeout the number of seconds
     * @return the duration.
     */
    static Duration durationFromSeconds(double timeout) {
        // Fractions of a millisecond are truncated: 2.0009 s gives 2000 ms.
        return Duration.ofMillis((long) (timeout * 1000d));
    }
    
    /**
     * Convert a <code>Duration</code> to a timeout value in seconds.
     * 
     * @param d the duration
     * @return the timeout in seconds.
     */
    static double durationToSeconds(Duration d) {
        // Sub-millisecond parts are dropped, so 1500 ms gives 1.5.
        return d.toMillis() / 1000d;
    }
}
