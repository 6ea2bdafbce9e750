/*
 * Pairs a DataInquisitor with a list of registered sensors and answers value queries at a given
 * time and set of points, refreshing the source first. The constructor calls VtkLibLoader.loadReq
 * before any VTK use.
 */
package inferno.io.fdsout;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

public class KbLink implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static class SensorInfo implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final DataFinder.Quantity quantity;
        public final String label;

        public SensorInfo(DataFinder.Quantity quantity, String label)
        {
            this.quantity = quantity;
            this.label = label;
        }

        @Override
        public String toString()
        {
            return String.format("SensorInfo[quantity=%s,label=%s]",
                    quantity, label);
        }
    }

    private DataInquisitor d_inquisitor;
    private List<SensorInfo> d_sensors;

    private List<DataFinder.Quantity> d_quantities;

    public KbLink(DataInquisitor inq)
    {
        d_inquisitor = inq;
        d_sensors = new ArrayList<SensorInfo>();
        d_quantities = null;
        VtkLibLoader.loadReq();
    }

    public void addSensor(SensorInfo sInfo)
    {
        d_sensors.add(sInfo);
    }

    public List<SensorInfo> getSensors()
    {
        return Collections.unmodifiableList(d_sensors);
    }

    /**
     * The quantity list is fetched once, on first use, which triggers an update, and is then kept.
     * Quantity does not override equals, so indexOf matches only the same instances returned by
     * getQuantities, and returns -1 otherwise.
     */
    public int getQuanityIndex(DataFinder.Quantity q)
    {
        if (null == d_quantities)
            d_quantities = Arrays.asList(d_inquisitor.getQuantities());
        return d_quantities.indexOf(q);
    }

    /**
     * An empty point list returns an empty result without touching the source. The time is
     * narrowed to float before the lookup.
     */
    public double[][] query(double time, List<Point3d> points)
    {
        if( points.isEmpty() )
            return new double[0][0];

        try {
            d_inquisitor.update();
        } catch( IOException e ) {
            throw new RuntimeException(e);
        }

        return d_inquisitor.probeInterp((float)time, points);
    }

    /**
     * Returns 0 when fewer than two steps are known.
     */
    public double getEndTime()
    {
        return d_inquisitor.getTimeRange()[1];
    }

    @Override
    public String toString()
    {
        return String.format("KbLink[d_inquisitor=%s,d_sensors=%s]",
                d_inquisitor, Arrays.asList(d_sensors));
    }
}
