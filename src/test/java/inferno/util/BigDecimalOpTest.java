/*
 * Checks that BigDecimalOp applies its stored operand on the right of the value, so 10 − 4 = 6 and
 * 10 / 4 = 2.5. Division by 3 must also give a result close to a third; BigDecimal.divide without
 * a MathContext would throw ArithmeticException for that quotient.
 */
package inferno.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

/** The counter operations that a model's change-counter goals apply. */
public class BigDecimalOpTest
{
    @Test
    public void appliesEachOperationWithTheRightOperandOrder()
    {
        BigDecimal ten = new BigDecimal("10");
        BigDecimal four = new BigDecimal("4");
        assertEquals(new BigDecimal("14"), new BigDecimalOp(BigDecimalOp.Type.ADD, four).apply(ten));
        assertEquals(new BigDecimal("6"), new BigDecimalOp(BigDecimalOp.Type.SUBTRACT, four).apply(ten));
        assertEquals(new BigDecimal("40"), new BigDecimalOp(BigDecimalOp.Type.MULTIPLY, four).apply(ten));
        assertEquals(new BigDecimal("2.5"), new BigDecimalOp(BigDecimalOp.Type.DIVIDE, four).apply(ten));
    }

    @Test
    public void dividesWhereTheQuotientDoesNotEnd()
    {
        BigDecimal third = new BigDecimalOp(BigDecimalOp.Type.DIVIDE, new BigDecimal("3")).apply(BigDecimal.ONE);
        // 1e-15 allows only a few ulps of error around a third.
        assertEquals(1.0 / 3, third.doubleValue(), 1e-15);
    }
}
