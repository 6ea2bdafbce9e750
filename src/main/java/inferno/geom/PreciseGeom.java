package inferno.geom;

import java.math.BigDecimal;
import java.math.MathContext;

import thunderheadeng.delaunay.GeomTests;

/**
 * Line intersection that works in doubles first and switches to BigDecimal when any of the
 * testDiff error-bound checks inherited from GeomTests fails.
 */
public class PreciseGeom extends GeomTests{

    /**
     * Attempts to calculate the precise-ish intersection point of two lines.
     * Falls back to BigDecimal arithmetic when the double differences are not exact enough.
     *
     * Return stuff will be placed in the out array, which must be at least length 2.
     *
     * @param out return value for finding intersection point
     * @return true if an intersection point has been found
     */
    public static boolean isectLineLine(double x1,double y1,double x2,double y2,
            double x3,double y3,double x4,double y4,
            double[]out){
        assert(out.length >= 2);
        final double dx1,dy1,dx2,dy2;
        dx1 = x2-x1;
        dy1 = y2-y1;
        dx2 = x4-x3;
        dy2 = y4-y3;

        final double sdc1,sdc2;
        sdc1=dy2*dx1;
        sdc2=dx2*dy1;
        final double denom = sdc1-sdc2;
        // The try below is the whole body of this if. BigDecimal runs only when a check fails, and
        // its result is returned as is, including false for parallel lines.
        if(!(
                testDiff(x2, x1, dx1, ccwerrboundA) &&
                testDiff(y2, y1, dy1, ccwerrboundA) &&
                testDiff(x4, x3, dx2, ccwerrboundA) &&
                testDiff(y4, y3, dy2, ccwerrboundA) &&
                testDiff(sdc1, sdc2, denom, ccwerrboundA)
                ) )
        try{
            // NaN or infinite coordinates make BigDecimal.valueOf throw NumberFormatException,
            // which the catch below absorbs.
            return isectLineLineBig(x1,y1,x2,y2,x3,y3,x4,y4,out);
        }catch(Throwable e){
            //precise arithmetic failed; only give up if the lines are parallel
            if(denom == 0){
                return false;
            }
        }

        // out receives the parameter along each line, not coordinates. For (0,0)-(2,0) and
        // (1,-1)-(1,1), denom is 4 and both values are 0.5.
        final double oodenom = 1/denom;
        final double s2a,t2a;
        final double dy13=y1-y3;
        final double dx13=x1-x3;
        s2a = (dx2*dy13-dy2*dx13)*oodenom;
        t2a = (dx1*dy13-dy1*dx13)*oodenom;
        out[0]=s2a;
        out[1]=t2a;
        return true;
    }
    /**
     * Try to calculate the intersection point using BigDecimal.
     *  - MathContext.UNLIMITED is used for the subtract and multiply calls.
     *  - input doubles are converted with BigDecimal.valueOf.
     *  - MathContext.DECIMAL128 is used for the final division of the result.
     *
     * @throws ArithmeticException
     */
    public static boolean isectLineLineBig(double x1,double y1,double x2,double y2,
            double x3,double y3,double x4,double y4,
            double[]out) throws ArithmeticException{
        final MathContext mc = MathContext.UNLIMITED;
        final BigDecimal x2Bd,y2Bd,x4Bd,y4Bd,x1Bd,y1Bd,x3Bd,y3Bd;
        // valueOf goes through Double.toString, so each coordinate becomes its shortest decimal
        // form rather than its exact binary value.
        x2Bd=BigDecimal.valueOf(x2);
        y2Bd=BigDecimal.valueOf(y2);
        x4Bd=BigDecimal.valueOf(x4);
        y4Bd=BigDecimal.valueOf(y4);
        x1Bd=BigDecimal.valueOf(x1);
        y1Bd=BigDecimal.valueOf(y1);
        x3Bd=BigDecimal.valueOf(x3);
        y3Bd=BigDecimal.valueOf(y3);
        final BigDecimal dx1,dy1,dx2,dy2;
        dx1=x2Bd.subtract(x1Bd,mc);
        dy1=y2Bd.subtract(y1Bd,mc);
        dx2=x4Bd.subtract(x3Bd,mc);
        dy2=y4Bd.subtract(y3Bd,mc);
        final BigDecimal denom;
        denom=dy2.multiply(dx1,mc).subtract(dx2.multiply(dy1,mc),mc);
        // compareTo, because equals would treat 0 and 0.0 as different.
        if(denom.compareTo(BigDecimal.ZERO)==0){
            return false;
        }

        final BigDecimal s2a,t2a;
        final BigDecimal dy13,dx13;
        dy13=y1Bd.subtract(y3Bd,mc);
        dx13=x1Bd.subtract(x3Bd,mc);
        s2a=dx2.multiply(dy13,mc).subtract(dy2.multiply(dx13,mc),mc);
        t2a=dx1.multiply(dy13,mc).subtract(dy1.multiply(dx13,mc),mc);
        final BigDecimal s,t;
        // An unlimited context would throw on a non-terminating quotient such as 1/3, so
        // DECIMAL128 rounds to 34 digits instead.
        s=s2a.divide(denom,MathContext.DECIMAL128);
        t=t2a.divide(denom,MathContext.DECIMAL128);
        out[0]=s.doubleValue();
        out[1]=t.doubleValue();
        return true;
    }

}
