/*
 * Draws vehicle agents with OpenGL in two passes, holding a lock on the vehicle's occupant while
 * reading its state. The opaque pass draws only for a selected vehicle. It shows the planned path
 * from the current debug seek point onward, the seek curve, and the nav-mesh direction candidates.
 * The translucent pass builds a prism from the footprint, raising the base to the display height
 * and adding a top ring `height` above it. It colours the prism by priority and hands it to
 * `renderBox` (8 corners) or `renderShape` (any other count). Both of those draw black outlines
 * and a facing arrow on the top.
 */
package inferno.vis.rend;

import inferno.data2.NavigateMeshData;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.VehicleAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.PathFollow;
import inferno.vis.GLView;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

public class RendVehicleAgent implements IRenderer<VehicleAgent>{
	
	/**
	 * Marker used as a filter key: when filtered, the prism uses the vehicle's raw points instead
	 * of reorienting the shape to `displayOrient`.
	 */
	public static class DISPLAY_ORIENT {} //filter the display orient
	private boolean SEE_THROUGH_AGENTS = false;
	
	
	@Override
	public void renderOpaque(GLView view, KB kb, VehicleAgent vehicle)
			throws Exception {
		synchronized(vehicle.getOcc()){

			if( vehicle.isSelected() ){
				Point3d dbgP3D = kb.getProps().getDbgP3D( vehicle.getOcc(), "pt_seek" );
				
				//render my path
				GL11.glColor3d(0.9,0.2,0.2);
				PathFollow mover = vehicle.getPathFollow();
				if( mover != null  && mover.getPath() != null ){
					int numPointsNav = mover.getPath().getNumPoints( false );
					// With the full-path filter active only the nav points are drawn; otherwise
					// the longer `getNumPoints(true)` count is used.
					int numPoints = view.getFilters().isFilteringAllOf( RendOccAgent.FULL_PATH_FILTER.class) ? numPointsNav : mover.getPath().getNumPoints( true );

					IPathSeek[] path = new IPathSeek[ numPoints ];
					for( int i=0; i<path.length; i++ ) path[i] = mover.getPath().pointAt( i );
					
					// Drawing starts at the path point whose seek point equals the debug seek
					// point. With no debug point it starts at 0; if a debug point exists but
					// matches nothing, the index stays -1 and no path is drawn.
					int startIndex = -1;
					for( int i = 0; i < path.length; i++ ){
						TriPoint seekPt = path[i].getSeekPt();
						if( seekPt != null && dbgP3D != null && seekPt.p.equals(dbgP3D) ){ 
							startIndex = i;
							break;
						}
					}
					if( dbgP3D == null ) startIndex = 0;
					
					if( startIndex != -1 ){
						GL11.glColor3d(0.9,0.2,0.2);
						RendOccAgent.point( path[startIndex].getSeekPt().p );
						for( int i = startIndex; i < path.length-1; i++ ){
							lineTo( path[i].getSeekPt().p, path[i+1].getSeekPt().p );
							// Points past the nav portion turn magenta. With numPointsNav 3, the
							// colour switches after segment 2→3, so point 3 and everything after
							// it is magenta.
							if( (i+1) == numPointsNav ) GL11.glColor3d(0.9,0.2,0.9);
							RendOccAgent.point( path[i+1].getSeekPt().p );
						}
					}
				}
				
				//render my current seek pt
				if( dbgP3D != null ){
					GL11.glColor3d(0.2,0.8,0.2);
					// Saves the line width so the 3.0 width set here is restored by the matching
					// pop.
					GL11.glPushAttrib( GL11.GL_LINE_BIT );
					GL11.glLineWidth( 3.0f );
					IParametric3D seekCurve = vehicle.getSeekCurve();
					if( seekCurve instanceof LineSeg3D ){
						LineSeg3D lineSeg = (LineSeg3D)seekCurve;
						lineTo( lineSeg.p1, lineSeg.p2 );
					}else{
						// Non-segment curves are approximated by 15 chords over t = 0..1, each
						// drawn as a start point plus a vector.
						int samples = 15;
						for( int i = 0; i < samples; i++ ){
							Point3d from = seekCurve.get(((double)i)/samples);
							Point3d to = seekCurve.get(((double)(i+1))/samples);
							RendOccAgent.lineSeg( from, Util3D.vector(from, to) );
						}
					}
					
					GL11.glPushMatrix();
					Point3d renderPt = dbgP3D;
					GL11.glTranslated(renderPt.x, renderPt.y, renderPt.z+0.05);
					GL11.glPopMatrix();
					GL11.glPopAttrib();
				}
				
				//render my direction calc
				Serializable dbgObj = kb.getProps().getDbgObj( vehicle.getOcc(), "NAVMESH_DIR" );
				if( dbgObj != null ){
					//render best dir (out of those computed by nav mesh)
					GL11.glLineWidth( 3.0f );
					NavigateMeshData dirCalc = (NavigateMeshData)dbgObj;
					int bestDirIndex = dirCalc.getBestDirIndex();
					// Checks that the list is not empty before indexing it with `bestDirIndex`.
					if( !dirCalc.getData().isEmpty() && dirCalc.getData().get( bestDirIndex ).dir != null ){
						RendOccAgent.lineSeg( vehicle.getOcc().getDisplayLoc(), dirCalc.getData().get( bestDirIndex ).dir );
					}
					
					//render dirs considered
					GL11.glLineWidth( 1.0f );
					GL11.glColor3d( 0,0,1);
					for( NavigateMeshData.DirData dd : dirCalc.getData() ){
						if( dd.dir != null ){
							RendOccAgent.lineSeg( vehicle.getOcc().getDisplayLoc(), dd.dir );
						}
					}
				}
			}
		}
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, VehicleAgent item)
			throws Exception {
		
		//draw motion box as translucent box
		if( !kb.getProps().isNull() && !view.getFilters().isFilteringAllOf( RendOccAgent.OCC_FILTER.class) ){
			synchronized( item.getOcc() ){

				double zShift = 0;
				
				double zMin = item.getOcc().getDisplayLoc().z;
				double height = item.getOcc().height;
				Point3d[] raw = view.getFilters().isFilteringAllOf( RendVehicleAgent.DISPLAY_ORIENT.class ) ? item.getPoints() : ((PolygonShape)item.getShape().orientTo( item.getOcc().displayOrient ).moveTo( item.getPos() )).getPoints();
				Point3d[] both = new Point3d[raw.length*2];
				for( int i=0; i<raw.length; i++ ){
					both[i] = new Point3d( raw[i] );
					// The shift comes from the first point and is applied to every point, so the
					// base keeps its shape while its first corner lands at the display z. For
					// example, zMin 2.0 and raw[0].z 0.5 give a shift of 1.5.
					if( i==0 ) zShift = zMin - both[i].z;
					both[i].z += zShift;
				}
				// The second half repeats the base ring `height` higher, in the same order.
				// `renderShape` relies on index i and i+n being vertically paired.
				for( int i=0; i<raw.length; i++ ){
					both[i+raw.length] = new Point3d( both[i].x, both[i].y, both[i].z+height );
				}
				raw = both;
				
				Color color = RendOccAgent.toColor(item.getOcc().visColor);
				// Colour comes from priority unless the priority-colour filter is active, in which
				// case `visColor` is kept.
				if( !view.getFilters().isFilteringAllOf( RendOccAgent.COLOR_PRIORITY_FILTER.class ) ){
					//color by priority
					double priority = item.getPriority( kb );
					// Bands are 0.5 wide: 1.2 gives yellow. Negative values, values of 2.5 or
					// more, and NaN all fall through to black.
					if( priority >= 0.0 && priority < 0.5 )
						color = Color.BLUE;
					else if( priority >= 0.5 && priority < 1.0 )
						color = Color.GREEN;
					else if( priority >= 1.0 && priority < 1.5 )
						color = Color.YELLOW;
					else if( priority >= 1.5 && priority < 2.0 )
						color = Color.ORANGE;
					else if( priority >= 2.0 && priority < 2.5 )
						color = Color.RED;					
					else
						color = Color.BLACK;
					
				}
				
				// Eight points means a four-corner footprint, which `Box3d` can take directly.
				if( raw.length == 8 ){
					//create cell
					Box3d cell = new Box3d( raw );
					renderBox( cell, item, color, height );
				}else{
					renderShape( raw, item, color, height );
				}
			}
		}
	}

