/*
 * A Flow that is also a FlowCollector with a readable, writable value.
 */
package app.flow;

public interface MutableValue extends Flow, FlowCollector{
    Object getValue();
    void setValue(Object value);


}
