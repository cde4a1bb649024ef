/*
 * Runs a flow to its end through a collector that never suspends, and returns whatever collect
 * returns.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

abstract class FlowDrain {

    /**
     * Collects the flow for its effects; each value is dropped.
     */
    public static final Object drain(Flow flow, Continuation continuation) {
        return flow.collect((value, c) -> Unit.INSTANCE, continuation);
    }
}
