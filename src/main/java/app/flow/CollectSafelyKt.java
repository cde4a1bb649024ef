package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

abstract class CollectSafelyKt {

    public static final Object collectSafely(FlowCollector flowCollector, Flow flow, Continuation continuation) {
        FlowKt.checkCollector(flowCollector);
        Object result = flow.collect(flowCollector, continuation);
        // The IntrinsicsKt.getCOROUTINE_SUSPENDED() value is passed back unchanged. Any other
        // result of collect is reduced to Unit.INSTANCE.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED())
            return result;

        return Unit.INSTANCE;
    }
}
