package com.mivorio.dev627090.app638747;

import android.os.AsyncTask;

/**
 * The common type of the track info requests an activity keeps, so it can cancel the running one.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
