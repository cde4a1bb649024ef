package app.flow;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import r7.CancellableContinuationImpl;
import w6.Result;
import w6.Unit;
import z6.Continuation;

final class StateWaiters extends v7.d_2 {
    /**
     * All _state changes go through this updater. The string must match the declared volatile
     * field, or class initialization fails.
     */
    private static final AtomicReferenceFieldUpdater stateUpdater = AtomicReferenceFieldUpdater.newUpdater(StateWaiters.class, Object.class, "_state");
    // null: slot free, NONE: idle, PENDING: update pending, otherwise the suspended waiter
    private volatile Object _state;

    public StateWaiters() {
    }

    /**
     * Claims the slot by moving it from null (free) to NONE (idle).
     */
    public boolean tryAcquire(MutableStateFlowImpl mutableStateFlowImpl) {
        if (stateUpdater.get(this) != null) {
            return false;
        }
        stateUpdater.set(this, StateFactory.getNone());
        return true;
    }

    public final Object awaitResume(Continuation continuation) {
        CancellableContinuationImpl cancellableContinuationImpl = new CancellableContinuationImpl(a7.b_2.b(continuation), 1);
        cancellableContinuationImpl.B();
        // The continuation is published only if the slot is still NONE. If an update was already
        // marked PENDING, the waiter resumes immediately, so an update before suspension is not
        // lost.
        if (!getStateUpdater().compareAndSet(this, StateFactory.getNone(), cancellableContinuationImpl)) {
            Result.Companion resultCompanion = Result.m;
            cancellableContinuationImpl.g(Result.a(Unit.a));
        }
        Object result = cancellableContinuationImpl.y();
        if (result == a7.b_2.c()) {
            b7.h_2.c(continuation);
        }
        if (result == a7.b_2.c()) {
            return result;
        }
        return Unit.a;
    }

    /**
     * Returns the slot to null (free).
     */
    public Continuation[] takeWaiters(MutableStateFlowImpl mutableStateFlowImpl) {
        stateUpdater.set(this, null);
        return v7.c_2.a;
    }

    /**
     * Free or already PENDING needs nothing. NONE becomes PENDING so the next awaitResume returns
     * at once. A stored waiter is swapped for NONE and resumed. The loop retries when a
     * compare-and-set loses a race.
     */
    public final void resumeWaiter() {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = stateUpdater;
        while (true) {
            Object obj = atomicReferenceFieldUpdater.get(this);
            if (obj == null) {
                return;
            }
            if (obj == StateFactory.getPending()) {
                return;
            }
            if (obj == StateFactory.getNone()) {
                if (stateUpdater.compareAndSet(this, obj, StateFactory.getPending())) {
                    return;
                }
            } else if (stateUpdater.compareAndSet(this, obj, StateFactory.getNone())) {
                CancellableContinuationImpl cancellableContinuationImpl = (CancellableContinuationImpl) obj;
                Result.Companion resultCompanion = Result.m;
                cancellableContinuationImpl.g(Result.a(Unit.a));
                return;
            }
        }
    }

    /**
     * Resets to NONE and reports whether an update was marked pending since the last reset.
     */
    public final boolean clearAndCheck() {
        Object andSet = stateUpdater.getAndSet(this, StateFactory.getNone());
        i7.i_2.b(andSet);
        return andSet == StateFactory.getPending();
    }

    public static AtomicReferenceFieldUpdater getStateUpdater() {
        return stateUpdater;
    }

    /**
     * a and b delegate to tryAcquire and takeWaiters with the flow cast to MutableStateFlowImpl.
     */
    @Override
    public boolean a(Object o) {
        return tryAcquire((MutableStateFlowImpl) o);
    }

    @Override
    public Continuation[] b(Object o) {
        return takeWaiters((MutableStateFlowImpl) o);
    }
}
