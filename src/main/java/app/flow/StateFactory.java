package app.flow;

import kotlinx.coroutines.flow.internal.NullSurrogateKt;
import kotlinx.coroutines.internal.Symbol;

public abstract class StateFactory {

    /**
     * Marker objects that StateWaiters compares by identity. Their names only aid debugging.
     */
    private static final Symbol none = new Symbol("NONE");
    private static final Symbol pending = new Symbol("PENDING");

    public static final MutableValue stateOf(Object initialState) {

      // A null initial state is replaced by NullSurrogateKt.NULL, so the stored state is never a
      // raw null.
      Object newInitialState = initialState == null ? NullSurrogateKt.NULL : initialState;

      return new MutableStateFlowImpl(newInitialState);
    }

    public static final Symbol getNone() {
        return none;
    }

    public static final Symbol getPending() {
        return pending;
    }
}
