// Stand-in for the Places API of play-services-places, which is not served at all: the common part of the result buffers
// (a status and a list instead of a DataHolder).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

abstract class DataResult<T> implements Result {
    private final Status status;
    private final List<T> items;

    DataResult(Status status, List<T> items) {
        this.status = status;
        this.items = items;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    /** The list holds no native data here, so there is nothing to free. */
    public void release() {
    }
}
