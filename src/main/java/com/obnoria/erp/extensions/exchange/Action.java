package com.obnoria.erp.extensions.exchange;

/**
 * An action run after a GET is installed, e.g. "createThumbnail"; the parameters are passed to
 * it as one string.
 */
public class Action {
    private final String name;
    private final String parameters;

    public Action(String name, String parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public String getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return name + "(" + parameters + ")";
    }
}
