/*
 * Shows, for the selected occupant, a per-direction cost breakdown read from a NavigateMeshData
 * debug object: a direction column, one column per Behavior and a total column. The cost values
 * and the total come from two functions passed in, so one class can display different projections
 * of the same DirData. update blanks the table, writes one row per DirData, highlights the best
 * direction and, when enabled, fills a list of high-cost occupants. Selecting a name in that list
 * marks the matching active agent as selected, re-renders the GL view and refreshes the window's
 * tables.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.NavigateMeshData;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

public class NavigateMeshTable extends AbstractTable
{
	private JList<String>																	d_highCostOccsList;
	private KB																				d_kb;
	private GLWindow																	d_glWindow;
	private String																		d_selectedAgentName;
	private JPanel																		d_panel	= new JPanel(new BorderLayout());
	private JLabel																		d_label;
	/**
	 * Maps a DirData to the per-behavior values written after the dir column.
	 */
	private Function<NavigateMeshData.DirData, double[]>	d_getDirData;
	/**
	 * Maps a DirData to the value in the last column.
	 */
	private Function<NavigateMeshData.DirData, Double>		d_getTotal;
	/**
	 * When false the high-cost list is never created, so every use of d_highCostOccsList is
	 * guarded by this flag.
	 */
	private boolean																		d_showHighCostOccs;
	private String																		d_msg;

	public NavigateMeshTable(KB kb, GLWindow glWindow, Function<NavigateMeshData.DirData, double[]> getDirData, Function<NavigateMeshData.DirData, Double> getTotal, String msg, boolean showHighCostOccs)
	{
		d_kb = kb;
		d_glWindow = glWindow;
		d_getDirData = getDirData;
		d_getTotal = getTotal;
		d_msg = msg;
		d_showHighCostOccs = showHighCostOccs;

		d_label = new JLabel(d_msg + ", showing results for: ");
		d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
		d_panel.add(d_label, BorderLayout.NORTH);

		JScrollPane tableScrollPane = new JScrollPane(d_table);
		// Keeps the preferred width but fixes the height at 330 pixels.
		tableScrollPane.setPreferredSize(new Dimension(tableScrollPane.getPreferredSize().width, 330));
		d_panel.add(tableScrollPane, BorderLayout.CENTER);

		if (d_showHighCostOccs)
		{
			d_highCostOccsList = new JList<>();
			d_highCostOccsList.setPreferredSize(new Dimension(100, 100));
			d_highCostOccsList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			d_highCostOccsList.setName("High cost occupants");
			d_highCostOccsList.addListSelectionListener(new ListSelectionListener()
			{
				@Override
				public void valueChanged(ListSelectionEvent e)
				{
					// Null when the selection is cleared, e.g. by update with no object, and then
					// nothing changes.
					String occName = d_highCostOccsList.getSelectedValue();
					if (occName != null)
						for (OccAgent agent : d_kb.getActiveAgents())
							if (agent.getOcc().name.equals(occName))
							{
								// Each matching agent is selected, the view re-rendered and the
								// tables refreshed for it, and every other active agent is
								// deselected.
								agent.setSelected(true);
								d_glWindow.getD_glView().render();
								d_glWindow.updateTables(agent);
							}
							else
								agent.setSelected(false);
				}
			});

			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("High cost occupants"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

			panel.add(d_highCostOccsList, BorderLayout.WEST);

			d_panel.add(panel, BorderLayout.SOUTH);
		}//if
	}

	@Override
	public void initModel(String className) throws SecurityException, ClassNotFoundException
	{
		List<String> columnNames = new ArrayList<>();

		columnNames.add("dir");

		NavigateMeshData.Behavior[] behaviors = NavigateMeshData.Behavior.values();
		for (NavigateMeshData.Behavior behavior : behaviors)
			columnNames.add(behavior.desc);
		
		columnNames.add("total");

		// Columns: dir, then one per Behavior in declaration order, then total.
		d_columnNames = (String[]) theUtil.toArray(columnNames, String.class);

		// Fifteen preallocated rows; addRow writes rows by index from 0.
		d_values = new Object[15][d_columnNames.length];
	}

	@Override
	public void update(List<Object> objects)
	{
		if (objects != null)
		{
			// Blanking first keeps rows from a previous agent with more directions from staying
			// visible.
			clearTable();

			IProps props = d_kb.getProps();
			Occupant agentOcc = (Occupant) objects.get(0);

			//navigate mesh data
			int i = 0;
			Serializable obj = props.getDbgObj(agentOcc, "NAVMESH_DIR");
			if (obj != null)
			{
				NavigateMeshData navigateMeshData = (NavigateMeshData) obj;
				for (NavigateMeshData.DirData dd : navigateMeshData.getData())
					addRow(dd, i++);
				d_selectedAgentName = agentOcc.name;
				// If the agent has no NAVMESH_DIR object, the table stays blank and the label
				// keeps the previous agent name.
				updateLabel();

				// The best direction's index is stored under HIGHLIGHTED_ROW; it lines up with the
				// row because rows are written in getData order from 0.
				d_table.putClientProperty("HIGHLIGHTED_ROW", navigateMeshData.getBestDirIndex());
				d_table.repaint();

				// update list of high cost occupants
				Collection<OccAgent> highCostOccs = navigateMeshData.getHighCostOccs();
				showHighCostOccs(highCostOccs);
			}

		}
		else
		{
			clearTable();
			d_selectedAgentName = "";
			updateLabel();

			if (d_showHighCostOccs)
				d_highCostOccsList.clearSelection();

			// -1 clears the highlight.
			d_table.putClientProperty("HIGHLIGHTED_ROW", -1);

			d_table.repaint();
		}
	}

	private void clearTable()
	{
		// Writes an empty string into every cell rather than removing rows, so the row count stays
		// the same.
		for (int i = 0; i < d_table.getRowCount(); i++)
			for (int j = 0; j < d_table.getColumnCount(); j++)
				d_table.setValueAt("", i, j);
	}

	private void updateLabel()
	{
		d_label.setText(d_msg + ": " + "showing results for: " + d_selectedAgentName);
	}

	private void addRow(NavigateMeshData.DirData dd, int i)
	{
		// @formatter:off
		int j = 0;
		d_table.setValueAt(format(dd.dir), i, j++);
		// Writes dd.costs.length values after the dir cell, so the array returned by d_getDirData
		// must have at least that many entries; the total goes in the column after the last one.
		for (int k = 0; k < dd.costs.length; k++)
			d_table.setValueAt(Global.format(d_getDirData.apply(dd)[k]), i, j++);
		d_table.setValueAt(Global.format(d_getTotal.apply(dd).doubleValue()), i, j++);
		// @formatter:on
	}

	private void showHighCostOccs(Collection<OccAgent> highCostOccs)
	{
		if (!d_showHighCostOccs)
			return;

		DefaultListModel<String> highCostOccsModel = new DefaultListModel<String>();
		// A new model per call replaces the previous names, in the collection's iteration order.
		highCostOccs.forEach(e -> highCostOccsModel.addElement(e.getOcc().name));
		d_highCostOccsList.setModel(highCostOccsModel);
	}

	public JList<?> getHighCostOccsList()
	{
		return d_highCostOccsList;
	}

	public Component getPanel()
	{
		return d_panel;
	}
}
