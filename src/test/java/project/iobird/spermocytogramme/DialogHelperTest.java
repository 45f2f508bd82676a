/*
 * Checks DialogHelper.roundTo: halves round up, results must match exactly (zero delta), NaN input
 * throws NumberFormatException and a negative digit count throws IllegalArgumentException.
 */
package project.iobird.spermocytogramme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DialogHelperTest {

    @Test
    public void roundToRoundsHalfUpAndRefusesNanAndNegativeDigits() {
        assertEquals(1.13, DialogHelper.roundTo(1.125, 2), 0);
        assertEquals(1.67, DialogHelper.roundTo(5.0 / 3, 2), 0);
        assertThrows(NumberFormatException.class, () -> DialogHelper.roundTo(Double.NaN, 2));
        assertThrows(IllegalArgumentException.class, () -> DialogHelper.roundTo(1.5, -1));
    }
}
