package org.galvirio.sal.example;

import org.galvirio.sal.SALEvent;

/**
 * A STATE event: its summaryState is sent from the substate field.
 */
public class DemoSummaryStateEvent extends SALEvent {

    private final DemoState substate;

    public DemoSummaryStateEvent(DemoState substate) {
        this.substate = substate;
    }

    public DemoState getSubstate() {
        return substate;
    }
}
