package com.tormeto.mct.api.model;

import com.tormeto.mct.task.Callback;

/**
 * The caller's side of one request: which definition it uses and the values that fill it,
 * matched by position to the definition's names.
 */
public class PushHolder {
    public int id;
    public String path;
    public String[] queries;
    public String[] fields;
    public String[] headers;
    public String body;
    public String cacheName;
    public Catcher catcher;
    public Callback callback;

    public static PushHolder get(int id) {
        PushHolder holder = new PushHolder();
        holder.id = id;
        return holder;
    }

    public PushHolder queries(String... queries) {
        this.queries = queries;
        return this;
    }

    public PushHolder cacheName(String cacheName) {
        this.cacheName = cacheName;
        return this;
    }

    public PushHolder catcher(Catcher catcher) {
        this.catcher = catcher;
        return this;
    }

    public PushHolder callBack(Callback callback) {
        this.callback = callback;
        return this;
    }
}
