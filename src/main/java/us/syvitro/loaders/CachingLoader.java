package us.syvitro.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its last result: a restart of the screen gets it again without a
 * new query; restartLoader (a new loader) or a content change queries again.
 */
public abstract class CachingLoader<T> extends AsyncTaskLoader<T> {

    private T result;

    protected CachingLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        result = null;
    }
}
