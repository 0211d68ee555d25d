/*
 * Splits an SQL string into keyword and expression pairs, so callers can look up clause text such
 * as the FROM or WHERE part. parseSQL must run before findExpression or findParts, which read the
 * list it builds. Each parse replaces the previous list.
 */
package com.obnoria.erp.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLParser {

    private List<SQLPart> parts;

    public static class SQLPart {
        private final String keyword;
        private final String expression;

        public SQLPart(String keyword, String expression) {
            this.keyword = keyword;
            this.expression = expression;
        }

        public String getKeyword() {
            return keyword;
        }

        public String getExpression() {
            return expression;
        }

        @Override
        public String toString() {
            return "Keyword: " + keyword + ", Expression: " + expression;
        }
    }

    public void parseSQL(String sqlQuery) {
        parts = new ArrayList<>();
        // LEFT JOIN and INNER JOIN come before JOIN in the alternation, so the longer keyword is
        // taken at each match position.
        Pattern pattern = Pattern.compile("\\b(SELECT|FROM|WHERE|GROUP BY|ORDER BY|HAVING|LEFT JOIN|INNER JOIN|JOIN|LIMIT|OFFSET|UNION|EXCEPT|INTERSECT)\\b", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(sqlQuery);

        int lastIndex = 0;
        String lastKeyword = null;

        // Each keyword match closes the text that began after the previous keyword. Text before
        // the first keyword is dropped, and a keyword followed directly by another produces no
        // part. Stored keywords are upper-cased, although matching ignores case.
        while (matcher.find()) {
            if (lastKeyword != null && lastIndex != matcher.start()) {
                String expression = sqlQuery.substring(lastIndex, matcher.start()).trim();
                parts.add(new SQLPart(lastKeyword, expression));
            }
            lastKeyword = matcher.group().toUpperCase();
            lastIndex = matcher.end();
        }

        // Add the last part if there's any expression left
        if (lastKeyword != null && lastIndex != sqlQuery.length()) {
            String expression = sqlQuery.substring(lastIndex).trim();
            parts.add(new SQLPart(lastKeyword, expression));
        }
    }

    public String findExpression(String keyword) {
        for (SQLPart part : parts) {
            // The test uses contains, so JOIN also finds LEFT JOIN and INNER JOIN parts. The first
            // part in query order wins, and the keyword passed in must be upper-case.
            if (part.keyword.contains(keyword)) {
                return part.expression;
            }
        }
        return null;
    }

    public List<SQLPart> findParts(String keyword) {
        List<SQLPart> result = new ArrayList<>();
        for (SQLPart part : parts) {
            if (part.keyword.contains(keyword)) {
                result.add(part);
            }
        }
        return result;
    }
}
