/*
 * Checks StringUtil.CPFIsValid on formatted and bare input, a wrong check digit, one repeated
 * digit, and a ten-digit number.
 */
package com.lanberen.siga.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The CPF check that registration and password recovery rest on.
 */
public class StringUtilTest {

    @Test
    public void cpfNeedsItsCheckDigitsAndNotOneRepeatedDigit() {
        assertTrue(StringUtil.CPFIsValid("529.982.247-25"));
        assertTrue(StringUtil.CPFIsValid("52998224725"));
        // Only the last digit differs from the valid number above, so the check digits alone must
        // reject it.
        assertFalse(StringUtil.CPFIsValid("529.982.247-26"));
        assertFalse(StringUtil.CPFIsValid("111.111.111-11"));
        assertFalse(StringUtil.CPFIsValid("5299822472"));
    }
}
