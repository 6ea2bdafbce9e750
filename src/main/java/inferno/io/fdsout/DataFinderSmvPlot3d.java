/*
 * Reads a text index file that lists PL3D sections and XYZ sections. A PL3D section holds a time,
 * a mesh number, a data file and quantity triples. An XYZ section holds a grid file for each mesh.
 * update must run before any data query. It replaces every state field, loads all grid coordinates
 * at once, and groups section metadata by time. getVtkDataAt later reads the binary Q file of each
 * mesh for one time, and builds one rectilinear grid piece per mesh with five named point arrays.
 * The binary files are read as Fortran unformatted records.
 */
package inferno.io.fdsout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vtk.vtkDataObject;
import vtk.vtkFloatArray;
import vtk.vtkMultiPieceDataSet;
import vtk.vtkRectilinearGrid;

public class DataFinderSmvPlot3d implements DataFinder, Serializable
{
    private static final long serialVersionUID = 1L;

    private File d_smvFile;
    /**
     * Holds the distinct times in ascending order, which are the key set of d_metaAtTimes.
     * getVtkDataAt treats its stepIndex as an index into this array.
     */
    private Float d_times[];
    /**
     * Maps each time to one entry per PL3D section with that time, in the order the sections
     * appear in the file.
     */
    private Map<Float, List<Pl3dMeta>> d_metaAtTimes;
    /**
     * Indexed by mesh number minus one, in the order the XYZ sections appear. getVtkDataAt depends
     * on this order.
     */
    private XyzData d_xyzForMesh[];
    
    /**
     * Holds one PL3D section: its time, its 1-based mesh number, its Q file name relative to the
     * index file's directory, and its quantity triples.
     */
    private static class Pl3dMeta implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final float t;
        public final int mesh;
        public final String fn;
        public final List<Quantity> params;

        public Pl3dMeta(float t, int mesh, String fn, List<Quantity> params)
        {
            this.t = t;
            this.mesh = mesh;
            this.fn = fn;
            this.params = params;
        }

