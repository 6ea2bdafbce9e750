/*
 * Samples a scalar field stored per mesh vertex at arbitrary points. A lookup first locates the
 * containing triangle through the mesh, then reads the three corner values by vertex id and blends
 * them with that triangle's precomputed interpolator, which calcTriInfo builds. Vertex values come
 * from either a float or a double array, wrapped behind one int-to-double function so the lookup
 * code is the same for both.
 */
package inferno.geom;

import inferno.data2.TriPoint;

import java.io.Serializable;
import java.util.function.IntToDoubleFunction;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.TriInterpolator3d;

public class ValueFld implements Serializable,IValueField<Double>{
    static final long serialVersionUID=1L;
    public final int id;
    public final IntToDoubleFunction vertVals;
    public final ConnectedMesh mesh;
    public final TriInterpolator3d[] triInfo;
    public final double[] dataBounds;

    /**
     * Only the first two entries of bounds are used; they are widened into a new two-element
     * double array.
     */
    public ValueFld(int id,ConnectedMesh mesh,TriInterpolator3d[] triInfo,float[] vals,float[] bounds){
        this(id,mesh,triInfo,new FloatVals(vals),new double[]{bounds[0],bounds[1]});
    }
    public ValueFld(int id,ConnectedMesh mesh,TriInterpolator3d[] triInfo,double[] vals,double[] dataBounds){
        this(id,mesh,triInfo,new DoubleVals(vals),dataBounds);
    }
    public ValueFld(int id,ConnectedMesh mesh,TriInterpolator3d[] triInfo,IntToDoubleFunction vals,double[] dataBounds){
        this.id=id;
        this.mesh=mesh;
        this.triInfo=triInfo;
        this.vertVals=vals;
        this.dataBounds=dataBounds;
    }
    @Override
    public boolean equals(Object o){
        if(o==this){
            return true;
        }else if(!(o instanceof ValueFld)){
            return false;
        }
        // Two fields are equal whenever their ids match, regardless of mesh or values, so ids must
        // be unique among fields that share a set or map.
        return id==((ValueFld)o).id;
    }
    @Override
    public int hashCode(){
        return Integer.hashCode(id);
    }
    @Override
    public Double getValue(TriPoint tp){
        ConnectedMesh.Tri t=mesh.find(tp.p);
        // Points outside every triangle give NaN rather than an exception.
        if(t==null){
            return Double.NaN;
        }
        return getValue(t,tp.p);
    }
    /**
     * @param t The triangle that p exists in.
     * @param p A point that lies directly in t
     */
    public double getValue(final ConnectedMesh.Tri t,Point3d p){
        final double a,b,c;
        a=vertVals.applyAsDouble(t.verts[0].id);
        b=vertVals.applyAsDouble(t.verts[1].id);
        c=vertVals.applyAsDouble(t.verts[2].id);
        // The interpolator is chosen by t.id, while calcTriInfo fills the array in the order of
        // mesh.tris, so each triangle's id must equal its position in that array.
        return triInfo[t.id].interpolate(p,a,b,c);
    }
    
    public static TriInterpolator3d[] calcTriInfo(ConnectedMesh m){
        TriInterpolator3d[] triInfo=new TriInterpolator3d[m.tris.length];
        for(int i=0;i<m.tris.length;i++){
            ConnectedMesh.Tri t=m.tris[i];
            triInfo[i]=new TriInterpolator3d(t.verts[0].p,t.verts[1].p,t.verts[2].p);
        }
        return triInfo;
    }
    
    private static class FloatVals implements Serializable,IntToDoubleFunction{
        public final float[] vals;
        public FloatVals(float[]vals){
            this.vals=vals;
        }
        @Override
        public double applyAsDouble(int i){
            return vals[i];
        }
    }
    private static class DoubleVals implements Serializable,IntToDoubleFunction{
        public final double[] vals;
        public DoubleVals(double[]vals){
            this.vals=vals;
        }
        @Override
        public double applyAsDouble(int i){
            return vals[i];
        }
    }
    
}
