/*
 * Chunk filter registered as "number" that formats numeric text with grouping and only as many
 * fraction digits as the value needs, up to six. Null, blank or unparsable input is returned
 * unchanged.
 */
package com.obnoria.print.chunk;

import com.x5.template.Chunk;
import com.x5.template.filters.BasicFilter;
import com.x5.template.filters.ChunkFilter;
import com.x5.template.filters.FilterArgs;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFilter extends BasicFilter implements ChunkFilter {
    private static final int MAX_FRACTION_DIGITS = 6;

    public NumberFilter() {
    }

    public String transformText(Chunk context, String arg, FilterArgs params) {
        if (arg != null && !arg.trim().isEmpty()) {
            String tmpArg = arg.trim();

            BigDecimal number;
            try {
                number = new BigDecimal(tmpArg);
            } catch (NumberFormatException e) {
                return arg;
            }

            return this.formatNumber(number);
        } else {
            return arg;
        }
    }

    public String getFilterName() {
        return "number";
    }

    private String formatNumber(BigDecimal number) {
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
        if (formatter instanceof DecimalFormat) {
            DecimalFormat decimalFormat = (DecimalFormat)formatter;
            // The scale comes from the value without trailing zeros, so 12.500 has scale 1 and
            // prints "12.5". 1E+3 has a negative scale, which is clamped to 0 and prints "1,000".
            // Values with more than six decimals are rounded, so 0.1234567 prints "0.123457".
            int scale = Math.max(0, number.stripTrailingZeros().scale());
            decimalFormat.setGroupingUsed(true);
            decimalFormat.setMinimumFractionDigits(0);
            decimalFormat.setMaximumFractionDigits(Math.min(scale, 6));
            return decimalFormat.format(number);
        } else {
            // The fallback has no grouping and no digit limit, so 1E+3 prints "1000".
            return number.stripTrailingZeros().toPlainString();
        }
    }
}
