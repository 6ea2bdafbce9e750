/*
 * Wraps a DataFinder and refreshes it whenever its source file's timestamp is newer than the last
 * refresh. It answers point probes at any time by probing the stored steps on either side and
 * blending the results linearly. Step datasets are cached per index through soft references, so
 * the garbage collector can reclaim them. The cache is transient and starts empty again after
 * deserialization. Results have one row per point and one column per point-data array of the probe
 * output.
 */
package inferno.io.fdsout;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import vtk.vtkCharArray;
import vtk.vtkCompositeDataProbeFilter;
import vtk.vtkDataArray;
import vtk.vtkDataObject;
import vtk.vtkDataSet;
import vtk.vtkFloatArray;
import vtk.vtkPointData;
import vtk.vtkPoints;
import vtk.vtkUnstructuredGrid;

public class DataInquisitor implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Keyed by step index. Entries whose reference has been cleared are refilled on demand.
     */
    private transient Map<Integer, SoftReference<vtkDataObject>> d_memoGetVtkDataAt;
    private DataFinder d_source;
    private long d_lastUpdate;

    public DataInquisitor(final DataFinder source)
    {
        d_memoGetVtkDataAt = new HashMap<Integer, SoftReference<vtkDataObject>>();
        d_source = source;
        // MIN_VALUE guarantees that the first update call refreshes the source, whatever timestamp
        // it reports.
        d_lastUpdate = Long.MIN_VALUE;
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Needed because transient fields come back as null after deserialization.
        d_memoGetVtkDataAt = new HashMap<Integer, SoftReference<vtkDataObject>>();
    }

    public String toString()
    {
        return String.format("DataInquisitor[d_source=%s,d_lastUpdate=%s]",
                d_source.getClass().getSimpleName(), d_lastUpdate);
    }

    public double[] getTimeRange()
    {
        final Float times[] = d_source.getTimes();
        // With fewer than two times, even a single time, the range is {0,0}.
        if( times.length < 2 )
            return new double[]{0,0};

        return new double[]{times[0],times[times.length-1]};
    }

    public DataFinder.Quantity[] getQuantities()
    {
        try
        {
            update();
        }
        catch( IOException e )
        {
            throw new RuntimeException(e);
        }

        return d_source.getQuantities();
    }

    public void update() throws IOException
    {
        if( d_lastUpdate < d_source.getLastModified() )
        {
            d_source.update();
            d_lastUpdate = d_source.getLastModified();
        }
    }

    public double[][] probeInterp(float t, List<Point3d> pos)
    {
        final Float[] times = d_source.getTimes();

        if( 0 == times.length )
            return new double[0][];

        // binarySearch needs ascending times. An exact match uses that step directly.
        final int d = Arrays.binarySearch(times, Float.valueOf(t));

        if( 0 <= d )
            return probeDirect(d, pos);

        // This is the insertion point. For example, with times {0,10,20} and t=5, d is -2 and e is
        // 1.
        final int e = -(d + 1);

        // Times outside the stored range are clamped to the first or last step, with no
        // extrapolation.
        if( 0 == e )
            return probeDirect(0, pos);
        if( times.length == e )
            return probeDirect(e - 1, pos);

        final double dT = times[e] - times[e-1];
        // Continuing the example, f = (5-0)/10 = 0.5 and g = 0.5, so each value is the midpoint of
        // the two steps.
        final double f = (t - times[e-1]) / dT;
        final double g = 1.0 - f;

        {
            final double[][] lower = probeDirect(e-1, pos);
            final double[][] upper = probeDirect(e, pos);
            // lower[0] needs at least one point. KbLink.query returns early when the list is
            // empty.
            final double[][] weighted = new double[pos.size()][lower[0].length];

            for( int i = 0; i < pos.size(); i++ )
                for( int j = 0; j < weighted[i].length; j++ )
                    weighted[i][j] = g * lower[i][j] + f * upper[i][j];

            return weighted;
        }
    }

    /**
     * On a miss or a cleared reference, the step is fetched again and replaces the old entry.
     */
    private vtkDataObject memoGetVtkDataAt(int d)
    {
        if( d_memoGetVtkDataAt.containsKey(d) )
        {
            final vtkDataObject memoed = d_memoGetVtkDataAt.get(d).get();
            if( null != memoed )
                return memoed;
        }

        final vtkDataObject fresh = d_source.getVtkDataAt(d);
        SoftReference<vtkDataObject> sr = new SoftReference<vtkDataObject>(fresh);
        d_memoGetVtkDataAt.put(d, sr);
        return fresh;
    }

    public double[][] probeDirect(final int d, List<Point3d> pos)
    {
        return probeDirectVTK(d, pos);
    }

    private static double[] convertFloatsToDoubles(float input[])
    {
        if( input == null )
            return null;

        double output[] = new double[input.length];
        for( int i = 0; i < input.length; i++ )
            output[i] = input[i];

        return output;
    }

    public double[][] probeDirectVTK(final int d, List<Point3d> pos)
    {
        final vtkDataObject unk = memoGetVtkDataAt(d);

        final vtkPoints vPos = new vtkPoints();
        {
            // Positions are narrowed to floats and packed as xyz triples.
            final float[] posi = new float [pos.size() * 3];

            {
                int i=0;
                for (Point3d p : pos) {
                    posi[i++] = (float) p.x;
                    posi[i++] = (float) p.y;
                    posi[i++] = (float) p.z;
                }
            }

            vtkFloatArray points = new vtkFloatArray();
            points.SetNumberOfComponents(3);
            points.SetJavaArray(posi);

            vPos.SetData(points);
        }
        final vtkUnstructuredGrid probes = new vtkUnstructuredGrid();
        probes.SetPoints(vPos);

        final vtkCompositeDataProbeFilter prober = new vtkCompositeDataProbeFilter();
        prober.SetSourceData(unk);
        prober.SetInputData(probes);
        // Passing partial arrays keeps arrays that exist in only some pieces of the composite
        // dataset.
        prober.SetPassPartialArrays(true);
        prober.Update();

        return dataSetToArray(prober.GetOutput());
    }

    private double[][] dataSetToArray(vtkDataSet ds)
    {
        final int numPoints = (int) ds.GetNumberOfPoints();
        final vtkPointData pd = ds.GetPointData();
        final int numArrays = pd.GetNumberOfArrays();
        // The output has one column per point-data array, in array order. The probe filter also
        // adds a char array that marks which points fell inside the source.
        final double[][] rv = new double[(int) ds.GetNumberOfPoints()][numArrays];

        for( int i = 0; i < numArrays; i++ )
        {
            vtkDataArray da = pd.GetArray(i);
            if( da instanceof vtkFloatArray )
            {
                final float[] in = ((vtkFloatArray) da).GetJavaArray();
                for( int j = 0; j < numPoints; j++ )
                    rv[j][i] = in[j];
            }
            else if( da instanceof vtkCharArray )
            {
                // Char values are copied as their numeric codes.
                final char[] in = ((vtkCharArray) da).GetJavaArray();
                for( int j = 0; j < numPoints; j++ )
                    rv[j][i] = in[j];
            }
            else
            {
                // Other array types contribute only their first component.
                for( int j = 0; j < numPoints; j++ )
                    rv[j][i] = da.GetTuple1(j);
            }
        }

        return rv;
    }
}
