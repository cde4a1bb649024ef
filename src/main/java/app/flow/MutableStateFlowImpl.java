/*
 * Keeps one current value that any number of coroutines can collect. setValue stores a changed
 * value under the object's lock and then wakes every collector's slot. Each collector's Collecting
 * continuation loops: it emits the stored value whenever it differs from the last one it emitted,
 * and otherwise parks on its slot. A collector that is not running while values change sees only
 * the latest one. emit is just setValue and never suspends.
 */
package app.flow;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.internal.AbstractSharedFlow;
import kotlinx.coroutines.flow.internal.NullSurrogateKt;

/**
 * One state, never a raw null (NullSurrogateKt.NULL stands for null). Each collector holds a
 * StateWaiters slot while it collects.
 */
final class MutableStateFlowImpl extends AbstractSharedFlow<StateWaiters> implements MutableValue {
    /**
     * Volatile because collectors read it outside the lock and must still see the latest stored
     * value.
     */
    private volatile Object _state;

    MutableStateFlowImpl(Object initialState) {
        _state = initialState;
    }

    @Override
    public Object getValue() {
        Object state = _state;
        return state == NullSurrogateKt.NULL ? null : state;
    }

    /**
     * An equal value changes nothing. A different one is stored and each slot's waiter is woken.
     */
    @Override
    public void setValue(Object value) {
        // The surrogate stands in for null, so a null argument never reaches _state through this
        // method and the equals call below has a receiver.
        Object newState = value == null ? NullSurrogateKt.NULL : value;
        StateWaiters[] slots;
        synchronized (this) {
            if (_state.equals(newState))
                return;
            _state = newState;
            // Slots are read under the same lock as the store, so every collector registered at
            // this change gets woken; the wakeups run after the lock is released.
            slots = getSlots();
        }
        if (slots != null)
            for (StateWaiters slot : slots)
                if (slot != null)
                    slot.resumeWaiter();
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        setValue(value);
        return Unit.INSTANCE;
    }

    /**
     * Never ends by itself; cancellation or an error ends it, and the slot is freed then.
     */
    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        return new Collecting(collector, continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    protected StateWaiters createSlot() {
        return new StateWaiters();
    }

    @Override
    protected StateWaiters[] createSlotArray(int size) {
        return new StateWaiters[size];
    }

    /**
     * The collect loop. label 0: take a slot; 1: resumed after emit; 2: resumed after waiting.
     */
    private final class Collecting extends ContinuationImpl {
        private final FlowCollector collector;
        private StateWaiters slot;
        private Object oldState;
        private int label;

        Collecting(FlowCollector collector, Continuation completion) {
            super(completion);
            this.collector = collector;
        }

        @Override
        public Object invokeSuspend(Object result) {
            Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
            if (label == 0)
                slot = allocateSlot();
            try {
                ResultKt.throwOnFailure(result);
                while (true) {
                    // A resume after emit (label 1) skips the reread and goes straight to the
                    // slot; a resume after waiting (label 2) rereads _state first.
                    if (label != 1) {
                        Object newState = _state;
                        // oldState starts null, so the first pass always emits the current value.
                        // Example: after 0 was emitted, if the state went 1, 2, 3 before this ran,
                        // only 3 is emitted.
                        if (oldState == null || !oldState.equals(newState)) {
                            oldState = newState;
                            label = 1;
                            Object value = newState == NullSurrogateKt.NULL ? null : newState;
                            if (collector.emit(value, this) == suspended)
                                return suspended;
                        }
                    }
                    label = 2;
                    // When clearAndCheck returns true the loop rereads _state at once instead of
                    // suspending.
                    if (!slot.clearAndCheck() && slot.awaitResume(this) == suspended)
                        return suspended;
                }
            } catch (Throwable t) {
                freeSlot(slot);
                throw t;
            }
        }
    }
}
