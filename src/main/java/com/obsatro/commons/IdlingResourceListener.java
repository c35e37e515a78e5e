package com.obsatro.commons;

/**
 * Counts work in progress for a test's idling resource: busy while the count is above zero.
 */
public interface IdlingResourceListener {
    void increment();

    void decrement();
}
