/*
 * U.atof and U.atoi return 0 for null or text that is not a number, and atoi turns "3.9" into 3.
 */
package com.valratro.mediaGesture;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UTest {
    @Test
    public void atofAndAtoiGiveZeroForNullOrBadTextAndAtoiTruncates() {
        assertEquals(0, U.atof(null), 0);
        assertEquals(0, U.atof("twenty"), 0);
        assertEquals(2.5, U.atof("2.5"), 0);
        assertEquals(0, U.atoi(null));
        assertEquals(3, U.atoi("3.9"));
    }
}
