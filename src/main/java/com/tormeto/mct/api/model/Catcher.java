package com.tormeto.mct.api.model;

/**
 * Supplies a ResponseHolder for a response's JSON; implementations decide what a miss returns.
 */
public interface Catcher {
    ResponseHolder getData(String json);
}
