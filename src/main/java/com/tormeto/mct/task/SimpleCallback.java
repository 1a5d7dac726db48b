package com.tormeto.mct.task;

/**
 * Receives a single result value, with no error argument and no checked exceptions.
 */
public interface SimpleCallback<E> {
    void onResponse(E e);
}
