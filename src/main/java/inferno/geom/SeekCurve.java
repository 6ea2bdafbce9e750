package inferno.geom;

import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.function.Predicate;

import thunderheadeng.geometry.IParametric3D;

public class SeekCurve implements Serializable{
    public final IParametric3D curve;
    public final WallSlider wallSlider;
    /**
     * Filters which PathChanges a particle slipping along this seek path
     * will be able to pass through.
     */
    public final Predicate<PathChange> transientPathFilter;
    /**
     * Whether this path is 'seeking' or 'hitchhiking'.
     */
    public final boolean seeking;
    /**
     * The constructor stores its arguments as given, with no null checks or copies, and every
     * field is final.
     */
    public SeekCurve(IParametric3D curve,WallSlider wallSlider,Predicate<PathChange> transientPathFilter,boolean seeking){
        this.wallSlider=wallSlider;
        this.curve=curve;
        this.transientPathFilter=transientPathFilter;
        this.seeking=seeking;
    }
}
