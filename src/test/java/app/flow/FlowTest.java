/*
 * Unit tests for the flow code under runBlocking. They cover a state collector seeing only the
 * current and the latest value, a cancelled collector giving back its slot, a transform emitting
 * in order, and a null collector being refused. Values the collectors receive are recorded in
 * seen.
 */
package app.flow;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.*;
import org.junit.Test;

public class FlowTest {
    private final List<Object> seen = new ArrayList<>();

    // Collects until it sees 3; runs at once up to its first suspension.
    private Job collect(CoroutineScope scope, MutableValue state) {
        // UNDISPATCHED runs the collector on the caller's thread until it first suspends, so by
        // the time launch returns it has emitted the starting value and holds a slot.
        return BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.UNDISPATCHED,
                (s, c) -> state.collect((v, k) -> {
                    seen.add(v);
                    if (v.equals(3))
                        throw new CancellationException();
                    return Unit.INSTANCE;
                }, c));
    }

    @Test(timeout = 5000)
    public void stateCollectorGetsCurrentThenLatestValue() throws Exception {
        MutableValue state = StateFactory.stateOf(0);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> {
            collect(scope, state);
            state.setValue(1);
            state.setValue(2);
            state.setValue(3);
            return Unit.INSTANCE;
        });
        // The collector emitted 0 and parked. The three setValue calls ran without the block
        // yielding, so on resuming the collector read only 3, and the CancellationException thrown
        // for 3 ended it.
        assertEquals(Arrays.asList(0, 3), seen);
    }

    @Test(timeout = 5000)
    public void cancelledCollectorFreesItsSlot() throws Exception {
        MutableStateFlowImpl state = (MutableStateFlowImpl) StateFactory.stateOf(0);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> {
            Job job = collect(scope, state);
            assertEquals(1, (int) state.getSubscriptionCount().getValue());
            job.cancel(null);
            return Unit.INSTANCE;
        });
        // Checked after runBlocking, so the cancelled collector has run its catch and freed the
        // slot.
        assertEquals(0, (int) state.getSubscriptionCount().getValue());
    }

    @Test
    public void transformFlowEmitsEachResultInOrder() throws Exception {
        Flow numbers = FlowKt.wrapSuspend((collector, c) -> {
            for (int i = 1; i <= 3; i++)
                ((FlowCollector) collector).emit(i, (Continuation) c);
            return Unit.INSTANCE;
        });
        Flow tens = FlowKt.transformFlow(numbers, (v, c) -> (Integer) v * 10);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                FlowKt.collectWith((v, k) -> seen.add(v), tens, cont));
        assertEquals(Arrays.asList(10, 20, 30), seen);
    }

    @Test
    public void nullCollectorIsRefusedBeforeCollecting() {
        // The flow argument throws AssertionError if it is ever collected, so the
        // NullPointerException has to come before collecting starts.
        assertThrows(NullPointerException.class,
                () -> FlowKt.collectWith(null, (c, k) -> { throw new AssertionError(); }, null));
    }
}
