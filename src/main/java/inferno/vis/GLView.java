package inferno.vis;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.geom.VorDensityField;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.sim.VehicleAgent;
import inferno.vis.rend.IRenderer;
import inferno.vis.rend.RendMeshTri;
import inferno.vis.rend.RendNode;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendOccSource;
import inferno.vis.rend.RendVehicleAgent;
import inferno.vis.rend.RendVertex;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;
import inferno.vis.rend.RenderUtil;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.DoubleBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.navtools.CursorTool;

/** The OpenGL view of the debug window. It draws the objects it is shown through the renderers of
 * {@link #REND_MAP} (opaque parts first, then translucent ones), leaving out what its {@link DisplayFilter}
 * filters. The view is orthographic, looking down at a point of the model, turned about the vertical and
 * tilted; the tools select occupants, pan and orbit, the mouse wheel zooms. The whole view transform sits
 * in the projection matrix and the model-view matrix starts as the identity, so renderers may reset it to
 * place their objects. */
public class GLView extends AWTGLCanvas
{
	private static final Logger LOGGER = Logger.getLogger(GLView.class.getName());

	/** Filter type; while it is registered, animated nodes (elevator cars) are drawn where they stand. */
	public static class ANIMATION_FILTER
	{}

	/** The renderer of each type of object; an object takes the renderer of its nearest class that has one. */
	public final Map<Class<?>, IRenderer<?>> REND_MAP = new HashMap<>();

	private final Engine d_engine;
	private final DisplayFilter d_filters = new DisplayFilter();
	private final List<CursorTool> d_tools;
	private final ToolMgr d_toolMgr = new ToolMgr();
	private CursorTool d_tool;
	/**
	 * Volatile so a list set by show is seen when drawing. paintGL reads it once, so both passes
	 * draw the same list.
	 */
	private volatile List<?> d_objects = Collections.emptyList();
	private Set<ANode> d_elevatorNodes;

	/** The point looked at, the length in the model of one pixel, half the depth of the viewed space,
	 * the turn about the vertical and the tilt away from looking straight down (radians). */
	private final Point3d d_center = new Point3d();
	private double d_pixelSize = 1;
	private double d_depth = 1000;
	private double d_turn;
	private double d_tilt;
	/** Fit the view to the objects at the next drawing. */
	private boolean d_fit = true;
	private final DoubleBuffer d_matrixBuffer = BufferUtils.createDoubleBuffer(16);

