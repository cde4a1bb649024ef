/*
 * Static entry points that delegate to helper classes: collector validation, collection that first
 * checks the collector, wrapping a suspend block as a Flow, transforming a flow and draining one.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public abstract class FlowKt {

    public static final void checkCollector(FlowCollector flowCollector){
        CollectorValidator.validate(flowCollector);
    }

    public static final Object collectWith(FlowCollector flowCollector, Flow flow, Continuation continuation) {
        // collectSafely validates the collector first, then returns the suspended marker or
        // Unit.INSTANCE.
        return CollectSafelyKt.collectSafely(flowCollector, flow, continuation);
    }

    public static final Flow wrapSuspend(Function2 suspendBlock) {
        return SuspendFlowKt.wrapSuspend(suspendBlock);
    }

    public static final Flow transformFlow(Flow flow, Function2 suspendBlock) {
       return FlowTransforms.transformFlow(flow, suspendBlock);
    }

    public static final Object drain(Flow flow, Continuation continuation) {
        return FlowDrain.drain(flow, continuation);
    }
}
