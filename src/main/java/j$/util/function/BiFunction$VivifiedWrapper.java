/*
 * Adapts a platform java.util.function.BiFunction to the j$ BiFunction interface; convert picks
 * the adapter, and the other methods forward to the held delegate.
 */
package j$.util.function;

import java.util.function.BinaryOperator;

/**
 * Wraps a {@code java.util.function.BiFunction} as a {@code BiFunction};
 * the parameter and return types of {@code apply} are {@code Object}.
 */
public final class BiFunction$VivifiedWrapper implements BiFunction {
    public final java.util.function.BiFunction a;

    private BiFunction$VivifiedWrapper(final java.util.function.BiFunction delegate) {
        this.a = delegate;
    }

    /**
     * Null maps to null, an existing wrapper is unwrapped instead of nested, and BinaryOperator
     * instances go to c_2.a; only other functions get a new wrapper.
     */
    public static BiFunction convert(java.util.function.BiFunction function) {
        if (function == null) {
            return null;
        } else if (function instanceof BiFunction$Wrapper) { // j$.BiFunction -> j$.BiFunction
            return ((BiFunction$Wrapper) function).a;
        } else if (function instanceof BinaryOperator) {
            return c_2.a((BinaryOperator) function);
        } else {
            return new BiFunction$VivifiedWrapper(function);
        }
    }

    @Override
    public BiFunction andThen(Function after) {
        // The j$ after function is converted to the platform type, composed, then the result is
        // converted back.
        return convert(a.andThen(Function$Wrapper.convert(after)));
    }

    @Override
    public Object apply(Object o, Object o2) {
        return a.apply(o, o2);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BiFunction$VivifiedWrapper) {
            // Unwrapping lets two wrappers around equal delegates compare equal.
            o = ((BiFunction$VivifiedWrapper) o).a;
        }
        return a.equals(o);
    }

    @Override
    public int hashCode() {
        return a.hashCode();
    }
}