	private void renderShape(Point3d[] raw, VehicleAgent item, Color col, double height) {
		assert raw.length % 2 == 0;
		// Each side face is the quad base i, base i+1 (wrapping), top i+1, top i. With 4 base
		// points, face 3 is raw[3], raw[0], raw[4], raw[7].
		Point3d[][] faces = new Point3d[raw.length/2][4];
		for(int i=0; i<raw.length/2; i++ ){
			faces[i][0] = raw[i];
			faces[i][1] = raw[(i+1) % (raw.length/2) ];
			faces[i][2] = raw[ ((i+1) % (raw.length/2)) + raw.length/2 ];
			faces[i][3] = raw[i + raw.length/2 ];
		}
		//sides
		if( !SEE_THROUGH_AGENTS && !item.isSelected() ){
			GL11.glBegin(GL11.GL_QUADS);
			int r = col.getRed();
			int g = col.getGreen();
			int b = col.getBlue();
			//hack
			if( r == 102 && g == 102 && b == 255 )
				r=0;
			GL11.glColor3d( r / 255.0, g / 255.0, b / 255.0 );
			for( Point3d[] face : faces ){
				for( int i=0; i<4; i++ ){
					Point3d p = face[i];
					GL11.glVertex3d( p.x, p.y, p.z );
				}
			}
			GL11.glEnd();
		
			//base
			GL11.glBegin(GL11.GL_POLYGON);
			for(int i=0; i<raw.length/2; i++ ){
				Point3d p = raw[i];
				GL11.glVertex3d( p.x, p.y, p.z );
			}
			GL11.glEnd();
			
			//top
			GL11.glBegin(GL11.GL_POLYGON);
			for(int i=raw.length/2; i<raw.length; i++ ){
				Point3d p = raw[i];
				GL11.glVertex3d( p.x, p.y, p.z );
			}
			GL11.glEnd();
		}

		// Black outline around every side face; together these edges also trace the base and top
		// rings.
		GL11.glColor3d(0,0,0);
		for( Point3d[] face : faces ){
			for( int i=0; i<4; i++ ){
				lineTo( face[i], face[(i+1) % 4] );
			}
		}

		//render facing direction on top of the shape
		Point3d pStart = new Point3d( item.getOcc().getDisplayLoc() );
		pStart.z += height;
		Point3d pEnd = new Point3d(pStart);
		double vehWidth = item.getBody().length/2;
		Vector3d vDirFacing = new Vector3d(item.getDirFacing());
		vDirFacing.normalize();
		vDirFacing.scale( vehWidth );
		pEnd.add(vDirFacing);
		pEnd.z = pStart.z; 
		lineTo( pStart, pEnd);
	}
	
