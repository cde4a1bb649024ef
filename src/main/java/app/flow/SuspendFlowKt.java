/*
 * Wraps a suspend block in a BlockCollector and returns it as a Flow.
 */
package app.flow;

import kotlin.jvm.functions.Function2;

abstract class SuspendFlowKt {

    public static final Flow wrapSuspend(Function2 suspendBlock) {
       return new BlockCollector(suspendBlock);
    }
}
