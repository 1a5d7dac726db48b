/*
 * Defines a two-step job: onRunning returns a value, and onResponse receives one.
 */
package com.tormeto.mct.task;

public interface Action<E> {
    E onRunning();
    void onResponse(E e);
}
