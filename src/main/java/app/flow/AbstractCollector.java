/*
 * Base Flow whose final collect hands the collector and continuation straight to doCollect, so
 * subclasses supply only doCollect.
 */
package app.flow;

import kotlin.coroutines.Continuation;

abstract class AbstractCollector implements Flow {

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        return doCollect(collector, continuation);
    }

    public abstract Object doCollect(FlowCollector collector, Continuation continuation);
}
