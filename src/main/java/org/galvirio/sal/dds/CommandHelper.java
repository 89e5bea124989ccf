package org.galvirio.sal.dds;

import DDS.SampleInfoSeqHolder;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.sal.SALCommandResponse;
import org.galvirio.sal.SALException;

/**
 * Pull ackcmd data out of the SAL Java library through various reflection
 * hacks. Methods here allow blocking wait by polling the ackcmd reader.<p>
 *
 * These methods block the calling thread.
 *
 */
class CommandHelper {

    private static final Logger LOG = Logger.getLogger(CommandHelper.class.getName());

    private final Object manager;
    private final Class ackcmdSeqHolder;
    private final Method getReader2Method;
    private final int cmdInProgress;
    private final int cmdComplete;
    private final int cmdNoAck;
    private final int cmdAckcmdActor;
    private final Field valueField;
    private final Class<?> valueType;
    private final Field ackField;
    private final Field errorField;
    private final Field resultField;
    private Field seqnumField;

    CommandHelper(Object manager) throws ReflectiveOperationException {
        this.manager = manager;

        Class managerClass = manager.getClass();

        /*
         * Grab the response sequence holder class from the first parameter
         * of a public getResponse* method
         */
        Method[] methods = managerClass.getMethods();
        Class localAckcmdSeqHolder = null;
        for ( Method method : methods ) {
            if ( method.getName().startsWith("getResponse") ) {
                // getMethods has no defined order, so if several getResponse methods exist, any
                // one of them may supply the holder type.
                localAckcmdSeqHolder = method.getParameterTypes()[0];
                break;
            }
        }
        if ( localAckcmdSeqHolder == null ) {
            throw new NoSuchMethodException("getResponse");
        }
        this.ackcmdSeqHolder = localAckcmdSeqHolder;

        this.getReader2Method = managerClass.getMethod("getReader2", int.class );
        this.cmdInProgress = managerClass.getField("SAL__CMD_INPROGRESS").getInt(manager);
        this.cmdComplete = managerClass.getField("SAL__CMD_COMPLETE").getInt(manager);
        this.cmdNoAck = managerClass.getField("SAL__CMD_NOACK").getInt(manager);

        /*
         * Find a constant field value whose name ends with ackcmd_ACTOR
         */
        int localcmdAckcmdActor = -1;
        for ( Field field : managerClass.getFields() ) {
            if ( field.getName().endsWith("ackcmd_ACTOR") ) {
                localcmdAckcmdActor = field.getInt(manager);
                break;
            }
        }
        // -1 marks not found, so an actor constant whose value is -1 is also rejected.
        if ( localcmdAckcmdActor == -1 ) {
            throw new NoSuchFieldException("ackcmd_ACTOR");
        }
        this.cmdAckcmdActor = localcmdAckcmdActor;

        this.valueField = ackcmdSeqHolder.getField("value");
        // The holder's value field is an array, and its element type carries the ack, error,
        // result and sequence number fields.
        this.valueType = valueField.getType().getComponentType();
        this.ackField = valueType.getField("ack");
        this.errorField = valueType.getField("error");
        this.resultField = valueType.getField("result");

        this.seqnumField = valueType.getField("private_seqNum");
    }

    /**
     * Waits until the command with the given id reports completion.
     *
     * Times out if response not received before specified seconds elapses.
     *
     * @throws TimeoutException if no response received within timeout seconds
     */
    int waitForCompletion(int cmdId, int timeout) throws SALException, TimeoutException {
        try {
            /*
             * Reusable data so it's not recreated in a loop
             */
            Object ackcmd = this.ackcmdSeqHolder.newInstance();
            UsefulResponse useful = new UsefulResponse();

            // The timeout is in seconds.
            long timeoutTime = System.currentTimeMillis() + timeout*1000L;
            while ( true ) {
                int status = getResponseInternal(cmdId, ackcmd, useful );
                // In-progress acks are ignored here; only completion ends the wait.
                if ( status == this.cmdComplete ) {
                    return status;
                }
                // The deadline check follows the poll, so even a zero timeout makes one attempt.
                if ( timeoutTime < System.currentTimeMillis() ) {
                    throw new TimeoutException("waitForCompletion timed out");
                }
                Thread.sleep(10);
            }
        } catch ( InterruptedException | ReflectiveOperationException x ) {
            throw new SALException("Error waiting for command response",x);
        }
    }

