/*
 * Builds a Swing debug window around an OpenGL view of a running Engine: a toolbar of display
 * toggles, a control strip that edits engine settings and schedules pauses, and a tabbed set of
 * property tables. The constructor creates the GLView first, because every FilterAction built into
 * d_filters registers its filter on that view at once. createActionToolBar then turns d_filters
 * into labels, separators and toggle buttons. The caller drives refreshes through render, which
 * redraws the view and re-runs updateTables with the agent remembered in d_selectedAgent. The
 * simulation time label and the pause/play text are also refreshed there.
 */
package inferno.vis;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.NavigateMeshData;
import inferno.data2.Occupant;
import inferno.geom.VorDensityField;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.VehicleAgent;
import inferno.sim.steering.inverse.LaneBehavior;
import inferno.vis.rend.RendMeshTri;
import inferno.vis.rend.RendNode;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendVehicleAgent;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.vecmath.Point3d;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.PixelFormat;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.util.Global;
import thunderheadeng.util.Predicates;

/**
 * Top-level debug frame; the instance owns the GLView and every table it feeds, and is passed as a
 * parent to the navigate-mesh tables.
 */
public class GLWindow extends guiFrame
{
	private final GLView d_glView;
	/**
	 * Toolbar model read in order by createActionToolBar: a String becomes a bold-free label, null
	 * becomes a separator, and a BoolAction becomes a toggle button.
	 */
	private final Object[] d_filters;

	private PropertiesTableAllFields d_propertiesTableOccupants;
	/**
	 * Agent last passed to updateTables; render passes it again each call so its tables follow the
	 * simulation, and null means nothing is selected.
	 */
	private OccAgent d_selectedAgent;
	private JLabel d_simTimeLabel;
	private PropertiesTableGlobal d_propertiesTableGlobal;
	private JButton d_pausePlayButton;
	private final Engine d_engine;
	private PropertiesTableAllFields d_propertiesTableNode;
	private PropertiesTableAllFields d_propertiesTableElevator;
	private NavigateMeshTable d_navigateMeshTable;
	private NavigateMeshTable d_navigateMeshTableMaxSpeeds;
	private LocallyQuickestTable d_locallyQuickestTable;
	private LocallyQuickestDoorsTable d_locallyQuickestDoorsTable;
	private guiLabel d_nameLbl;
	private JLabel cursorXLabel;
	private JLabel cursorYLabel;
	private PropertiesTableAllFields d_laneBehaviorTable;
	private PropertiesTableAllFields d_vehicleAgentTable;
	private PropertiesTableAllFields d_assistedEvacClientTable;
	/**
	 * Built in createTablesPanel; updateTables reads its current selection to refresh the elevator
	 * table.
	 */
	SelectionTablePanel d_elevatorPane;
	/**
	 * Built in createTablesPanel; updateTables reads its current selection to refresh the node
	 * table.
	 */
	SelectionTablePanel d_nodePane;

