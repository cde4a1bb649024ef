package app.flow;

import w7.Symbol;

public abstract class StateFactory {

    /**
     * Marker objects that StateWaiters compares by identity. Their names only aid debugging.
     */
    private static final Symbol none = new Symbol("NONE");
    private static final Symbol pending = new Symbol("PENDING");

    public static final MutableValue stateOf(Object initialState) {

      // A null initial state is replaced by v7.h_2.a, so the stored state is never a raw null.
      Object newInitialState = initialState == null ? v7.h_2.a : initialState;

      return new MutableStateFlowImpl(newInitialState);
    }

    public static final Symbol getNone() {
        return none;
    }

    public static final Symbol getPending() {
        return pending;
    }
}
