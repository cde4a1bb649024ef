package app.flow;

import w6.Unit;
import z6.Continuation;

abstract class CollectSafelyKt {

    public static final Object collectSafely(FlowCollector flowCollector, Flow flow, Continuation continuation) {
        FlowKt.checkCollector(flowCollector);
        Object collect = flow.collect(flowCollector, continuation);
        // The a7.b_2.c() value is passed back unchanged. Any other result of collect is reduced to
        // Unit.a.
        if (collect == a7.b_2.c())
            return collect;

        return Unit.a;
    }
}
