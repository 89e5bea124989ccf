package org.galvirio.sal.kafka;

/**
 * The ack record of a command. The fields carry the names of the ackcmd schema's data fields,
 * and the constructor takes them in schema order.
 */
class SALKafkaAck {

    private final int ack;
    private final int error;
    private final String result;
    private final String identity;
    private final int origin;
    private final int cmdtype;
    private final double timeout;

    public SALKafkaAck(int ack, int error, String result, String identity, int origin, int cmdtype, double timeout) {
        this.ack = ack;
        this.error = error;
        this.result = result;
        this.identity = identity;
        this.origin = origin;
        this.cmdtype = cmdtype;
        this.timeout = timeout;
    }

    int getAck() {
        return ack;
    }

    int getError() {
        return error;
    }

    String getResult() {
        return result;
    }

    int getOrigin() {
        return origin;
    }

    /**
     * @return the time to complete in seconds
     */
    double getTimeout() {
        return timeout;
    }
}
