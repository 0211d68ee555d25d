/*
 * Maps layout resource ids to alias layout ids; put overwrites any earlier alias for the same id,
 * and getAliasOrThrow throws IllegalArgumentException for an id never registered.
 */
package com.obnoria.erp.managers;

import androidx.annotation.LayoutRes;

import java.util.HashMap;
import java.util.Map;

public class LayoutManager {
    private final Map<Integer, Integer> layouts = new HashMap<>();

    public void put(@LayoutRes int layoutId, @LayoutRes int layoutAlias) {
        layouts.put(layoutId, layoutAlias);
    }

    public @LayoutRes
    int getAliasOrThrow(@LayoutRes int layoutId) {
        Integer layoutAlias = layouts.get(layoutId);
        if (layoutAlias == null) {
            throw new IllegalArgumentException("Unknown layout. No layout alias for: " + layoutId);
        }
        return layoutAlias;
    }
}
