/*
 * The consumer side of a Flow, which is handed each value through emit.
 */
package app.flow;

import kotlin.coroutines.Continuation;

/**
 * Receives the values of a Flow. emit may suspend like Flow.collect.
 */
public interface FlowCollector {
    Object emit(Object value, Continuation continuation);
}
