/*
 * The contract every flow here implements: the caller passes a FlowCollector that receives each
 * value in turn.
 */
package app.flow;

import kotlin.coroutines.Continuation;

/**
 * A suspending source of values: collect returns IntrinsicsKt.getCOROUTINE_SUSPENDED() when it
 * suspends and resumes the continuation when collecting ends.
 */
public interface Flow {
    Object collect(FlowCollector collector, Continuation continuation);
}
