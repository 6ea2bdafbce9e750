package inferno.util;

import java.io.Serializable;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Helper predicate that compares its input, which must implements Comparable, against another
 * object that implements Comparable. The comparison is done by the input object being on the left
 * and the supplied object being on the right. A standard comparison operator is supplied as our
 * Type enum.
 *
 * @param <RType> the type of object to the right of the operator
 * @param <LType> the type of object that we will be passed and must implement Comparable with RType
 */
public class ComparePredicate<RType,LType extends Comparable<RType>> implements Predicate<LType>,Serializable
{
    static final long serialVersionUID = 1L;
    // NB. order is iportant is user is using this as comparison; the order of these enums provides the order
    public static enum Type
    {
        LESS(i -> i<0),
        LEQUAL(i -> i<=0),
        GREATER(i -> i>0),
        GEQUAL(i -> i>=0),
        EQUAL(i -> i==0);

        public final IntPredicate test;
        Type(IntPredicate test) {this.test=test;}
    }

    public final Type type;
    public final RType rval;

    public ComparePredicate(Type type, RType rval)
    {
        this.type=type;
        this.rval=rval;
    }

    @Override
    public boolean test(LType lval)
    {
        // The input is on the left: with LESS and rval 5, input 3 passes because 3.compareTo(5) is
        // negative. A null input throws NullPointerException.
        return type.test.test(lval.compareTo(rval));
    }

    @Override
    public boolean equals(Object o) {
        // The raw instanceof ignores the generic arguments. rval is matched with equals, which can
        // disagree with compareTo, as BigDecimal 2.0 and 2.00 do.
        return o==this || (
                o instanceof ComparePredicate
                &&
                ((ComparePredicate)o).type==type
                &&
                ((ComparePredicate)o).rval.equals(rval));
    }

    @Override
    public int hashCode() {
        // + binds tighter than ^, so the constant is XORed with the sum of both hashes.
        return 0xaff983^type.hashCode()+rval.hashCode();
    }
}
