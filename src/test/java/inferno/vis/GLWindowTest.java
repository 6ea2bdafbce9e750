/*
 * Opens the simulator's debug window on the example model and checks its controls and what it
 * draws. Components are gathered by walking the content pane, then the view is read back from the
 * screen with Robot and its pixels counted by two exact colours, and the Occupants button must
 * remove every outline pixel while leaving the mesh.
 */
package inferno.vis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import inferno.TestSim;
import inferno.sim.Engine;
import inferno.sim.profiling.TimeAccum;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The debug window (needs a display: run under xvfb-run). */
public class GLWindowTest
{
	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	/**
	 * Compared with the captured RGB after its alpha byte is masked off, so only an exact match
	 * counts.
	 */
	private static final int WHITE = 0xffffff;            // the mesh
	private static final int OUTLINE = 0x000087;          // the occupants' outlines

	/** The example model with show_vis, loaded by TestSim, shown as Engine.runSingleThread shows it at the
	 * start of a run: the window has its tool bars, filter buttons and tables, the view draws the mesh and
	 * the occupants, and the Occupants filter button takes the occupants away. */
	@Test
	public void showsModelWithFilters() throws Throwable
	{
		File model = d_tmp.newFile("two_rooms.txt");
		String text = new String(Files.readAllBytes(new File("examples/two_rooms.txt").toPath()));
		// Inserts show_vis 1 after the [param] header; this needs the header line to end in a bare
		// \n, or the text is written unchanged.
		Files.write(model.toPath(), text.replace("[param]\n", "[param]\nshow_vis 1\n").getBytes());

		// loadEngine is not public, so it is reached by reflection and invoked with a null target
		// as a static method.
		Method load = TestSim.class.getDeclaredMethod("loadEngine", File.class, TimeAccum.class);
		load.setAccessible(true);
		Engine engine = (Engine)load.invoke(null, model, new TimeAccum());
		GLWindow window = engine.getGLView();
		assertNotNull(window);
		// Engine.updateVis is private; the test calls it itself to refresh the view.
		Method updateVis = Engine.class.getDeclaredMethod("updateVis");
		updateVis.setAccessible(true);
		try
		{
			window.setVisible(true);

			List<Component> all = new ArrayList<>();
			collect(window.getContentPane(), all);
			List<String> buttons = new ArrayList<>();
			int toolBars = 0;
			JTabbedPane tables = null;
			JToggleButton occupants = null;
			for(Component c : all)
			{
				if(c instanceof JToolBar)
					toolBars++;
				if(c instanceof JTabbedPane)
					tables = (JTabbedPane)c;
				if(c instanceof JToggleButton)
				{
					buttons.add(((JToggleButton)c).getText());
					if("Occupants".equals(((JToggleButton)c).getText()))
						occupants = (JToggleButton)c;
				}
			}
			assertEquals(2, toolBars);
			// Button texts are in the depth-first order of the component tree, so reordering
			// buttons in the window changes this string.
			assertEquals("[Select, Pan, Orbit, Show Tris, Animate, Trimmed Edges, Color by Flags, Occupants, Priority, Full Path, "
				+ "Groups, Counterflow, Display Orient, Sub-mesh, Door Dists, All Door Dists]", buttons.toString());
			assertEquals(10, tables.getTabCount());

			GLView view = window.getD_glView();
			int[] counts = {0, 0};
			// Polls every 100 ms, at most 100 times (about 10 s), until some occupant outline
			// pixel shows.
			for(int i = 0; i < 100 && counts[1] == 0; i++)
			{
				Thread.sleep(100);
				updateVis.invoke(engine);
				counts = countPixels(view);
			}
			// The mesh must fill over a tenth of the view; in an 800x600 view that is more than
			// 48,000 white pixels.
			assertTrue("mesh pixels " + counts[0], counts[0] > view.getWidth() * view.getHeight() / 10);
			assertTrue("occupant pixels " + counts[1], counts[1] > 100);

			// The click runs on the event dispatch thread; the sleep gives the view time to
			// repaint before the capture.
			SwingUtilities.invokeAndWait(occupants::doClick);
			Thread.sleep(200);
			counts = countPixels(view);
			assertTrue("mesh pixels " + counts[0], counts[0] > view.getWidth() * view.getHeight() / 10);
			assertEquals(0, counts[1]);
		}
		finally
		{
			// Disposed on the event dispatch thread even when an assertion fails.
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}

	/**
	 * Adds every descendant of c, depth first, each before its own children.
	 */
	private static void collect(Container c, List<Component> all)
	{
		for(Component child : c.getComponents())
		{
			all.add(child);
			if(child instanceof Container)
				collect((Container)child, all);
		}
	}

	/** The pixels of the view on screen in the mesh's colour and in the occupants' outline colour. */
	private static int[] countPixels(Component view) throws Exception
	{
		// Reads the screen, not the view's buffer, so the window must be shown and uncovered.
		BufferedImage shot = new Robot().createScreenCapture(new Rectangle(view.getLocationOnScreen(), view.getSize()));
		int[] counts = {0, 0};
		for(int y = 0; y < shot.getHeight(); y++)
			for(int x = 0; x < shot.getWidth(); x++)
			{
				int rgb = shot.getRGB(x, y) & 0xffffff;
				if(rgb == WHITE)
					counts[0]++;
				else if(rgb == OUTLINE)
					counts[1]++;
			}
		return counts;
	}
}