	public GLWindow(String title, Engine engine)
	{
		super(title);
		d_engine = engine;

		try
		{
			// Uses the first screen device and a default PixelFormat.
			d_glView = new GLView(getGD(), getPF(), engine);

			// Registers Predicates.alwaysFalse() filters for the five density-field renderer
			// classes before any toggle exists. Of these classes, only VOR_OUTLINE_FILTER later
			// gets a button, and only when the engine has density fields.
			d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_SUBSAMPLE.class, Predicates.alwaysFalse());
			d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_TRIANGLES.class, Predicates.alwaysFalse());
			d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_VOR.class, Predicates.alwaysFalse());
			d_glView.getFilters().registerFilter(RendVorDensityField.TRI_OUTLINE_FILTER.class, Predicates.alwaysFalse());
			d_glView.getFilters().registerFilter(RendVorDensityField.VOR_OUTLINE_FILTER.class, Predicates.alwaysFalse());
		}
		catch(LWJGLException e)
		{
			// Rewraps the LWJGL failure unchecked, keeping only its message, so the final d_glView
			// field is never left unassigned.
			throw new RuntimeException(e.getMessage());
		}

		// Each FilterAction built here whose default is false registers its filter on d_glView in
		// its constructor, so this list must be built after the view exists.
		List filters = new ArrayList();	
		filters.addAll(Arrays.asList(new Object[]{
			"Mesh:",
			new FilterAction("Show Tris", RendWingedEdge.TRI_OUTLINE_FILTER.class, false),
			new FilterAction("Animate", GLView.ANIMATION_FILTER.class, false),
			new FilterAction("Trimmed Edges", RendWingedEdge.TRIMMED_EDGE_FILTER.class, false),
			new FilterAction("Color by Flags", RendMeshTri.COLOR_BY_FLAGS.class, false),
			null,
			"Occ Colors:",
			new FilterAction("Occupants", RendOccAgent.OCC_FILTER.class, true),
			new FilterAction("Priority", RendOccAgent.COLOR_PRIORITY_FILTER.class, false),
			new FilterAction("Full Path", RendOccAgent.FULL_PATH_FILTER.class, false),
			new FilterAction("Groups", RendOccAgent.OCC_GROUPS_FILTER.class, false),
			new FilterAction("Counterflow", RendOccAgent.COUNTERFLOW_FILTER.class, false),
			new FilterAction("Display Orient", RendVehicleAgent.DISPLAY_ORIENT.class, false),
			null,
			"Nodes:",
			new FilterAction("Sub-mesh", RendNode.FILTER_SUBMESH.class, true),
			new FilterAction("Door Dists", RendNode.FILTER_DOOR_DISTS.class, false),
			new FilterAction("All Door Dists", RendNode.FILTER_ALL_DOOR_DISTS.class, false),
			}));

		// The Voronoi outline toggle is appended, after its own separator, only for engines with
		// density fields.
		if(engine.hasDensityFields())
		{
			filters.addAll(Arrays.asList(new Object[]{
				null,
				new FilterAction("Occ Voronoi", RendVorDensityField.VOR_OUTLINE_FILTER.class, false)
				}));
		}

		// Frozen into an array before createActionToolBar, below, reads it.
		d_filters = filters.toArray();

		JPanel controlPanel = new JPanel(new BorderLayout());
		controlPanel.add(createToolsToolBar(), BorderLayout.NORTH);
		controlPanel.add(createActionToolBar(), BorderLayout.SOUTH);
		getContentPane().add(controlPanel, BorderLayout.NORTH);
		// The constructor runs createControlPanel before createTablesPanel; updatePausePlayButton
		// inside it needs only d_engine, which is already set.
		getContentPane().add(createControlPanel(engine), BorderLayout.SOUTH);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		// A zero minimum size lets the split pane divider shrink the GL view all the way.
		d_glView.setMinimumSize(new Dimension(0, 0));
		panel.add(d_glView, BorderLayout.CENTER);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, panel, createTablesPanel());
		splitPane.setOneTouchExpandable(true);
		getContentPane().add(splitPane, BorderLayout.CENTER);

		// pack sizes the frame from the children's preferred sizes; the frame is then centred on
		// screen.
		pack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	private Component createTablesPanel()
	{
		// Builds a label, optionally bold, with its preferred height fixed at 20 pixels while
		// keeping its natural width.
		BiFunction<String, Boolean, guiLabel> labelSupp = (text, isBold) ->
		{
			guiLabel lbl = new guiLabel(text);
			if(isBold)
				lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));

			lbl.setPreferredSize(new Dimension(lbl.getPreferredSize().width, 20));

			return lbl;
		};

		d_propertiesTableOccupants = new PropertiesTableAllFields(Occupant.class.getName());
		d_propertiesTableGlobal = new PropertiesTableGlobal();
		PropertiesTableAllFields propertiesTableParam = new PropertiesTableAllFields(Param.class.getName());
		// The Param table is filled once here; updateTables never refreshes it, so later edits
		// such as the delay field are not reflected.
		propertiesTableParam.update(d_engine.getParam());
		d_propertiesTableNode = new PropertiesTableAllFields(ANode.class.getName());
		d_propertiesTableElevator = new PropertiesTableAllFields(Elevator.class.getName());
		// Both navigate-mesh tables read the same per-direction data and differ only in the
		// extractors, title and final flag. The first shows costs with totalCost; the second shows
		// maxSpeeds with totalMaxSpeed.
		d_navigateMeshTable = new NavigateMeshTable(d_engine.getKB(), this, (NavigateMeshData.DirData d) -> d.costs, (NavigateMeshData.DirData d) -> d.totalCost, "COSTS", false);
		d_navigateMeshTableMaxSpeeds = new NavigateMeshTable(d_engine.getKB(), this, (NavigateMeshData.DirData d) -> d.maxSpeeds, (NavigateMeshData.DirData d) -> d.totalMaxSpeed, "MAX SPEEDS", true);
		d_locallyQuickestTable = new LocallyQuickestTable(d_engine.getKB());
		d_locallyQuickestDoorsTable = new LocallyQuickestDoorsTable(d_engine.getKB());
		d_laneBehaviorTable = new PropertiesTableAllFields(LaneBehavior.class.getName());
		d_vehicleAgentTable = new PropertiesTableAllFields(VehicleAgent.class.getName());
		d_assistedEvacClientTable = new PropertiesTableAllFields(AssistedEvacClientAgent.class.getName());
		d_nameLbl = labelSupp.apply("", false);

		// Nodes are listed and keyed by name. If two nodes share a name, both labels appear, but
		// the map keeps only the later node.
		List<ANode> allNodes = d_engine.getKB().getNodes();
		String[] nodeLabels = new String[allNodes.size()];
		HashMap<String, Object> nodeNameMap = new HashMap<>();
		for(int i = 0; i < allNodes.size(); i++)
		{
			nodeLabels[i] = allNodes.get(i).name;
			nodeNameMap.put(allNodes.get(i).name, allNodes.get(i));
		}
		d_nodePane = new SelectionTablePanel(d_propertiesTableNode, nodeLabels, nodeNameMap);

		// Elevators are labelled and keyed by their discharge node's name, so two elevators
		// sharing a discharge node collide in the map the same way.
		List<Elevator> allElevators = d_engine.getKB().getElevatorControl().getElevators();
		String[] elevatorLabels = new String[allElevators.size()];
		HashMap<String, Object> elevatorNameMap = new HashMap<>();
		for(int i = 0; i < allElevators.size(); i++)
		{
			elevatorLabels[i] = allElevators.get(i).getDischargeNode().name;
			elevatorNameMap.put(allElevators.get(i).getDischargeNode().name, allElevators.get(i));
		}
		d_elevatorPane = new SelectionTablePanel(d_propertiesTableElevator, elevatorLabels, elevatorNameMap);

		JPanel localPanel = new JPanel(new BorderLayout());
		localPanel.add(d_locallyQuickestTable.getPanel(), BorderLayout.CENTER);

		JPanel localDoorPanel = new JPanel(new BorderLayout());
		localDoorPanel.add(d_locallyQuickestDoorsTable.getTable(), BorderLayout.CENTER);
		JLabel localDoorPanelLbl = new JLabel("Doors comparison");
		localDoorPanelLbl.setFont(localDoorPanelLbl.getFont().deriveFont(Font.BOLD));
		// A 1 in cell [i][j] of the doors table means door i costs more than door j.
		localDoorPanelLbl.setToolTipText("(X[i][j] == 1) -> cost(i) > cost(j)");
		localDoorPanel.add(localDoorPanelLbl, BorderLayout.NORTH);
		localDoorPanel.setPreferredSize(new Dimension(300, 300));
		localPanel.add(localDoorPanel, BorderLayout.SOUTH);

		JPanel navigateMeshPanel = new JPanel();
		GridBagHelper gbh = new GridBagHelper(navigateMeshPanel);
		gbh.addRow(new Object[]{ d_navigateMeshTable.getPanel(), 1.0 });
		gbh.addRow(new Object[]{ d_navigateMeshTableMaxSpeeds.getPanel(), 1.0 });
		JScrollPane navigateMeshScrollPane = new JScrollPane(navigateMeshPanel);

		guiPanel info = new guiPanel();
		GridBagHelper g = new GridBagHelper(info);
		g.d_rowSpace = 1;
		// Puts the bold "Name:" caption and the selected occupant's name label on one row.
		g.addRow(new Object[]{ // Format: comps[, col position = 0[, weight = 1.0]]
				labelSupp.apply("Name:", true),
				d_nameLbl,
				0,
				1.0 });
		g.finalizeRows();

		JPanel tablesPanel = new JPanel(new BorderLayout());
		tablesPanel.add(info, BorderLayout.NORTH);

		JTabbedPane tabbedPane = new JTabbedPane();
		// Tab order here is the order shown; the Param, Nodes and Elevators tabs do not depend on
		// the selected agent.
		tabbedPane.add("Occupant", new JScrollPane(d_propertiesTableOccupants.getTable()));
		tabbedPane.add("Global", new JScrollPane(d_propertiesTableGlobal.getTable()));
		tabbedPane.add("Param", new JScrollPane(propertiesTableParam.getTable()));
		tabbedPane.add("Nodes", d_nodePane.getPanel());
		tabbedPane.add("Elevators", d_elevatorPane.getPanel());
		tabbedPane.add("Navigate mesh", navigateMeshScrollPane);
		tabbedPane.add("Locally quickest", localPanel);
		tabbedPane.addTab("Lane behavior", new JScrollPane(d_laneBehaviorTable.getTable()));
		tabbedPane.add("Vehicle agent", new JScrollPane(d_vehicleAgentTable.getTable()));
		tabbedPane.add("Assisted Evac Client", new JScrollPane(d_assistedEvacClientTable.getTable()));
		tablesPanel.add(tabbedPane, BorderLayout.CENTER);

		return tablesPanel;
	}

	/**
	 * Fills every agent-specific table from occAgent, or blanks them all when it is null. The
	 * global, elevator and node tables are refreshed in both cases from the engine and the current
	 * pane selections.
	 */
	public void updateTables(OccAgent occAgent)
	{
		d_selectedAgent = occAgent;

		if(d_selectedAgent != null)
		{
			d_nameLbl.setText(d_selectedAgent.getOcc().name);
			d_propertiesTableOccupants.update(d_selectedAgent.getOcc());
			d_navigateMeshTable.update(d_selectedAgent.getOcc());
			d_navigateMeshTableMaxSpeeds.update(d_selectedAgent.getOcc());
			d_locallyQuickestTable.update(d_selectedAgent.getOcc());
			d_locallyQuickestDoorsTable.update(d_selectedAgent);

			// Non-vehicle agents clear the vehicle table, so it never shows the previous
			// selection's data.
			if(d_selectedAgent instanceof VehicleAgent)
			{
				VehicleAgent vehicleAgent = (VehicleAgent)d_selectedAgent;	
				d_vehicleAgentTable.update(vehicleAgent);
			}
			else
				d_vehicleAgentTable.update(null);

			// The assisted-evacuation table is filled only when the agent carries that module and
			// is cleared otherwise.
			if(d_selectedAgent.getAssistedEvacClientModule().isPresent())
			{
				AssistedEvacClientAgent assistedEvacClientAgent = d_selectedAgent.getAssistedEvacClientModule().get();
				d_assistedEvacClientTable.update(assistedEvacClientAgent);
			}
			else
				d_assistedEvacClientTable.update(null);

			// Lane behavior table
			LaneBehavior lb = null;
			// Lane behaviour comes from the knowledge base's debug-object store under the key
			// "LANE_BEHAVIOR"; if nothing is stored, the table is cleared.
			Serializable o = d_engine.getKB().getProps().getDbgObj(d_selectedAgent.getOcc(), "LANE_BEHAVIOR");
			if(o != null)
				lb = (LaneBehavior)o;
			d_laneBehaviorTable.update(lb);
		}
		else
		{
			d_nameLbl.setText("");
			d_propertiesTableOccupants.update(null);
			d_navigateMeshTable.update(null);
			d_navigateMeshTableMaxSpeeds.update(null);
			d_locallyQuickestTable.update(null);
			d_locallyQuickestDoorsTable.update(null);
			d_laneBehaviorTable.update(null);
			d_vehicleAgentTable.update(null);
			d_assistedEvacClientTable.update(null);
		}
		d_propertiesTableGlobal.update(d_engine);
		d_propertiesTableElevator.update(d_elevatorPane.getSelection());
		d_propertiesTableNode.update(d_nodePane.getSelection());
	}

	/**
	 * One toolbar button per cursor tool offered by the GL view, taken from the view's tool
	 * manager.
	 */
	private JToolBar createToolsToolBar()
	{
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.setRollover(false);
		Utils.noToolBarFocus(bar);

		for(CursorTool ct : d_glView.getTools())
			bar.add(d_glView.getToolMgr().getToolbarButton(ct));

		return bar;
	}

	/**
	 * Walks d_filters in order. A toggle whose group id is zero or more joins a ButtonGroup
	 * created on first use for that id, so toggles sharing an id become mutually exclusive. Every
	 * FilterAction built in the constructor takes group -1, so each of those buttons stays
	 * independent.
	 */
	private JToolBar createActionToolBar()
	{
		JToolBar bar = new JToolBar();
		bar.setRollover(false);
		bar.setFloatable(false);
		Utils.noToolBarFocus(bar);
		
		Map<Integer, ButtonGroup> btnGroups = new HashMap<Integer, ButtonGroup>();

		for(Object o : d_filters)
		{
			if(o instanceof String)
				bar.add(new guiLabel((String)o));
			else if(o == null)
				bar.addSeparator();
			else if(o instanceof BoolAction)
			{
				BoolAction a = (BoolAction)o;
				JToggleButton btn = new JToggleButton(a);
				int groupID = a.getGroupID();
				if(groupID >= 0)
				{
					ButtonGroup btnGroup = btnGroups.get(groupID);
					if(btnGroup == null)
					{
						btnGroup = new ButtonGroup();
						btnGroups.put(groupID, btnGroup);
					}
					btnGroup.add(btn);
				}
				bar.add(btn);
			}
		}

		return bar;
	}

	/**
	 * Builds the bottom strip with cursor coordinates, reset view, simulation controls and
	 * occupant selection. Listeners write straight into the engine and its Param.
	 */
	private guiPanel createControlPanel(Engine engine)
	{
		guiPanel mainPanel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 6));

		// delay field
		final guiIntField slowerFld = new guiIntField(engine.getParam().slower);
		slowerFld.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e)
			{

				if(e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					if(slowerFld.validateData(false, false))
					{
						engine.getParam().slower = (Integer)slowerFld.getValue();
						slowerFld.selectAll();
					}
				}
			}
		});
		slowerFld.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e)
			{
				slowerFld.selectAll();
			}
			public void focusLost(FocusEvent e)
			{
				if(slowerFld.validateData(false, false))

				{
					engine.getParam().slower = (Integer)slowerFld.getValue();
					slowerFld.selectAll();
				}
			}
		});
		

		// pause/play
		d_pausePlayButton = new JButton();
		updatePausePlayButton();
		d_pausePlayButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The text is set to the state after the toggle, so "||" means the engine is now
				// running.
				if(engine.isPaused())
				{
					d_pausePlayButton.setText("||");
					engine.resume();
				}
				else
				{
					d_pausePlayButton.setText(">");
					engine.pause();
				}
			}
		});

		// sim time label
		d_simTimeLabel = new JLabel("Sim Time (s): " + Global.format(d_engine.t()));
		d_simTimeLabel.setPreferredSize(new Dimension(150, 10));

		// next dt
		JButton stepButton = new JButton("Step");
		stepButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if(d_engine.isPaused())
					d_engine.resume();
				d_engine.getKB().addEvent(d_engine.t(), new EngineOp.PauseEngine());
			}
		});

		// pause time input and button
		final guiDoubleField d_pauseTimeTextBox = new guiDoubleField(0.0);
		final JButton pauseTimeButton = new JButton("Pause at this time");
		pauseTimeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// subtract the current time step
					double pauseTime = Double.parseDouble(d_pauseTimeTextBox.getText()) - d_engine.getCurrentDt();

					if(pauseTime >= d_engine.t())
					{
						d_pauseTimeTextBox.setForeground(Color.black);
						d_engine.getKB().addEvent(pauseTime, new EngineOp.PauseEngine());
					}
					else
					{
						d_pauseTimeTextBox.setForeground(Color.red);
					}
				}
				catch(NumberFormatException e1)
				{
					d_pauseTimeTextBox.setForeground(Color.red);
				}
			}
		});
		// Remembers the text on focus gain and clicks the pause button on focus loss only if the
		// text changed, so tabbing through leaves the schedule alone.
		d_pauseTimeTextBox.addFocusListener(new FocusAdapter() {
			private String pauseTimeOrigValue;

			public void focusGained(FocusEvent e)
			{
				d_pauseTimeTextBox.selectAll();
				pauseTimeOrigValue = d_pauseTimeTextBox.getText();
			}
			public void focusLost(FocusEvent e)
			{
				// only do something if value has changed
				if(!d_pauseTimeTextBox.getText().equals(pauseTimeOrigValue))
				{
					pauseTimeButton.doClick();
				}
			}
		});
		d_pauseTimeTextBox.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					pauseTimeButton.doClick();
				}
			}
		});


		// text box and button for selecting agent
		final JTextField selectAgentFld = new JTextField("occupant's name or id", 15);
		selectAgentFld.setSize(40, selectAgentFld.getHeight());
		selectAgentFld.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e)
			{
				selectAgentFld.selectAll();
				selectAgentFld.setForeground(Color.BLACK);
			}
		});
		final JButton selectAgentButton = new JButton("Select");
		
		selectAgentFld.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					selectAgentButton.doClick();
				}
			}
		});
		// Every active agent whose name equals the text is selected and shown, and all others are
		// deselected. If several share the name, the last one checked ends in the tables. The id
		// match is used only when no name matched, so if one agent is named "12" and another has
		// id 12, the named one wins. With neither match, the field turns red and the selection is
		// left cleared.
		selectAgentButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				String agentID = selectAgentFld.getText();

				boolean found = false;
				OccAgent guid_agent = null;
				for(OccAgent a : engine.getKB().getActiveAgents())
				{
					if(a.getOcc().name.equals(agentID)) // is text a name of an agent?
					{
						a.setSelected(true);
						updateTables(a);
						found = true;
						selectAgentFld.setForeground(Color.BLACK);
					}
					else
						a.setSelected(false);

					if(("" + a.getId()).equals(agentID))
						guid_agent = a;
				}

				if(!found && guid_agent != null) // did user enter an id?
				{
					guid_agent.setSelected(true);
					updateTables(guid_agent);
					selectAgentFld.setForeground(Color.BLACK);
				}

				if(!found && guid_agent == null) // no matching agent
					selectAgentFld.setForeground(Color.RED);

				// Redraws so selection highlighting changes appear at once, even when the engine
				// is paused.
				d_glView.render();
			}
		});

		JPanel selectAgentPanel = new JPanel();
		selectAgentPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Select occupant"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		selectAgentPanel.add(selectAgentButton);
		selectAgentPanel.add(selectAgentFld);


		JPanel controlsPanel = new JPanel();
		controlsPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Control simulation"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		controlsPanel.add(d_pausePlayButton);
		controlsPanel.add(stepButton);
		controlsPanel.add(new guiLabel("Delay (ms):"));
		controlsPanel.add(slowerFld);
		controlsPanel.add(d_simTimeLabel);
		controlsPanel.add(pauseTimeButton);
		controlsPanel.add(d_pauseTimeTextBox);

		JPanel coordinatesPanel = new JPanel();
		coordinatesPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Cursor position"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		// Filled by updateCoordinates as the cursor moves.
		cursorXLabel = new JLabel("x: ");
		cursorYLabel = new JLabel("y: ");
		coordinatesPanel.add(cursorXLabel);
		coordinatesPanel.add(cursorYLabel);
		coordinatesPanel.setPreferredSize(new Dimension(100, 65));
		
		JButton resetViewButton = new JButton("Reset View");
		// Delegates entirely to the view's own resetView.
		resetViewButton.addActionListener(e -> d_glView.resetView());
		JPanel viewPanel = new JPanel();
		viewPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("View"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		viewPanel.add(resetViewButton);

		mainPanel.add(coordinatesPanel);
		mainPanel.add(viewPanel);
		mainPanel.add(controlsPanel);
		mainPanel.add(selectAgentPanel);

		return mainPanel;
	}

	/**
	 * Per-frame refresh. The view shows the renderables it is given, then every table and the time
	 * and pause labels are reread from the engine.
	 */
	public void render(List<?> updatedRends)
	{
		d_glView.show(updatedRends);

		updateTables(d_selectedAgent);

		d_simTimeLabel.setText("Sim Time (s): " + Global.format(d_engine.t()));
		updatePausePlayButton();
	}

	/**
	 * Keeps the button text in line with the engine, including pauses triggered by queued
	 * PauseEngine events rather than by the button.
	 */
	private void updatePausePlayButton()
	{
		String text = d_engine.isPaused() ? ">" : "||";
		d_pausePlayButton.setText(text);
	}

	/**
	 * Always picks the first entry of the local screen devices array.
	 */
	private static GraphicsDevice getGD()
	{
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
	}

	private static PixelFormat getPF()
	{
		return new PixelFormat();
	}

	public GLView getD_glView()
	{
		return d_glView;
	}

	/**
	 * Shows only the x and y of the point; z is ignored.
	 */
	public void updateCoordinates(Point3d pt)
	{
		cursorXLabel.setText("x: " + Global.format(pt.x));
		cursorYLabel.setText("y: " + Global.format(pt.y));
	}

	/**
	 * Toggle for fast search on the density-field renderer, found in the view's REND_MAP by the
	 * VorDensityField class. It starts selected, belongs to no group, and redraws after each
	 * change.
	 */
	private class VDFFastSearchAction extends BoolAction
	{
		public VDFFastSearchAction()
		{
			super("FS", true, -1);
		}

		protected void stateChanged()
		{
			((RendVorDensityField)d_glView.REND_MAP.get(VorDensityField.class)).setFastSearch(isSelected());
			d_glView.render();
		}
	}

	/**
	 * Interpolation choice for the density-field renderer. All instances share group 1, so they
	 * act as radio buttons, and the one matching VorDensityField.DEF_INTERP starts selected. Only
	 * the newly selected button applies its interpolation, because the button being deselected
	 * also reports a change; both redraw.
	 */
	private class VDFFilterAction extends BoolAction
	{
		private final VorDensityField.Interpolation d_interp;

		public VDFFilterAction(String name, VorDensityField.Interpolation interp)
		{
			super(name, interp == VorDensityField.DEF_INTERP, 1);
			d_interp = interp;
		}

		protected void stateChanged()
		{
			if(isSelected())
			{
				((RendVorDensityField)d_glView.REND_MAP.get(VorDensityField.class)).setInterp(d_interp);
			}
			d_glView.render();
		}
	}

	/**
	 * Display toggle for one renderer class. Its predicate is registered on the view while the
	 * button is off and removed while it is on. The shorter constructors default the predicate to
	 * DisplayFilter.FILTER_ALL and the group to -1.
	 */
	private class FilterAction extends BoolAction
	{
		private final Class<?> d_filterType;
		private final Predicate d_filter;

		public FilterAction(String name, Class<?> filterType, boolean defaultSelected)
		{
			this(name, filterType, DisplayFilter.FILTER_ALL, defaultSelected);
		}

		public FilterAction(String name, Class<?> filterType, boolean defaultSelected, int groupId)
		{
			this(name, filterType, DisplayFilter.FILTER_ALL, defaultSelected, groupId);
		}

		public FilterAction(String name, Class<?> filterType, Predicate<?> filter, boolean defaultSelected)
		{
			this(name, filterType, filter, defaultSelected, -1);
		}

		public FilterAction(String name, Class<?> filterType, Predicate<?> filter, boolean defaultSelected, int groupId)
		{
			super(name, defaultSelected, groupId);

			d_filterType = filterType;
			d_filter = filter;

			// Registering at construction for buttons that start off makes the first frame match
			// the button state without waiting for a click.
			if(!defaultSelected)
				d_glView.getFilters().registerFilter(d_filterType, d_filter);
		}

		protected void stateChanged()
		{
			if(!isSelected())
				d_glView.getFilters().registerFilter(d_filterType, d_filter);
			else
				d_glView.getFilters().removeFilter(d_filterType);
			d_glView.render();
		}
	}

	/**
	 * BooleanAction with a group id that createActionToolBar reads; a negative id means the button
	 * joins no ButtonGroup.
	 */
	private class BoolAction extends BooleanAction
	{
		private int d_groupId;

		public BoolAction(String name, boolean defaultSelected, int groupId)
		{
			super(name, defaultSelected);
			d_groupId = groupId;
		}

		protected int getGroupID()
		{
			return d_groupId;
		}
	}
}
