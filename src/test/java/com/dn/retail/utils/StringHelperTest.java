package com.dn.retail.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests of StringHelper.
 */
public class StringHelperTest
{
    /**
     * Elements are quoted and comma separated, null ones are written as null, and an empty or null
     * array has its own form.
     */
    @Test
    public void rendersArraysForLogMessages()
    {
        assertEquals("{\"a\",null}", StringHelper.toCharSequence(new String[] { "a", null }).toString());
        assertEquals("{}", StringHelper.toCharSequence(new String[0]).toString());
        assertEquals("null", StringHelper.toCharSequence(null).toString());
    }
}
