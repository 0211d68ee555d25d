/*
 * Chunk template filter registered as "decimal" that reformats numeric text in the default locale
 * with grouping and exactly two fraction digits. Null, blank or non-numeric input passes through
 * unchanged.
 */
package com.obnoria.print.chunk;

import com.x5.template.Chunk;
import com.x5.template.filters.BasicFilter;
import com.x5.template.filters.ChunkFilter;
import com.x5.template.filters.FilterArgs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DecimalFilter extends BasicFilter implements ChunkFilter {
    private static final int SCALE = 2;

    public DecimalFilter() {
    }

    /**
     * The trimmed text is parsed as a BigDecimal, so "  1234.5 " becomes "1,234.50" in a US
     * locale. Text that does not parse, such as "abc", is returned as given, untrimmed.
     */
    public String transformText(Chunk context, String arg, FilterArgs params) {
        if (arg != null && !arg.trim().isEmpty()) {
            String tmpArg = arg.trim();

            BigDecimal number;
            try {
                number = new BigDecimal(tmpArg);
            } catch (NumberFormatException e) {
                return arg;
            }

            return this.formatDecimal(number);
        } else {
            return arg;
        }
    }

    public String getFilterName() {
        return "decimal";
    }

    /**
     * DecimalFormat rounds HALF_EVEN by default, so 2.345 gives "2.34". The fallback rounds
     * HALF_UP without grouping, giving "2.35".
     */
    private String formatDecimal(BigDecimal number) {
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
        if (formatter instanceof DecimalFormat) {
            DecimalFormat decimalFormat = (DecimalFormat)formatter;
            decimalFormat.setGroupingUsed(true);
            decimalFormat.setMinimumFractionDigits(SCALE);
            decimalFormat.setMaximumFractionDigits(SCALE);
            return decimalFormat.format(number);
        } else {
            BigDecimal normalized = number.setScale(SCALE, RoundingMode.HALF_UP);
            return normalized.toPlainString();
        }
    }
}
