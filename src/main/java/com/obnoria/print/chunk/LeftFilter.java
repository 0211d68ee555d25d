/*
 * Chunk filter registered as "left" that keeps the first N characters of the value, taking N from
 * the first filter argument.
 */
package com.obnoria.print.chunk;

import com.x5.template.Chunk;
import com.x5.template.filters.BasicFilter;
import com.x5.template.filters.ChunkFilter;
import com.x5.template.filters.FilterArgs;

public class LeftFilter extends BasicFilter implements ChunkFilter {
    public LeftFilter() {
    }

    /**
     * Null stays null, and a missing or non-integer argument returns the value whole. A count past
     * the end is capped at the length, so "abc" with 5 gives "abc".
     */
    public String transformText(Chunk context, String arg, FilterArgs params) {
        String[] args = params.getFilterArgs(context);
        if (arg == null) {
            return null;
        } else {
            if (args.length >= 1) {
                int positions;
                try {
                    positions = Integer.parseInt(args[0]);
                } catch (NumberFormatException e) {
                    return arg;
                }

                return arg.substring(0, Math.min(positions, arg.length()));
            } else {
                return arg;
            }
        }
    }

    public String getFilterName() {
        return "left";
    }
}
