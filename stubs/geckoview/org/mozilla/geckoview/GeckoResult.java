/*
 * Stand-in for GeckoView's GeckoResult (GeckoView is served by no registry here). A value or an
 * error that arrives later. Listeners run at once on the thread that completes the result, or that
 * adds them to a completed one.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface OnValueListener<T, U> {
        GeckoResult<U> onValue(T value) throws Throwable;
    }

    public interface OnExceptionListener<V> {
        GeckoResult<V> onException(Throwable exception) throws Throwable;
    }

    public interface Consumer<T> {
        void accept(T t);
    }

    private boolean mComplete;
    private T mValue;
    private Throwable mError;
    private final List<Runnable> mListeners = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U value) {
        final GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(T value) {
        finish(value, null);
    }

    public void completeExceptionally(Throwable exception) {
        finish(null, exception);
    }

    private void finish(T value, Throwable error) {
        if (mComplete) {
            throw new IllegalStateException("result is already complete");
        }
        mComplete = true;
        mValue = value;
        mError = error;
        for (Runnable listener : mListeners) {
            listener.run();
        }
        mListeners.clear();
    }

    /**
     * Runs the listener right away on the calling thread, where GeckoView posts it to the handler
     * of the thread that called then.
     */
    private void whenComplete(Runnable listener) {
        if (mComplete) {
            listener.run();
        } else {
            mListeners.add(listener);
        }
    }

    public <U> GeckoResult<U> then(OnValueListener<T, U> valueListener,
                                   OnExceptionListener<U> exceptionListener) {
        final GeckoResult<U> next = new GeckoResult<>();
        whenComplete(() -> {
            final GeckoResult<U> result;
            try {
                if (mError == null) {
                    result = valueListener == null ? null : valueListener.onValue(mValue);
                } else if (exceptionListener != null) {
                    result = exceptionListener.onException(mError);
                } else {
                    throw mError;
                }
            } catch (Throwable t) {
                next.completeExceptionally(t);
                return;
            }
            if (result == null) {
                next.complete(null);
            } else {
                result.accept(next::complete, next::completeExceptionally);
            }
        });
        return next;
    }

    public GeckoResult<Void> accept(Consumer<T> valueConsumer, Consumer<Throwable> exceptionConsumer) {
        return then(value -> {
            if (valueConsumer != null) {
                valueConsumer.accept(value);
            }
            return null;
        }, exception -> {
            if (exceptionConsumer != null) {
                exceptionConsumer.accept(exception);
            }
            return null;
        });
    }
}
