// Stand-in for Play services' PendingResults: a PendingResult that is already done.
package com.google.android.gms.common.api;

public final class PendingResults {

    private PendingResults() {
    }

    public static <R> PendingResult<R> immediatePendingResult(final R result) {
        return new PendingResult<R>() {
            @Override
            public void setResultCallback(ResultCallback<? super R> callback) {
                callback.onResult(result);
            }
        };
    }
}