    /**
     * Waits until the command with the given id reports in progress or completion.
     *
     * Times out if response not received before specified seconds elapses.
     *
     * @return a duration of expected delay
     * @throws TimeoutException if no response received within timeout seconds
     */
    Duration waitForAck(int cmdId, int timeout) throws SALCommandResponse.CommandFailedException, TimeoutException, SALException {
        try {
            /*
             * Reusable data so it's not recreated in a loop
             */
            Object ackcmd = this.ackcmdSeqHolder.newInstance();
            UsefulResponse useful = new UsefulResponse();

            long timeoutTime = System.currentTimeMillis() + timeout*1000L;
            while ( true ) {
                int status = getResponseInternal(cmdId, ackcmd, useful );
                if ( status == this.cmdInProgress ) {
                    // For an in-progress ack, the error field is read as whole seconds of expected
                    // delay, e.g. error 30 gives a 30-second Duration.
                    return Duration.ofSeconds(useful.error);
                } else if ( status == this.cmdComplete ) {
                    return Duration.ZERO;
                }
                if ( timeoutTime < System.currentTimeMillis() ) {
                    throw new TimeoutException("waitForAck timed out");
                }
                Thread.sleep(10);
            }
        } catch ( InterruptedException | ReflectiveOperationException x ) {
            throw new SALException("Error waiting for command ack",x);
        }
    }

    private int getResponseInternal(int cmdId, Object data, UsefulResponse useful )
            throws ReflectiveOperationException, SALCommandResponse.CommandFailedException
    {
        // The reader and its read and return_loan methods are looked up again on every poll.
        Object dreader = getReader2Method.invoke(manager, cmdAckcmdActor );
        Method readMethod = dreader.getClass().getMethod(
                "read", data.getClass(), SampleInfoSeqHolder.class, int.class, int.class, int.class, int.class );
        Method returnMethod = dreader.getClass().getMethod("return_loan", data.getClass(), SampleInfoSeqHolder.class );

        SampleInfoSeqHolder infoSeq = new SampleInfoSeqHolder();
        // Read, unlike take, leaves every sample in the reader, so a response for another command
        // id stays there for the call that waits on it.
        readMethod.invoke(dreader, data, infoSeq, DDS.LENGTH_UNLIMITED.value, DDS.ANY_SAMPLE_STATE.value, DDS.ANY_VIEW_STATE.value, DDS.ANY_INSTANCE_STATE.value);

        try {
            Object value = valueField.get(data);
            // A null or empty sequence means no ack has arrived yet.
            if (value == null || Array.getLength(value) <= 0) {
                LOG.log(Level.FINE, "=== [getResponse_sequence] No ack yet!");
                return cmdNoAck;
            }

            /*
             * Scan through responses looking for our command id
             */
            int status = cmdNoAck;
            for (int i = 0; i < Array.getLength(value); i++) {
                Object v = Array.get(value, i);
                int seqnum = seqnumField.getInt(v);

                if (seqnum == cmdId) {
                    useful.ack = ackField.getInt(v);
                    useful.error = errorField.getInt(v);
                    useful.result = (String) resultField.get(v);
                    LOG.log(Level.FINE, "=== [getResponse_sequence] message received :\n    ack      : {0}\n    error    : {1}\n    result   : {2}\n    seqnum   : {3}",
                            new Object[]{useful.ack, useful.error, useful.result, seqnum});
                    // The status is the ack of the last matching sample in this batch. A negative
                    // ack throws with the sample's result text, ack and error.
                    status = useful.ack;
                    if (status < 0) {
                        throw new SALCommandResponse.CommandFailedException(useful.result, useful.ack, useful.error);
                    }
                }
            }
            return status;

        } finally {
            // Samples read from the reader are on loan and must go back even when a failed
            // command throws, so the loan is returned in finally.
            returnMethod.invoke(dreader, data, infoSeq);
        }
    }

    /**
     * One instance is reused across polls. Its fields change only when a sample matches the
     * command id.
     */
    private static class UsefulResponse {
        private int ack;
        private int error;
        private String result;
    }

}
