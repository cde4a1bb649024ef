/*
 * Holds one collector's slot of a MutableStateFlowImpl, stored as a single atomically updated
 * _state. A slot is taken by tryAcquire and freed by takeWaiters. A collector parks in
 * awaitResume, an update calls resumeWaiter, and the collector calls clearAndCheck to reset the
 * slot and learn whether an update came in. Every state change after allocation uses compareAndSet
 * or getAndSet, so an update that arrives while the collector is not yet parked is recorded as
 * PENDING rather than lost.
 */
package app.flow;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.flow.internal.AbstractSharedFlowKt;
import kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot;

final class StateWaiters extends AbstractSharedFlowSlot<Object> {
    private static final AtomicReferenceFieldUpdater stateUpdater = AtomicReferenceFieldUpdater.newUpdater(StateWaiters.class, Object.class, "_state");
    // null: slot free, NONE: idle, PENDING: update pending, otherwise the suspended waiter
    private volatile Object _state;

    public StateWaiters() {
    }

    public boolean tryAcquire(MutableStateFlowImpl mutableStateFlowImpl) {
        // A non-null state means another collector holds the slot; a free slot is marked NONE,
        // which means idle.
        if (stateUpdater.get(this) != null) {
            return false;
        }
        stateUpdater.set(this, StateFactory.getNone());
        return true;
    }

    public final Object awaitResume(Continuation continuation) {
        // The continuation is created with resume mode 1 and made cancellable before it can be
        // published.
        CancellableContinuationImpl cancellableContinuationImpl = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        cancellableContinuationImpl.initCancellability();
        // Parks only if the state is still NONE; if it is PENDING, an update already came in, so
        // the continuation is resumed at once and the call does not suspend.
        if (!getStateUpdater().compareAndSet(this, StateFactory.getNone(), cancellableContinuationImpl)) {
            cancellableContinuationImpl.resumeWith(Unit.INSTANCE);
        }
        Object result = cancellableContinuationImpl.getResult();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        // Returns the suspended marker while still waiting; otherwise the result becomes
        // Unit.INSTANCE.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    public Continuation[] takeWaiters(MutableStateFlowImpl mutableStateFlowImpl) {
        // Frees the slot; no waiters are handed back for resumption.
        stateUpdater.set(this, null);
        return AbstractSharedFlowKt.EMPTY_RESUMES;
    }

    public final void resumeWaiter() {
        // Retries whenever a compareAndSet loses a race with awaitResume or clearAndCheck.
        while (true) {
            Object state = stateUpdater.get(this);
            if (state == null) {
                return;
            }
            if (state == StateFactory.getPending()) {
                return;
            }
            if (state == StateFactory.getNone()) {
                // No collector is parked, so PENDING is recorded and the next awaitResume returns
                // without suspending.
                if (stateUpdater.compareAndSet(this, state, StateFactory.getPending())) {
                    return;
                }
            } else if (stateUpdater.compareAndSet(this, state, StateFactory.getNone())) {
                CancellableContinuationImpl cancellableContinuationImpl = (CancellableContinuationImpl) state;
                cancellableContinuationImpl.resumeWith(Unit.INSTANCE);
                return;
            }
        }
    }

    public final boolean clearAndCheck() {
        // Resets the slot to idle in one atomic step; a null previous state means the slot was
        // never acquired, and checkNotNull throws.
        Object previous = stateUpdater.getAndSet(this, StateFactory.getNone());
        Intrinsics.checkNotNull(previous);
        return previous == StateFactory.getPending();
    }

    public static AtomicReferenceFieldUpdater getStateUpdater() {
        return stateUpdater;
    }

    /**
     * allocateLocked and freeLocked delegate to tryAcquire and takeWaiters with the flow cast to
     * MutableStateFlowImpl.
     */
    @Override
    public boolean allocateLocked(Object o) {
        return tryAcquire((MutableStateFlowImpl) o);
    }

    @Override
    public Continuation[] freeLocked(Object o) {
        return takeWaiters((MutableStateFlowImpl) o);
    }
}
