/*
 * Runs a small demo inside runBlocking. A state starting at "idle" gets one coroutine that prints
 * every value it collects and one that sets "done", while the block itself maps 1, 2, 3 through a
 * times-ten transform and drains the result. Both launches use DEFAULT start, so they are
 * dispatched onto runBlocking's thread only after the block has returned, and the transform lines
 * print first. runBlocking then waits for both children.
 */
package app.flow;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Run: mvn -q compile exec:java -Dexec.mainClass=app.flow.FlowExample
 */
public class FlowExample {
    public static void main(String[] args) throws Exception {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> {
            MutableValue state = StateFactory.stateOf("idle");
            // One coroutine collects the state until it sees "done"; another one sets it.
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) ->
                    state.collect((value, k) -> {
                        System.out.println("collector saw " + value);
                        // Throwing CancellationException ends only this coroutine and does not
                        // fail runBlocking; a state collect never ends by itself, so without it
                        // runBlocking would never return.
                        if ("done".equals(value))
                            throw new CancellationException("collector stops");
                        return Unit.INSTANCE;
                    }, c));
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> {
                state.setValue("done");
                return Unit.INSTANCE;
            });

            // Nothing downstream suspends, so the block may emit one value after another.
            Flow numbers = FlowKt.wrapSuspend((collector, c) -> {
                for (int i = 1; i <= 3; i++)
                    ((FlowCollector) collector).emit(i, (Continuation) c);
                return Unit.INSTANCE;
            });
            Flow tens = FlowKt.transformFlow(numbers, (value, c) -> {
                System.out.println("transform " + value + " -> " + (Integer) value * 10);
                return (Integer) value * 10;
            });
            return FlowKt.drain(tens, cont);
        });
    }
}
