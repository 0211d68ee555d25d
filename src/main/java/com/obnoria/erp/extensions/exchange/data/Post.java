package com.obnoria.erp.extensions.exchange.data;

/**
 * One POST of an exchange: a document or a file sent to the server.
 */
public abstract class Post {
    /**
     * Names the data on the server: the document name or the file path.
     */
    private final String name;
    /**
     * Text shown to the user while the post is prepared and sent; may be null.
     */
    private final String view;

    public Post(String name, String view) {
        this.name = name;
        this.view = view;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the name when no view is set, so the progress and log always show a text.
     */
    public String getView() {
        return view != null ? view : name;
    }
}
