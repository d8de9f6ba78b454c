package com.weltaria.common.cvaction;

import com.weltaria.common.utils.StringUtils;

/**
 * Evaluates the resolved text of a cv_execwhen: terms joined by "||" and "&&" ("&&" binds
 * tighter), each a comparison "a OP b" with OP one of == != >= <= > < = (two numbers compare as
 * numbers, anything else as text, both sides trimmed), or a single value that is true unless it is
 * empty, "0" or "false".
 */
public class ConditionChecker {

    private static final String[] OPS = {"==", "!=", ">=", "<=", ">", "<", "="};

    public static boolean check(String expr) {
        if (expr == null) {
            return false;
        }
        for (String any : expr.split("\\|\\|")) {
            boolean all = true;
            for (String term : any.split("&&")) {
                if (!checkTerm(term.trim())) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean checkTerm(String term) {
        for (String op : OPS) {
            int pos = term.indexOf(op);
            if (pos < 0) {
                continue;
            }
            String left = term.substring(0, pos).trim();
            String right = term.substring(pos + op.length()).trim();
            int cmp;
            try {
                cmp = Double.compare(StringUtils.toDouble(left), StringUtils.toDouble(right));
            } catch (NumberFormatException e) {
                cmp = left.compareTo(right);
            }
            if (op.equals("!=")) {
                return cmp != 0;
            } else if (op.equals(">=")) {
                return cmp >= 0;
            } else if (op.equals("<=")) {
                return cmp <= 0;
            } else if (op.equals(">")) {
                return cmp > 0;
            } else if (op.equals("<")) {
                return cmp < 0;
            }
            return cmp == 0;
        }
        return term.length() > 0 && !term.equals("0") && !term.equalsIgnoreCase("false");
    }
}