	public GLView(GraphicsDevice device, PixelFormat format, Engine engine) throws LWJGLException
	{
		super(device, format);
		d_engine = engine;
		setPreferredSize(new Dimension(640, 480));

		REND_MAP.put(Vertex.class, new RendVertex());
		REND_MAP.put(WingedEdge.class, new RendWingedEdge());
		REND_MAP.put(Tri.class, new RendMeshTri());
		REND_MAP.put(ANode.class, new RendNode());
		REND_MAP.put(OccSource.class, new RendOccSource());
		REND_MAP.put(OccAgent.class, new RendOccAgent());
		REND_MAP.put(VehicleAgent.class, new RendVehicleAgent());
		REND_MAP.put(VorDensityField.class, new RendVorDensityField());

		d_tools = Arrays.asList(
			new CursorTool("Select", Cursor.DEFAULT_CURSOR) {
				@Override
				public void mouseClicked(MouseEvent e)
				{
					select(e.getX(), e.getY());
				}
			},
			new DragTool("Pan", Cursor.MOVE_CURSOR) {
				@Override
				void drag(int dx, int dy)
				{
					// Negated so the model follows the mouse. Screen y grows downwards, so dy
					// keeps its sign. The offset is then turned into model axes.
					Vector3d v = new Vector3d(-dx * d_pixelSize, dy * d_pixelSize, 0);
					viewToWorld().transform(v);
					d_center.add(v);
				}
			},
			new DragTool("Orbit", Cursor.HAND_CURSOR) {
				@Override
				void drag(int dx, int dy)
				{
					// 0.01 radians per pixel: a 100-pixel drag turns the view by 1 radian.
					d_turn -= dx * 0.01;
					// Tilt stays within 0 to 1.4 radians, so the view never passes the horizontal.
					// toModel relies on that.
					d_tilt = Math.max(0, Math.min(1.4, d_tilt - dy * 0.01));
				}
			});
		// Select is the active tool at start.
		d_toolMgr.setTool(d_tools.get(0));

		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				GLWindow window = d_engine.getGLView();
				if(window != null)
					window.updateCoordinates(toModel(e.getX(), e.getY()));
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				// Each wheel step scales the pixel size by 1.1. Three steps away from the user
				// zoom out by 1.331, and steps the other way zoom in.
				d_pixelSize *= Math.pow(1.1, e.getPreciseWheelRotation());
				render();
			}
		};
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
	}

	public DisplayFilter getFilters()
	{
		return d_filters;
	}

	public List<CursorTool> getTools()
	{
		return d_tools;
	}

	public ToolMgr getToolMgr()
	{
		return d_toolMgr;
	}

	/** Shows these objects from now on (those without a renderer are left out) and draws them. */
	public void show(List<?> objects)
	{
		d_objects = objects;
		render();
	}

	/** Draws the view now, if it is on screen. */
	public void render()
	{
		Graphics g = getGraphics();
		if(g != null)
		{
			try
			{
				paint(g);
			}
			finally
			{
				g.dispose();
			}
		}
	}

	/** Looks straight down again, at all the objects shown. */
	public void resetView()
	{
		d_fit = true;
		render();
	}

	/** The nodes of the elevator cars, at all their levels. */
	public Set<ANode> getElevatorNodes(KB kb)
	{
		// Built on the first call and kept, so the kb of later calls is not looked at.
		if(d_elevatorNodes == null)
		{
			Set<ANode> nodes = new HashSet<>();
			for(Elevator e : kb.getElevatorControl().getElevators())
			{
				nodes.add(e.getDischargeNode());
				for(ElevatorLevel level : e.getLevels())
					nodes.add(level.pickupNode);
			}
			d_elevatorNodes = nodes;
		}
		return d_elevatorNodes;
	}

	@Override
	protected void initGL()
	{
		GL11.glClearColor(0.35f, 0.35f, 0.4f, 1f);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glDepthFunc(GL11.GL_LEQUAL);
		// filled faces a little behind, so that lines drawn on them stay in sight
		GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
		GL11.glPolygonOffset(1f, 1f);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	protected void paintGL()
	{
		KB kb = d_engine.getKB();
		List<?> objects = d_objects;
		// At least 1 pixel, so the viewport is never empty and fitView never divides by zero.
		int w = Math.max(1, getWidth());
		int h = Math.max(1, getHeight());
		if(d_fit)
			fitView(objects, w, h);

		GL11.glViewport(0, 0, w, h);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		// Each pixel spans d_pixelSize: 640 pixels at 0.05 show x from -16 to 16.
		GL11.glOrtho(-w / 2.0 * d_pixelSize, w / 2.0 * d_pixelSize, -h / 2.0 * d_pixelSize, h / 2.0 * d_pixelSize, -d_depth, d_depth);
		GL11.glMultMatrix(RenderUtil.toGLTransform(worldToView(), d_matrixBuffer));
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();

		renderAll(kb, objects, false);
		GL11.glEnable(GL11.GL_BLEND);
		// Translucent parts are hidden by opaque ones but write no depth, so they don't hide each
		// other, whatever their order.
		GL11.glDepthMask(false);
		renderAll(kb, objects, true);
		GL11.glDepthMask(true);
		GL11.glDisable(GL11.GL_BLEND);

		try
		{
			swapBuffers();
		}
		catch(LWJGLException e)
		{
			LOGGER.log(Level.WARNING, e.toString(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private void renderAll(KB kb, List<?> objects, boolean translucent)
	{
		// Every object is still drawn when one fails. Only the last failure is logged, once per
		// pass.
		Exception failure = null;
		for(Object o : objects)
		{
			IRenderer<Object> r = (IRenderer<Object>)getRenderer(o);
			if(r == null || d_filters.filter(o))
				continue;
			try
			{
				if(translucent)
					r.renderTranslucent(this, kb, o);
				else
					r.renderOpaque(this, kb, o);
			}
			catch(Exception e)
			{
				failure = e;
			}
		}
		if(failure != null)
			LOGGER.log(Level.WARNING, "rendering failed: " + failure, failure);
	}

	private IRenderer<?> getRenderer(Object o)
	{
		// Walks up the superclasses only, not interfaces. VehicleAgent finds its own renderer,
		// while other OccAgent subclasses get RendOccAgent. A null object has none.
		for(Class<?> c = (o == null) ? null : o.getClass(); c != null; c = c.getSuperclass())
		{
			IRenderer<?> r = REND_MAP.get(c);
			if(r != null)
				return r;
		}
		return null;
	}

	/** Centers the view on the bounds of the objects and zooms to show them all, looking straight down;
	 * waits for objects if there are none yet. */
	@SuppressWarnings("unchecked")
	private void fitView(List<?> objects, int w, int h)
	{
		double inf = Double.POSITIVE_INFINITY;
		Point3d min = new Point3d(inf, inf, inf);
		Point3d max = new Point3d(-inf, -inf, -inf);
		for(Object o : objects)
		{
			IRenderer<Object> r = (IRenderer<Object>)getRenderer(o);
			AABox b = (r == null) ? null : r.getBounds(o);
			if(b == null)
				continue;
			Point3d bmin = b.getMin();
			Point3d bmax = b.getMax();
			// Skips inverted boxes, and boxes with NaN since every comparison with NaN fails.
			if(!(bmin.x <= bmax.x && bmin.y <= bmax.y && bmin.z <= bmax.z))
				continue;
			min.set(Math.min(min.x, bmin.x), Math.min(min.y, bmin.y), Math.min(min.z, bmin.z));
			max.set(Math.max(max.x, bmax.x), Math.max(max.y, bmax.y), Math.max(max.z, bmax.z));
		}
		// No box found: d_fit stays set, so the next drawing tries again.
		if(min.x > max.x)
			return;

		d_fit = false;
		d_center.interpolate(min, max, 0.5);
		// Adds a 10% margin. For example, 50 by 20 on a 640 by 480 view gives 1.1 × max(0.078,
		// 0.042) ≈ 0.086.
		d_pixelSize = 1.1 * Math.max((max.x - min.x) / w, (max.y - min.y) / h);
		// All bounds at one point give 0.
		if(d_pixelSize <= 0)
			d_pixelSize = 0.01;
		// Twice the diagonal plus 10 keeps the whole model between the near and far planes at any
		// turn or tilt.
		d_depth = 2 * min.distance(max) + 10;
		d_turn = 0;
		d_tilt = 0;
	}

	/** The transform from the model to the eye: the looked-at point to the origin, then the turn and the tilt undone. */
	private Matrix4d worldToView()
	{
		Matrix4d m = new Matrix4d();
		// m = tilt × turn × move, so points are first moved, then turned, then tilted.
		m.rotX(-d_tilt);
		Matrix4d turn = new Matrix4d();
		turn.rotZ(-d_turn);
		m.mul(turn);
		Matrix4d move = new Matrix4d();
		move.setIdentity();
		move.setTranslation(new Vector3d(-d_center.x, -d_center.y, -d_center.z));
		m.mul(move);
		return m;
	}

	private Matrix4d viewToWorld()
	{
		Matrix4d m = worldToView();
		m.invert();
		return m;
	}

	/** The point of the model under the pixel, on the level of the looked-at point. */
	private Point3d toModel(int px, int py)
	{
		Matrix4d m = viewToWorld();
		// Screen y points down, model y up.
		Point3d p = new Point3d((px - getWidth() / 2.0) * d_pixelSize, (getHeight() / 2.0 - py) * d_pixelSize, 0);
		Vector3d dir = new Vector3d(0, 0, -1);
		m.transform(p);
		m.transform(dir);
		// Follows the viewing ray down to the level of d_center. dir.z is never 0, since the tilt
		// stays at or below 1.4 radians.
		p.scaleAdd((d_center.z - p.z) / dir.z, dir, p);
		return p;
	}

	/** Selects the occupant drawn under the pixel (or within 5 pixels of it), or none, and shows it in the window's tables. */
	private void select(int px, int py)
	{
		KB kb = d_engine.getKB();
		Matrix4d m = worldToView();
		OccAgent best = null;
		// Only agents whose disc lies within 5 pixels qualify. Subtracting the radius makes points
		// inside a disc negative.
		double bestDist = 5;
		for(OccAgent a : kb.getActiveAgents())
		{
			Point3d p = new Point3d(a.getOcc().getDisplayLoc());
			m.transform(p);
			double dist = Math.hypot(getWidth() / 2.0 + p.x / d_pixelSize - px, getHeight() / 2.0 - p.y / d_pixelSize - py)
				- a.getOccupantRadius() / d_pixelSize;
			if(dist < bestDist)
			{
				bestDist = dist;
				best = a;
			}
		}
		for(OccAgent a : kb.getActiveAgents())
			a.setSelected(a == best);

		GLWindow window = d_engine.getGLView();
		if(window != null)
			window.updateTables(best);
		render();
	}

	/** A tool that changes the view while the mouse is dragged. */
	private abstract class DragTool extends CursorTool
	{
		private Point d_last;

		DragTool(String name, int cursorType)
		{
			super(name, cursorType);
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			d_last = e.getPoint();
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			// d_last comes from mousePressed.
			drag(e.getX() - d_last.x, e.getY() - d_last.y);
			d_last = e.getPoint();
			render();
		}

		/** Changes the view for a drag of so many pixels. */
		abstract void drag(int dx, int dy);
	}

	/** Keeps the active tool: it gets the view's mouse events; one tool bar button per tool makes it active. */
	public class ToolMgr
	{
		private final ButtonGroup d_buttons = new ButtonGroup();

		public JToggleButton getToolbarButton(CursorTool tool)
		{
			// Starts pressed when its tool is the active one.
			JToggleButton button = new JToggleButton(tool.getName(), tool == d_tool);
			button.addActionListener(e -> setTool(tool));
			d_buttons.add(button);
			return button;
		}

		private void setTool(CursorTool tool)
		{
			// The old tool's listeners are removed, so only one tool gets events.
			if(d_tool != null)
			{
				removeMouseListener(d_tool);
				removeMouseMotionListener(d_tool);
			}
			d_tool = tool;
			addMouseListener(tool);
			addMouseMotionListener(tool);
			setCursor(tool.getCursor());
		}
	}
}
