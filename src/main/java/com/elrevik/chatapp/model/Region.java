/*
 * Values are set only in the constructor; toString returns the name, so adapters that render items
 * with toString, such as ArrayAdapter, show the display name.
 */
package com.elrevik.chatapp.model;

/**
 * A country or a language: id, display name and code.
 */
public class Region {
    private String id;
    private String name;
    private String code;

    public Region(String id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
