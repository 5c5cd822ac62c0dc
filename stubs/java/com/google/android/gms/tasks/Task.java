/*
 * STAND-IN for Google Play services' Task (the real one comes with Play services on a device).
 * A result that completes once; listeners run on the main looper, also when added afterwards.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mWaiting = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    void setResult(TResult result) {
        finish(result, null);
    }

    void setException(Exception exception) {
        finish(null, exception);
    }

    private void finish(TResult result, Exception exception) {
        List<Runnable> listeners;
        synchronized (this) {
            mResult = result;
            mException = exception;
            mComplete = true;
            listeners = new ArrayList<>(mWaiting);
            mWaiting.clear();
        }
        for (Runnable listener : listeners) {
            mMainHandler.post(listener);
        }
    }

    private void whenComplete(Runnable listener) {
        synchronized (this) {
            if (!mComplete) {
                mWaiting.add(listener);
                return;
            }
        }
        mMainHandler.post(listener);
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenComplete(new Runnable() {
            public void run() {
                if (mException == null) {
                    listener.onSuccess(mResult);
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenComplete(new Runnable() {
            public void run() {
                if (mException != null) {
                    listener.onFailure(mException);
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenComplete(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
