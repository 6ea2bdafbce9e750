package inferno.data2;

import java.io.Serializable;

/**
 * Stair geometry of a node.
 */
public class StairData implements Serializable {
    static final long serialVersionUID = 1L;

    public final double slope; // rise over run

    public StairData(double riserHeight, double treadDepth) {
        // A riser of 0.18 over a tread of 0.28 gives a slope of about 0.643.
        slope = riserHeight / treadDepth;
    }

    public double getSlope() {
        return slope;
    }
}
