package com.tormeto.mct.api.model;

/**
 * Supplies a ResponseHolder for a request name; implementations decide what a miss returns.
 */
public interface Catcher {
    ResponseHolder getData(String requestName);
}
