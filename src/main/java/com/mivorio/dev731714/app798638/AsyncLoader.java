package com.mivorio.dev731714.app798638;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (stream info, tags). A screen keeps the running lookup so the
 * progress dialog's cancel and onDestroy can stop it; a cancelled lookup delivers nothing.
 */
abstract class AsyncLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
