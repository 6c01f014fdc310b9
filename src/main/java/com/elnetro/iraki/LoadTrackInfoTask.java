package com.elnetro.iraki;

import android.os.AsyncTask;

/**
 * Base of the three track info lookups, so that an activity can hold and cancel whichever one is
 * running. Each subclass calls its listener in onPostExecute, which AsyncTask skips for a
 * cancelled task.
 */
abstract class LoadTrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
