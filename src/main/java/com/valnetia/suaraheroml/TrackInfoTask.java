/*
 * Matches AsyncTask.cancel, so an AsyncTask subclass implements it without extra code.
 */
package com.valnetia.suaraheroml;

/**
 * A running track-info lookup, held so that it can be cancelled.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
