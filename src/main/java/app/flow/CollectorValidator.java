/*
 * Static guard that throws NullPointerException with the message "collector" when given a null
 * collector.
 */
package app.flow;

import java.util.Objects;

abstract class CollectorValidator {

    /**
     * A null collector can't take values, so it is refused before anything is collected.
     */
    public static final void validate(FlowCollector flowCollector) {
        Objects.requireNonNull(flowCollector, "collector");
    }
}
