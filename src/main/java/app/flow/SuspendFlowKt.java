package app.flow;

import h7.p_2;

abstract class SuspendFlowKt {

    /**
     * The block is not run here. BlockCollector.doCollect invokes it each time the returned flow
     * is collected.
     */
    public static final Flow wrapSuspend(p_2 suspendBlock) {
       return new BlockCollector(suspendBlock);
    }
}
