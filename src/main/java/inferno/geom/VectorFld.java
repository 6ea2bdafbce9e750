/*
 * Builds a unit direction field over a mesh: each vertex points toward its assigned sink vertex,
 * and a point inside a triangle gets the blend of its three corners' directions.
 */
package inferno.geom;

import inferno.data2.TriPoint;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.TriInterpolator3d;
import thunderheadeng.geometry.Util3D;

public class VectorFld implements Serializable,IValueField<Vector3d>{
    static final long serialVersionUID=1L;
    public final ConnectedMesh mesh;
    public final TriInterpolator3d[] triInterp;
    public final int[] vertSinks;
    
    public VectorFld(ConnectedMesh mesh,TriInterpolator3d[] triInterp,int[] vertSinks){
        this.mesh=mesh;
        this.triInterp=triInterp;
        this.vertSinks=vertSinks;
    }
    @Override
    public Vector3d getValue(TriPoint tp){
        ConnectedMesh.Tri t=mesh.find(tp.p);
        if(t==null){
            return null;
        }
        return getValue(t,tp.p);
    }
    private Vector3d getMinDir(ConnectedMesh.Vertex v){
        // vertSinks maps a vertex id to the id of the vertex it points toward, so its length must
        // cover every vertex id.
        int sinkId=vertSinks[v.id];
        ConnectedMesh.Vertex sink=mesh.verts[sinkId];
        Vector3d dir=Util3D.vector(v.p,sink.p);
        Util3D.safeNormalize(dir,0);
        return dir;
    }
    public Vector3d getValue(ConnectedMesh.Tri t,Point3d p){
        final Vector3d[] a=new Vector3d[3];
        for(int i=0;i<3;i++){
            a[i]=getMinDir(t.verts[i]);
        }
        TriInterpolator3d info=triInterp[t.id];
        // Parameters are computed once and reused for the x, y and z components.
        double[] params=info.getParams(p);
        Vector3d v=new Vector3d(
                info.interpolate(params,a[0].x,a[1].x,a[2].x),
                info.interpolate(params,a[0].y,a[1].y,a[2].y),
                info.interpolate(params,a[0].z,a[1].z,a[2].z)
        );
        // Blending unit vectors generally gives a shorter vector, so it is normalized again.
        Util3D.safeNormalize(v,0);
        return v;
    }
    
}
