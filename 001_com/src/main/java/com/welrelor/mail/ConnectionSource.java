package com.welrelor.mail;

/**
 * A work item that a WorkerPool hands to one of its Worker threads.
 * Anything else put on the pool's queue is a stop signal.
 */
public interface ConnectionSource {
}
