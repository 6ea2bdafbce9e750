package inferno.vis.rend;

import inferno.geom.IDensityField;
import inferno.geom.VorDensityField;
import inferno.sim.KB;
import inferno.vis.DisplayFilter;
import inferno.vis.GLView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import thunderheadeng.delaunay.VoronoiInfo;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.util.theTimer;

/** renders a fastmarch vordensityfield (with triangles and/or voronoi cells and/or a grid
 * of samples from the density field,  to help visualize how its computed).
 */
public class RendVorDensityField implements IRenderer<VorDensityField> {
	/** renders the triangles */
	public static class DENSITY_TRIANGLES {}
	/** renders the voroni cells  */
	public static class DENSITY_VOR {}
	/** renders a sub-sampled grid of the density field */
	public static class DENSITY_SUBSAMPLE {}
	/** hides the density-field render */ 
	public static class DENSITY_FILTER {}
	/** filters the voronoi outlines */
	public static class VOR_OUTLINE_FILTER {}
	/** filters the outline of the density triangles */
	public static class TRI_OUTLINE_FILTER {}
	
	/** shader used to render the density field */
	private static final ColorMaps.IColorMap SHADER = ColorMaps.RAINBOW2;
	
	/** dumb cache fields */
	private IDensityField d_prevField = null;
	private AABox d_bounds = null;
	
	/** current mode of interpolation being used */
	private VorDensityField.Interpolation d_interp = VorDensityField.DEF_INTERP;
	
	/** enabled fast searches ? */
	private boolean d_fastSearch = true;
	
	/** id of this particular shader textute */
	private int d_textureId = -1;
	
	/** spacing of the density samples when running in 'subsample' mode */
	private static final double SAMPLE_RES = 0.15;
	
	private final theTimer d_timer = new theTimer();

	
	/** density calc time (not drawing time)  for profiling the potential field performance */
	private double d_densityTime = 0.0;

	
	public void setInterp(VorDensityField.Interpolation interp) {
		this.d_interp = interp;
	}
	
	public void setFastSearch(boolean fastSearch) {
		this.d_fastSearch = fastSearch;
	}
	
	@Override
	public AABox getBounds(VorDensityField geom) {
		// The cache is keyed on object identity, so passing a different field recomputes the
		// bounds, while changes made inside the same field object are not picked up.
		if (d_bounds == null || geom != d_prevField) {
			d_bounds = calcBounds(geom);
		}
		d_prevField = geom;
		return d_bounds;
	}
	
	private static AABox calcBounds(VorDensityField geom) {
		AABox ret = new AABox();
		for (VorDensityField.Vertex v : geom.getVerts()) {
			// All vertices are placed at z = 0, so the box is flat in z.
			ret.add(new Point3d(v.p.x, v.p.y, 0));  //TODO: select proper z here ?  (will require search-for best triangle, etc)
		}
		return ret;
	}
	
	private static boolean isValid(int[] tri, Point2d[] points, AABox bounds) {
		for (int i=0;i<tri.length;i++) {
			Point2d p = points[tri[i]];
			if (!bounds.contains(new Point3d(p.x, p.y, 0))) {
				return false;
			}
		}
		return true;
	}

	
	
