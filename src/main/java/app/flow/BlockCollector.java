package app.flow;

import h7.p_2;
import w6.Unit;
import z6.Continuation;

final class BlockCollector extends AbstractCollector {
    private final p_2 block;

    public BlockCollector(p_2 block) {
        this.block = block;
    }

    /**
     * The a7.b_2.c() result of the block is returned as is. Anything else becomes Unit.a.
     */
    @Override
    public Object doCollect(FlowCollector collector, Continuation continuation) {
        Object result = block.i(collector, continuation);
        if(result == a7.b_2.c())
            return result;

        return Unit.a;
    }
}
