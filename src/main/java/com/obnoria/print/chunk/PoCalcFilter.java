/*
 * Chunk filter registered as "po_calc" that evaluates an arithmetic expression with exp4j, taking
 * the expression from the first filter argument. Every entry in the template's tag table can be
 * used as a variable, and entries in nested maps get dotted names such as "order.total".
 * getVariables collects the names, getValue turns each one into a double, and the result is
 * printed with Double.toString, so 1+2 gives "3.0".
 */
package com.obnoria.print.chunk;

import com.x5.template.Chunk;
import com.x5.template.filters.BasicFilter;
import com.x5.template.filters.ChunkFilter;
import com.x5.template.filters.FilterArgs;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

public class PoCalcFilter extends BasicFilter implements ChunkFilter {
    public PoCalcFilter() {
    }

    /**
     * The value being filtered is used only when no argument is given, in which case it is
     * returned unchanged.
     */
    public String transformText(Chunk context, String expressionStr, FilterArgs params) {
        String[] args = params.getUnresolvedArgs();
        if (args.length < 1) {
            return expressionStr;
        } else {
            Set<String> variables = this.getVariables(context);
            try {
                // Every collected tag name is declared, whether or not the expression uses it, and
                // each one gets a value before evaluate runs. Any exception, such as an unknown
                // symbol in the expression, ends in the catch below.
                Expression expression = (new ExpressionBuilder(args[0])).variables(variables).build();
                Map<String, Object> dictionary = context.getTagsTable();
                Iterator<String> iterator = variables.iterator();

                while(iterator.hasNext()) {
                    String name = iterator.next();
                    double value = this.getValue(dictionary, name);
                    expression.setVariable(name, value);
                }

                double result = expression.evaluate();
                return Double.toString(result);
            } catch (Exception e) {
                // Errors in building or evaluating the expression print their message into the
                // output instead of failing the render.
                return e.getMessage();
            }
        }
    }

    public String getFilterName() {
        return "po_calc";
    }

    private Set<String> getVariables(Chunk subTemplate) {
        Set<String> variables = new HashSet<>();
        Map<String, Object> dictionary = subTemplate.getTagsTable();
        this.addNames(dictionary, variables, "");
        return variables;
    }

    /**
     * Recursion builds dotted names, so {"a":1,"b":{"c":2}} adds "a" and "b.c". A key that holds a
     * map is not added itself.
     */
    private void addNames(Map<String, Object> source, Set<String> names, String prefix) {
        Iterator<String> iterator = source.keySet().iterator();

        while(iterator.hasNext()) {
            String key = iterator.next();
            Object value = source.get(key);
            if (value instanceof Map) {
                Map<String, Object> subSet = (Map)value;
                this.addNames(subSet, names, prefix + key + ".");
            } else {
                names.add(prefix + key);
            }
        }

    }

    /**
     * Follows the dotted path one map at a time. A missing or non-numeric leaf counts as 0.0, so a
     * "qty" tag holding "x" evaluates as zero.
     */
    private double getValue(Map<String, Object> source, String varKey) {
        String[] keys = varKey.split("\\.");
        Object obj = source.get(keys[0]);
        if (keys.length > 1) {
            for(int i = 1; i < keys.length; ++i) {
                obj = ((Map)obj).get(keys[i]);
            }
        }

        if (obj == null) {
            return 0.0D;
        } else {
            try {
                return Double.parseDouble(obj.toString());
            } catch (NumberFormatException e) {
                return 0.0D;
            }
        }
    }
}
