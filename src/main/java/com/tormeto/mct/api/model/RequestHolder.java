package com.tormeto.mct.api.model;

/**
 * One request definition of the raw API table: its route, method, content type and the names of
 * its path placeholder, queries, form fields and headers.
 */
public class RequestHolder {
    public int id;
    public String name;
    public String method;
    public String route;
    public String path;
    public String type;
    public String[] queries;
    public String[] fields;
    public String[] headers;

    public boolean isPost() {
        return "post".equalsIgnoreCase(method);
    }

    public boolean isPut() {
        return "put".equalsIgnoreCase(method);
    }
}
