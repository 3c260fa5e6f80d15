// Stand-in for Play services' Task, which no registry here serves; the game brings the real one.
package com.google.android.gms.tasks;

/**
 * A task whose result is already known: listeners added are called at once with it. The tasks of
 * this stand-in never fail.
 */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        // Runs at once here; Play services calls it on the main thread.
        listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
