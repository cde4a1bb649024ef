package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

final class BlockCollector extends AbstractCollector {
    private final Function2 block;

    public BlockCollector(Function2 block) {
        this.block = block;
    }

    /**
     * The IntrinsicsKt.getCOROUTINE_SUSPENDED() result of the block is returned as is. Anything
     * else becomes Unit.INSTANCE.
     */
    @Override
    public Object doCollect(FlowCollector collector, Continuation continuation) {
        Object result = block.invoke(collector, continuation);
        if(result == IntrinsicsKt.getCOROUTINE_SUSPENDED())
            return result;

        return Unit.INSTANCE;
    }
}
