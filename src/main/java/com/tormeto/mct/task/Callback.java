package com.tormeto.mct.task;

/**
 * Receives a result along with an error string, and may throw any exception.
 */
public interface Callback<E> {
    void onResponse(E e, String error) throws Exception;
}