	@Override
	public AABox getBounds(VehicleAgent agent) {
		return agent.getCurrentBoundingBox();
	}
	
	private void renderBox( Box3d cell, VehicleAgent item, Color col, double height ){


		if( !SEE_THROUGH_AGENTS && !item.isSelected() ){
			GL11.glBegin(GL11.GL_QUADS);
			int r = col.getRed();
			int g = col.getGreen();
			int b = col.getBlue();
			//hack
			if( r == 102 && g == 102 && b == 255 )
				r=0;
			GL11.glColor3d( r / 255.0, g / 255.0, b / 255.0 );
			for( Point3d[] face : cell.getFaces() ){
				for( int i=0; i<4; i++ ){
					Point3d p = face[i];
					GL11.glVertex3d( p.x, p.y, p.z );
				}
			}
			GL11.glEnd();
		}
		
		GL11.glColor3d(0,0,0);
		for( Point3d[] face : cell.getFaces() ){
			for( int i=0; i<4; i++ ){
				lineTo( face[i], face[(i+1) % 4] );
			}
		}

		//render facing direction on top of the box
		Point3d pStart = new Point3d( item.getOcc().getDisplayLoc() );
		pStart.z += height;
		Point3d pEnd = new Point3d(pStart);
		double vehWidth = item.getBody().length/2;
		Vector3d vDirFacing = new Vector3d(item.getDirFacing());
		vDirFacing.normalize();
		vDirFacing.scale( vehWidth );
		pEnd.add(vDirFacing);
		pEnd.z = pStart.z;
		lineTo( pStart, pEnd);
		

		//render occupant radius for debugging
		GL11.glPushAttrib( GL11.GL_LINE_BIT );
		GL11.glPushMatrix();
		double radius = item.getOccupantRadius();
		Point3d ctr = new Point3d(item.getOcc().getDisplayLoc());
		GL11.glTranslated(ctr.x,ctr.y,ctr.z);
		RendOccAgent.renderCircle( radius, 16 );
		GL11.glPopMatrix();
		GL11.glPopAttrib();
		
	}
	/**
	 * Offsets both ends by 0.01 in z, keeping lines just above the geometry they outline.
	 */
	private void lineTo( Point3d from, Point3d to ){
		GL11.glBegin(GL11.GL_LINES);
		GL11.glVertex3d(from.x,from.y,from.z+0.01);
		GL11.glVertex3d(to.x,to.y,to.z+0.01);
		GL11.glEnd();
	}
}
