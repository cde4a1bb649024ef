/*
 * Builds a mapped Flow whose collect collects the upstream flow with a collector that makes and
 * runs one Step continuation per value. Step calls the block and then emits the block's result
 * downstream. If either call suspends, Step returns COROUTINE_SUSPENDED, the upstream flow sees
 * its own emit suspend, and so the next value waits until this one has been emitted.
 */
package app.flow;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;

abstract class FlowTransforms {

    /**
     * Each upstream value goes through the block, and the block's result is emitted downstream
     * before the next upstream value is taken.
     */
    public static final Flow transformFlow(Flow flow, Function2 block) {
        return (collector, continuation) -> flow.collect(
                (value, c) -> new Step(collector, block, value, c).invokeSuspend(Unit.INSTANCE),
                continuation);
    }

    /**
     * One value's way: label 0 runs the block, label 1 emits its result, label 2 is done. A
     * suspended call resumes this continuation, which goes on at its label.
     */
    private static final class Step extends ContinuationImpl {
        private final FlowCollector collector;
        private final Function2 block;
        private final Object value;
        /**
         * Starts at 0 and only moves forward, so a resumed Step never runs the block twice for the
         * same value.
         */
        private int label;

        Step(FlowCollector collector, Function2 block, Object value, Continuation completion) {
            super(completion);
            this.collector = collector;
            this.block = block;
            this.value = value;
        }

        @Override
        public Object invokeSuspend(Object result) {
            ResultKt.throwOnFailure(result);
            if (label == 0) {
                label = 1;
                result = block.invoke(value, this);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED())
                    return result;
            }
            // Reached either straight from label 0 with the block's returned value, or on a later
            // resume where result is what the suspended block resumed with; a block that suspends
            // and resumes with 20 gets 20 emitted.
            if (label == 1) {
                label = 2;
                if (collector.emit(result, this) == IntrinsicsKt.getCOROUTINE_SUSPENDED())
                    return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
            return Unit.INSTANCE;
        }
    }
}
