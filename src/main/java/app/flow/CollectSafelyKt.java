package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

abstract class CollectSafelyKt {

    public static final Object collectSafely(FlowCollector flowCollector, Flow flow, Continuation continuation) {
        FlowKt.checkCollector(flowCollector);
        Object collect = flow.collect(flowCollector, continuation);
        // The IntrinsicsKt.getCOROUTINE_SUSPENDED() value is passed back unchanged. Any other
        // result of collect is reduced to Unit.INSTANCE.
        if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED())
            return collect;

        return Unit.INSTANCE;
    }
}