	/** updates the shader for rendering the density field if needed */
	@SuppressWarnings("restriction")
	private void updateTexture() {
		// The texture is built once and reused on later calls; -1 means it has not been created
		// yet.
		if (d_textureId != -1) {
			return;
		}
		d_textureId = GL11.glGenTextures();
		int bound = 256;
		// 256 entries of 3 bytes each, so 768 bytes of RGB.
		ByteBuffer buff = ByteBuffer.allocateDirect(bound *3).order(ByteOrder.nativeOrder());  //3 = RGB
		byte[] color = new byte[3];
		for (int i=0;i<bound;i++) {
			// Dividing by bound-1 maps entry 0 to 0.0 and entry 255 to exactly 1.0, so both ends
			// of the colormap are present.
			ColorMaps.getColor(SHADER, ((double)i)/(bound-1), color);
			buff.put(color);
		}
		buff.position(0);
		
		GL11.glBindTexture(GL11.GL_TEXTURE_1D, d_textureId);
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);  //TODO: investigate what this means
		GL11.glTexImage1D(GL11.GL_TEXTURE_1D, 0, GL11.GL_RGB, bound, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, buff);
		// Nearest filtering picks one colormap entry per fragment instead of blending neighbouring
		// entries.
		GL11.glTexParameteri(GL11.GL_TEXTURE_1D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_1D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		// Clamp-to-edge makes coordinates outside 0..1 use the first or last colormap entry.
		GL11.glTexParameteri(GL11.GL_TEXTURE_1D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_1D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		
		GL11.glBindTexture(GL11.GL_TEXTURE_1D, 0);
	}

	@Override
	public void renderOpaque(GLView view, KB kb, VorDensityField geom) throws Exception {
		DisplayFilter filt = view.getFilters();
		// Returns before the matrix push, so nothing is left pushed when everything is hidden.
		if (filt.isFilteringAllOf(TRI_OUTLINE_FILTER.class) && filt.isFilteringAllOf(VOR_OUTLINE_FILTER.class) && filt.isFilteringAllOf(DENSITY_FILTER.class)) {
			return;  //everything is being filtered, so nothing to render
		}
		// The timer is accumulated by getDensity() during this frame only.
		d_densityTime = 0;  //reset profile
		
		GL11.glPushMatrix();
		GL11.glTranslated(0, 0, .027);  //draw *above* floor, so it's visible
		
		// The density is drawn first so the outlines drawn afterwards appear on top of it.
		if (!filt.isFilteringAllOf(DENSITY_FILTER.class)) {
			renderDensityField(view, kb, geom);
		}
		if (!filt.isFilteringAllOf(TRI_OUTLINE_FILTER.class)) {
			renderTriOutlines(view, kb, geom);
		}
		if (!filt.isFilteringAllOf(VOR_OUTLINE_FILTER.class)) {
			renderVorOutlines(view, kb, geom);
		}
		GL11.glPopMatrix();
	}
	
	/** renders the voronoi cell outlines that define the density field paritions */
	private void renderVorOutlines(GLView view, KB kb, VorDensityField geom) {
		GL11.glPushAttrib(GL11.GL_HINT_BIT | GL11.GL_ENABLE_BIT | GL11.GL_POLYGON_BIT | GL11.GL_LINE_BIT);
		GL11.glPolygonMode( GL11.GL_FRONT_AND_BACK, GL11.GL_LINE);
		GL11.glEnable(GL11.GL_LINE_SMOOTH);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glHint(GL11.GL_LINE_SMOOTH_HINT, GL11.GL_NICEST);
		GL11.glLineWidth(2);
		GL11.glColor3f(.1f, .2f, .9f);
		
		for (Face f : geom.getOccAreas().values()) {
			for (FaceLoop fl : f.edgeLoops) {
				GL11.glBegin(GL11.GL_LINES);
				for (EdgeUse eu : fl.edges) {
					GL11.glVertex2d(eu.v1().loc.x, eu.v1().loc.y);
					GL11.glVertex2d(eu.v2().loc.x, eu.v2().loc.y);
				}
				GL11.glEnd();
			}
		}
		GL11.glPopAttrib();
	}

	/** renders the red delaunay triangle outlines */
	private void renderTriOutlines(GLView view, KB kb, VorDensityField geom) {
		GL11.glPushAttrib(GL11.GL_POLYGON_BIT);
		GL11.glPolygonMode( GL11.GL_FRONT_AND_BACK, GL11.GL_LINE);
		GL11.glColor3f(1, 0, 0);  //red
		final int[] tris = geom.getTris();
		final VorDensityField.Vertex[] verts = geom.getVerts();
		{  //draw the raw delauney mesh tris
			GL11.glBegin(GL11.GL_TRIANGLES);
			for (int i = 0; i < tris.length; i++) {
				Point2d p = verts[tris[i]].p;
				GL11.glVertex2d(p.x, p.y);
			}
			GL11.glEnd();
		}
		GL11.glPopAttrib();
	}

	/** renders the density field, ie: what's used to guide the actual agent paths */
	private void renderDensityField(GLView view, KB kb, VorDensityField geom) {
		geom.setFastSearchesEnabled(d_fastSearch);
		geom.setInterpolation(d_interp);
		
		// Only one density mode is drawn, by precedence: subsample, then triangles, then voronoi.
		// If all three are filtered, no density is drawn.
		if (!view.getFilters().isFilteringAllOf(DENSITY_SUBSAMPLE.class)) {
			try {
				renderDensityFieldSampleGrid(view, kb, geom);
			} catch (OutOfMemoryError e) {
				//fine sampling may exhaust memory on large models, so just warn user via console, and don't make the app fail
				System.err.println("[renderDensityFieldSampleGrid] " + e.getMessage());
			}
			// Also returns after an out-of-memory error, so no other mode is drawn in that frame.
			return;
		}
		if (!view.getFilters().isFilteringAllOf(DENSITY_TRIANGLES.class)) {
			renderDensityFieldTris(view, kb, geom);
			return;
		}
		if (!view.getFilters().isFilteringAllOf(DENSITY_VOR.class)) {
			renderDensityFieldVor(view, kb, geom);
			return;
		}
	}

	private void renderDensityFieldTris(GLView view, KB kb, VorDensityField geom) {
		final VorDensityField.Vertex[] verts = geom.getVerts();
		final int[] tris = geom.getTris();
		updateTexture();
		// A fixed range of 0.5 to 3.5 gives ninv = 1/3. For example, q = 2 gives norm 0.5.
		double[] debugLimits = new double[] {0.5, 3.5};
		final double nmin = debugLimits[0];
		final double nmax = debugLimits[1];
		// Equal limits give ninv = 0, so every vertex maps to the first colormap entry.
		final double ninv = (nmax==nmin) ? 0 : (1/(nmax-nmin));  //cached inverse (for fast/div0 safe norm)
		
		// Each vertex takes 16 bytes (two doubles) and one 4-byte float texture coordinate. Each
		// index takes 4 bytes.
		DoubleBuffer bVerts = ByteBuffer.allocateDirect(verts.length*2*8).order(ByteOrder.nativeOrder()).asDoubleBuffer();  //2 for x,y being doubles
		FloatBuffer bTex = ByteBuffer.allocateDirect(verts.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		IntBuffer bInd  = ByteBuffer.allocateDirect(tris.length*4).order(ByteOrder.nativeOrder()).asIntBuffer();
		
		bInd.put(tris);

		for (VorDensityField.Vertex v : verts) {
			// Vertices with no positive area count as zero density, which avoids dividing by zero.
			final double q = (v.area <= 0) ? 0 : (v.val / v.area);
			double norm = (q - nmin)*ninv;  //normalize value within range to 0-1 range
			if (norm > 1) {
				norm = 1;
			} else if (norm < 0) {
				norm = 0;
			}
			bTex.put((float)norm);
			bVerts.put(v.p.x);
			bVerts.put(v.p.y);
		}
		// Rewind all buffers so GL reads them from the start.
		bVerts.position(0);
		bTex.position(0);
		bInd.position(0);
		
		// The enable bit does not cover client arrays, so they are disabled explicitly below.
		GL11.glPushAttrib(GL11.GL_ENABLE_BIT);
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glEnable( GL11.GL_TEXTURE_1D );
		GL11.glEnable( GL11.GL_COLOR_MATERIAL );
		GL11.glColor3f(1, 1, 1);
		GL11.glBindTexture(GL11.GL_TEXTURE_1D, d_textureId);
		// A stride of 4 bytes means one float per vertex. A stride of 16 bytes means two doubles
		// per vertex.
		GL11.glTexCoordPointer (1, 4, bTex);
		GL11.glVertexPointer (2, 16, bVerts);
		// tris must hold vertex-index triples, and every index must be less than verts.length.
		GL11.glDrawElements(GL11.GL_TRIANGLES, bInd);
		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		GL11.glBindTexture(GL11.GL_TEXTURE_1D, 0);
		GL11.glPopAttrib();
	}
	
	private void renderDensityFieldVor(GLView view, KB kb, VorDensityField geom) {
		final VorDensityField.Vertex[] verts = geom.getVerts();
		VoronoiInfo vinfo = geom.getVoronoiInfo();
		updateTexture();
		double[] debugLimits = new double[] {0.5, 3.5};
		final double nmin = debugLimits[0];
		final double nmax = debugLimits[1];
		final double ninv = (nmax==nmin) ? 0 : (1/(nmax-nmin));  //cached inverse (for fast/div0 safe norm)
		
		GL11.glPushAttrib(GL11.GL_ENABLE_BIT);
		GL11.glEnable( GL11.GL_TEXTURE_1D );
		GL11.glEnable( GL11.GL_COLOR_MATERIAL );
		GL11.glColor3f(1, 1, 1);
		GL11.glBindTexture(GL11.GL_TEXTURE_1D, d_textureId);
		
		// The polygons are matched to verts by index, so polys.length must not exceed
		// verts.length.
		for (int i = 0; i < vinfo.polys.length; i++) {
			VorDensityField.Vertex v = verts[i];
			final double q = (v.area <= 0) ? 0 : (v.val / v.area);
			double norm = (q - nmin)*ninv;  //normalize value within range to 0-1 range
			// The value is not clamped here; out-of-range values fall on the end colors through
			// clamp-to-edge wrapping.
			GL11.glTexCoord1f((float) norm);
			int[] poly = vinfo.polys[i];
			GL11.glBegin(GL11.GL_POLYGON);
			for (int pi : poly) {
				Point2d p = vinfo.points[pi];
				GL11.glVertex2d(p.x, p.y);
			}
			GL11.glEnd();
		}
		
		
		GL11.glBindTexture(GL11.GL_TEXTURE_1D, 0);
		GL11.glPopAttrib();

	}

	private void renderDensityFieldSampleGrid(GLView view, KB kb, VorDensityField geom) {
		AABox bounds = geom.getGeometryBounds().scale(0.99999);  //kinda hacky way to only render within a tiny bit of the kb bounds, so subsampling is stay within bounds 
		final double w = bounds.getWidth();
		// Depth is used as the y extent, because the samples step along min.y.
		final double h = bounds.getDepth();
		Point3d min = bounds.getMin();
		// Returns before any GL state is touched.
		if (w == 0 || h == 0) {
			return;  //nothing to render
		}
		
		// At least 3 samples per axis. For example, w = 1.0 gives ceil(6.67) + 1 = 8 samples, so
		// xres = 1/7 ≈ 0.143, which is within SAMPLE_RES.
		final int xcount = Math.max(3, (int) Math.ceil(w/SAMPLE_RES) + 1);
		final int ycount = Math.max(3, (int) Math.ceil(h/SAMPLE_RES) + 1);
		
		
		// A range of 0 to 6 gives ninv = 1/6. For example, a density of 3 maps to 0.5.
		double[] debugLimits = new double[] {0d, 6d};
		final double nmin = debugLimits[0];
		final double nmax = debugLimits[1];
		final double ninv = (nmax==nmin) ? 0 : (1/(nmax-nmin));  //cached inverse (for fast/div0 safe norm)
		
		GL11.glPushAttrib(GL11.GL_ENABLE_BIT);
		GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);

		// 3 bytes of RGB per sample and 16 bytes per vertex. Both buffers are filled in the same
		// row-major order.
		ByteBuffer bColors = ByteBuffer.allocateDirect(ycount * xcount * 3).order(ByteOrder.nativeOrder());
		DoubleBuffer bVerts = ByteBuffer.allocateDirect(ycount * xcount * 2 * 8).order(ByteOrder.nativeOrder()).asDoubleBuffer();  //2 for x,y being doubles
		byte[] defColor = new byte[3];
		
		// Dividing by count-1 makes the last sample land exactly on min + w or min + h.
		final double xres = w / (xcount-1d);
		final double yres = h / (ycount-1d);
		Point2d tmp = new Point2d();
		// Vertex index is y*xcount + x, which the quad indices below rely on.
		for (int y=0;y<ycount;y++) {
			final double g = y * yres;
			for (int x=0;x<xcount;x++) {
				tmp.set(min.x + x*xres, min.y + g);
				double val = getDensity(geom, tmp);
				val = (val - nmin) * ninv;
				if (val < 0) {
					val = 0;
				} else if (val > 1) {
					val = 1;
				}
				
				ColorMaps.getColor(SHADER, val, defColor);
				bColors.put(defColor);
				
				bVerts.put(tmp.x);
				bVerts.put(tmp.y);
			}
		}
		
		
		// 4 indices of 4 bytes each per grid cell. For example, an 8x8 grid gives 49 quads and 196
		// indices.
		IntBuffer inds = ByteBuffer.allocateDirect((xcount-1) * (ycount-1) * 4 * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
		for (int y=0;y<(ycount-1);y++) {
			final int b0 = y*xcount;
			final int b1 = (y+1)*xcount;
			for (int x=0;x<(xcount-1);x++) {
				// Corners go (x,y), (x+1,y), (x+1,y+1), (x,y+1), so each quad is wound
				// consistently.
				inds.put(x+b0);
				inds.put(x+1+b0);
				inds.put(x+1+b1);
				inds.put(x+b1);
			}
		}
		
		bVerts.position(0);
		bColors.position(0);
		inds.position(0);
		
		// Colors are unsigned bytes normalized to 0..1, with a stride of 3 bytes per sample.
		GL11.glColorPointer(3, true, 3, bColors);
		GL11.glVertexPointer(2, 16, bVerts);
		GL11.glDrawElements(GL11.GL_QUADS, inds);

		GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
		GL11.glPopAttrib();
	}

	private double getDensity(VorDensityField geom, Point2d tmp) {
		// Only the density query is timed, so d_densityTime excludes drawing.
		d_timer.reset();
		double ret = geom.getDensity(tmp);
		d_densityTime += d_timer.curr();
		return ret;
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, VorDensityField geom) throws Exception {
		//none
	}

}
