package com.lanberen.siga.util;

/**
 * Text checks.
 */
public class StringUtil {

    /**
     * True for a valid Brazilian CPF: eleven digits, written plainly or as "000.000.000-00", not
     * all the same digit, whose last two digits are the check digits of the first nine.
     */
    public static boolean CPFIsValid(String cpf) {
        if (cpf == null) {
            return false;
        }
        String digits = cpf.trim().replace(".", "").replace("-", "");
        if (!digits.matches("\\d{11}") || digits.matches("(\\d)\\1{10}")) {
            return false;
        }
        return checkDigit(digits, 9) == digits.charAt(9) - '0'
                && checkDigit(digits, 10) == digits.charAt(10) - '0';
    }

    /**
     * Check digit over the first length digits, weighted length + 1 down to 2.
     */
    private static int checkDigit(String digits, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (digits.charAt(i) - '0') * (length + 1 - i);
        }
        int rest = (sum * 10) % 11;
        return rest == 10 ? 0 : rest;
    }
}
