/*
 * Holds one arithmetic step with a fixed right operand and applies it as a function to any left
 * operand. The enum supplies the operation and each instance supplies the operand.
 */
package inferno.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

public class BigDecimalOp implements UnaryOperator<BigDecimal>, Serializable
{
    static final long serialVersionUID = 1L;
    public static enum Type
    {
        ADD(BigDecimal::add),
        SUBTRACT(BigDecimal::subtract),
        MULTIPLY(BigDecimal::multiply),
        /**
         * DECIMAL128 rounds quotients that never terminate, such as 1/3, instead of throwing
         * ArithmeticException.
         */
        DIVIDE((lval, rval) -> lval.divide(rval, MathContext.DECIMAL128));

        public final BiFunction<BigDecimal,BigDecimal,BigDecimal> op;
        Type(BiFunction<BigDecimal,BigDecimal,BigDecimal> op) {this.op = op;}
    }

    public final Type type;
    public final BigDecimal rval;

    public BigDecimalOp(Type type, BigDecimal rval)
    {
        this.type=type;
        this.rval=rval;
    }

    @Override
    public boolean equals(Object o) {
        // BigDecimal.equals compares scale, so operands 2.0 and 2.00 are unequal.
        return o==this || (
                o instanceof BigDecimalOp
                &&
                ((BigDecimalOp)o).type==type
                &&
                ((BigDecimalOp)o).rval.equals(rval));
    }

    @Override
    public int hashCode() {
        // Addition binds tighter than XOR, so the constant is XORed with the sum of both hashes.
        return 0x01192834^type.hashCode()+rval.hashCode();
    }

    @Override
    public BigDecimal apply(BigDecimal lval) {
        // The argument is the left operand, so SUBTRACT with rval 3 maps 10 to 7.
        return type.op.apply(lval,rval);
    }
}