        @Override
        public String toString()
        {
            return String.format("Pl3dMeta[t=%s,mesh=%s,fn=%s,params=%s]",
                    t, mesh, fn, params);
        }
    }

    /**
     * Starts with empty state and does no file I/O, so the getters return empty arrays until
     * update is called.
     */
    public DataFinderSmvPlot3d(File smvFile)
    {
        d_smvFile = smvFile;
        d_times = new Float[0];
        d_metaAtTimes = new HashMap<Float, List<Pl3dMeta>>();
        d_xyzForMesh = new XyzData[0];
    }

    public String getSourceFile()
    {
        return d_smvFile.getPath();
    }

    public long getLastModified()
    {
        return d_smvFile.lastModified();
    }

    /**
     * Returns true only after an update has found at least one XYZ section.
     */
    public boolean hasMeshData()
    {
        return (null != d_xyzForMesh) && (0 != d_xyzForMesh.length);
    }

    public void update() throws IOException
    {
        // A line-based state machine. A PL3D or XYZ line starts a section, and the lines that
        // follow belong to it as long as they begin with a space.
        final int STATE_NORMAL = 0;
        final int STATE_PL3D = 1;
        final int STATE_XYZ = 2;
        int state = STATE_NORMAL;

        final Deque<Deque<String>> plSections = new ArrayDeque<Deque<String>>();
        final Deque<Deque<String>> xyzSections = new ArrayDeque<Deque<String>>();

        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(d_smvFile.toString()), "Windows-1252"));
        for( String ln = br.readLine(); null != ln; ln = br.readLine() )
        {
            // The first unindented line ends the section. That same line is then checked in the
            // normal state, so a header right after a section starts a new section.
            if( state != STATE_NORMAL && ! ln.startsWith(" ") )
                state = STATE_NORMAL;

            switch( state )
            {
            case STATE_NORMAL:
                if( ln.startsWith("PL3D") )
                {
                    plSections.addLast(new ArrayDeque<String>());
                    plSections.getLast().add(ln.trim());
                    state = STATE_PL3D;
                }
                else if( ln.startsWith("XYZ") )
                {
                    xyzSections.addLast(new ArrayDeque<String>());
                    xyzSections.getLast().add(ln.trim());
                    state = STATE_XYZ;
                }
                break;

            case STATE_XYZ:  
                xyzSections.getLast().add(ln.trim());
                break;

            case STATE_PL3D:
                plSections.getLast().add(ln.trim());
                break;

            default:
                break;
            }
        }

        br.close();

        d_xyzForMesh = new XyzData[xyzSections.size()];
        {
            int meshIdx = 0;
            for( Deque<String> d : xyzSections )
            {
                // The first line after the XYZ header is the grid file name. A header with no
                // following line makes this index throw.
                final String fn = (String) d.toArray()[1];
                d_xyzForMesh[meshIdx++] = loadXyz(new File(d_smvFile.getParentFile(), fn));
            }
        }

        // The map is rebuilt from scratch, so times that are no longer in the file disappear.
        d_metaAtTimes = new HashMap<Float, List<Pl3dMeta>>();
        for( Deque<String> d : plSections )
        {
            final String lines[] = d.toArray(new String[d.size()]);
            // Splits the trimmed header on runs of spaces. For example "PL3D 10.00 1" becomes
            // three tokens: time 10.0 and mesh 1.
            final String headerToks[] = lines[0].split(" +");

            if( 3 != headerToks.length )
            {
                System.err.println("Invalid format of SMV:PL3D. Skipping section.");
                continue;
            }
            final float time = Float.parseFloat(headerToks[1]);
            final int meshNo = Integer.parseInt(headerToks[2]);
            final String fn = lines[1];

            final List<Quantity> quantities = new ArrayList<Quantity>();
            // Reads the remaining lines in groups of three as fdsName, friendlyName and unit. With
            // 17 lines, i takes the values 2, 5, 8, 11 and 14, which gives five quantities.
            // Leftover lines that do not fill a group are ignored.
            for( int i = 2; i <= lines.length-3; i+=3 )
                quantities.add(new Quantity(lines[i], lines[i+1], lines[i+2]));

            // Sections whose headers parse to the same float share one list.
            if( ! d_metaAtTimes.containsKey(time) )
                d_metaAtTimes.put(time, new ArrayList<Pl3dMeta>());

            d_metaAtTimes.get(time).add(new Pl3dMeta(time, meshNo, fn, quantities));
        }

        d_times = new Float[d_metaAtTimes.size()];
        d_metaAtTimes.keySet().toArray(d_times);

        // The times are sorted so that DataInquisitor can binary-search them.
        Arrays.sort(d_times);
    }

    /**
     * Reads one Fortran record: a 4-byte length, the payload, then a trailing 4-byte length. The
     * trailing length is checked only when assertions are enabled.
     */
    private static ByteBuffer readFortBlock(final FileChannel fc) throws IOException
    {
        final int length = DataFinderCommon.readBytes(fc, 4).getInt();
        final ByteBuffer rv = DataFinderCommon.readBytes(fc, length);
        final ByteBuffer end = DataFinderCommon.readBytes(fc, 4);
        assert length == end.getInt();
        return rv;
    }

    /**
     * The first record gives the grid dimensions. The second record holds every point's x, then
     * every point's y, then every point's z, then one int per point, each with i varying fastest.
     */
    public static XyzData loadXyz(File xyzFile) throws IOException
    {
        final FileInputStream fis = new FileInputStream(xyzFile);
        final FileChannel fc = fis.getChannel();

        ByteBuffer bb;

        // int[3] IBAR, JBAR, KBAR
        bb = readFortBlock(fc);
        assert 3 * 4 == bb.limit();
        final int ibar = bb.getInt();
        final int jbar = bb.getInt();
        final int kbar = bb.getInt();
        bb.clear();
        
        // float[*] x, y, z
        bb = readFortBlock(fc);

        // Each pass over j and k overwrites xs, so xs ends up holding the x values of the last
        // row. For example, with dimensions 2,2,1 and x values x00,x10,x01,x11, xs becomes
        // [x01,x11].
        final float xs[] = new float[ibar];
        {
            for( int k=0; k<kbar; k++ )
            {
                for( int j=0; j<jbar; j++ )
                {
                    for( int ix=0; ix<ibar; ix++ )
                    {
                        xs[ix] = bb.getFloat();
                    }
                }
            }
        }
        // ys[j] gets the y value of the last point in each row. Later k planes overwrite earlier
        // ones.
        final float ys[] = new float[jbar];
        {
            float y = Float.NaN;
            for( int k=0; k<kbar; k++ )
            {
                for( int j=0; j<jbar; j++ )
                {
                    for( int ix=0; ix<ibar; ix++ )
                    {
                        y = bb.getFloat();
                    }
                    ys[j] = y;
                }
            }
        }
        // zs[k] gets the z value of the last point read in plane k.
        final float zs[] = new float[kbar];
        {
            int k=0;
            float z = Float.NaN;
            for( ; k<kbar; k++ )
            {
                for( int j=0; j<jbar; j++ )
                {
                    for( int ix=0; ix<ibar; ix++ )
                    {
                        z = bb.getFloat();
                    }
                }
                zs[k] = z;
            }
        }

        // int[*,*,*]{ibar,jbar,kbar}
        final int iIJK[][][] = new int[ibar][jbar][kbar];
        {
            // This int block comes from the same record, directly after the three float blocks. It
            // is stored into iIJK[i][j][k].
            for( int k=0; k<kbar; k++ )
            {
                for( int j=0; j<jbar; j++ )
                {
                    for( int ix=0; ix<ibar; ix++ )
                    {
                        iIJK[ix][j][k] = bb.getInt();
                    }
                }
            }
        }

        fis.close();

        return new XyzData(ibar, jbar, kbar, xs, ys, zs, iIJK);
    }

    /**
     * Reads the dimension record, skips a 16-byte record, and reads one record of
     * ibar1*jbar1*kbar1*5 floats: all of quantity 0, then quantity 1, and so on. Records after
     * that are not read.
     */
    public static QData loadQ(Pl3dMeta meta, XyzData xyz, File qFile) throws IOException
    {
        final FileInputStream fis = new FileInputStream(qFile);
        final FileChannel fc = fis.getChannel();

        ByteBuffer bb;

        // int[3] ibar1, jbar1, kbar1
        bb = readFortBlock(fc);
        assert 3 * 4 == bb.limit();
        final int ibar1 = bb.getInt();
        final int jbar1 = bb.getInt();
        final int kbar1 = bb.getInt();
        bb.clear();

        // 16-byte block, not used.
        bb = readFortBlock(fc);
        assert 16 == bb.limit();

        // float[ibar1*jbar1*kbar1*5]: ijkqFirst

        bb = readFortBlock(fc);
        assert ibar1 * jbar1 * kbar1 * 5 * 4 == bb.limit();

        final float ijkqFirst[] = new float[ibar1 * jbar1 * kbar1 * 5];
        // The float view uses the byte order of its buffer, which is the native order.
        bb.asFloatBuffer().get(ijkqFirst);

        // skip rest of file.

        fis.close();

        return new QData(ibar1, jbar1, kbar1, ijkqFirst);
    }

    /**
     * Returns the quantity list of the first section at the earliest time.
     */
    public Quantity[] getQuantities()
    {
        if( 0 == d_times.length )
            return new Quantity[0];

        final List<Pl3dMeta> q = d_metaAtTimes.get(d_times[0]);

        if( q.isEmpty() )
            return new Quantity[0];

        // more or less equiv assuming that all files have identical headers.
        final Pl3dMeta m = q.get(0);
        return m.params.toArray(new Quantity[m.params.size()]);
    }

    public Float[] getTimes()
    {
        return d_times;
    }

    /**
     * An out-of-range stepIndex throws. A piece slot is reserved for every section, but meshNo
     * advances only when a Q file loads. If a load fails, the slots at the end of the array stay
     * unset.
     */
    public vtkDataObject getVtkDataAt(int stepIndex)
    {
        final List<Pl3dMeta> metas = d_metaAtTimes.get(d_times[stepIndex]);

        final vtkMultiPieceDataSet mpds = new vtkMultiPieceDataSet();
        mpds.SetNumberOfPieces(metas.size());

        int meshNo = 0;

        for( Pl3dMeta meta : metas )
        {
            XyzData xyz = null;
            QData q = null;

            try
            {
                // meta.mesh is 1-based.
                xyz = d_xyzForMesh[meta.mesh-1];
            }
            catch( ArrayIndexOutOfBoundsException e )
            {
                throw new Error("XYZ data not found. FDS parameter WRITE_XYZ=.TRUE. required.", e);
            }

            try
            {
                // An I/O failure is printed and that mesh is skipped, so no exception reaches the
                // caller.
                q = loadQ(meta, xyz, new File(d_smvFile.getParentFile(), meta.fn));
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }

            if( null == q )
                continue;

                vtkFloatArray xa = new vtkFloatArray();
                xa.SetJavaArray(xyz.xs);

                vtkFloatArray ya = new vtkFloatArray();
                ya.SetJavaArray(xyz.ys);

                vtkFloatArray za = new vtkFloatArray();
                za.SetJavaArray(xyz.zs);

                vtkRectilinearGrid target = new vtkRectilinearGrid();
                // The dimensions come from the lengths of the coordinate arrays, which are ibar,
                // jbar and kbar from the XYZ file.
                target.SetDimensions(xyz.xs.length, xyz.ys.length, xyz.zs.length);
                target.SetXCoordinates(xa);
                target.SetYCoordinates(ya);
                target.SetZCoordinates(za);

                // Exactly five arrays are added. meta.params must hold at least five quantities,
                // or get throws.
                for( int iq = 0; iq<5; iq++ )
                {
                    // copy each quantity into a named point-data array
                    final Quantity quant = meta.params.get(iq);
                    final vtkFloatArray targetQa = new vtkFloatArray();
                    // The index prefix keeps the names distinct even when two quantities share a
                    // display name and a unit.
                    targetQa.SetName(String.format("%d %s (%s)", iq, quant.friendlyName, quant.unit)); // VTK 9 probes order arrays by name
                    final int xyzVol = q.kbar1 * q.jbar1 * q.ibar1;
                    final float tmp[] = new float[xyzVol];
                    // Quantity iq occupies one contiguous block. For example, with a volume of
                    // 1000, iq=2 copies elements 2000 through 2999.
                    System.arraycopy(q.valuesIJKQ, iq * xyzVol, tmp, 0, xyzVol);
                    targetQa.SetJavaArray(tmp);
                    target.GetPointData().AddArray(targetQa);
                }

                mpds.SetPiece(meshNo++, target);
        }

        return mpds;
    }
}
