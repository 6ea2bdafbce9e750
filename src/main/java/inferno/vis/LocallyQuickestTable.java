/*
 * Shows, for one selected occupant, the locally-quickest debug data that the KB's props hold for
 * it: one row per candidate local target with its global target, distances and time estimates,
 * under a bold label naming the occupant. update reads four debug objects (target costs, target
 * infos, target evaluations, best target) and builds rows only when infos, evaluations and best
 * are all present. addRows sizes the value array to the info map and calls addRow once per entry,
 * and findTcc pairs each target with its cost comparer. The shared counter d_rowIndex is reset
 * when target infos arrive and advanced by each addRow, so rows are written from 0 in map
 * iteration order.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest.AdditionalTimeEstType;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetCostComparer;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetEval;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import thunderheadeng.util.Global;

public class LocallyQuickestTable extends AbstractTable
{
	/**
	 * Source of the props that hold the per-occupant debug objects.
	 */
	private KB																			d_kb;
	private String																	d_selectedAgentName;
	private JPanel																	d_panel	= new JPanel(new BorderLayout());
	private JLabel																	d_label	= new JLabel("Showing results for: ");
	/**
	 * Next row for addRow to write; reset to 0 in update and incremented once per added row.
	 */
	private int																			d_rowIndex;

	public LocallyQuickestTable(KB kb)
	{
		this.d_kb = kb;

		d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
		d_panel.add(d_label, BorderLayout.NORTH);
		d_panel.add(new JScrollPane(d_table), BorderLayout.CENTER);
	}

	@Override
	public void initModel(String className) throws SecurityException, ClassNotFoundException
	{
		d_columnNames = new String[] { "local target", "global target", "local dist", "global dist", "total dist", "local time", "global time", "total time" };
		// A single empty placeholder row until update supplies data.
		d_values = new Object[1][d_columnNames.length];
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(List<Object> objects)
	{
		if (objects != null)
		{
			IProps props = d_kb.getProps();
			// Only the first element is used, and it must be an Occupant.
			Occupant agentOcc = (Occupant) objects.get(0);
			// @formatter:off
			List<TargetCostComparer> targetCosts2 = null;
			Map<ILocalTarget, TargetInfo> targetInfos2 = null;
			Map<ILocalTarget, TargetEval> targetEvals2 = null;
			ILocalTarget best2 = null;
			// @formatter:on

			// target costs
			Serializable costs2 = props.getDbgObj(agentOcc, "LOCQUICKEST_TARGETCOSTS");
			// The cast does not check element types, so a list of another type would only fail
			// later when elements are read as TargetCostComparer.
			if (costs2 != null)
				targetCosts2 = (List<TargetCostComparer>) costs2;

			// target info
			Serializable obj2 = props.getDbgObj(agentOcc, "LOCQUICKEST_TARGETINFO");
			if (obj2 != null)
			{
				targetInfos2 = (Map<ILocalTarget, TargetInfo>) obj2;
				// Restarting at row 0 lets the new rows overwrite the previous agent's rows from
				// the top.
				d_rowIndex = 0;
			}

			// target eval
			Serializable targetEvals = props.getDbgObj(agentOcc, "LOCQUICKEST_TARGETEVALS");
			if (targetEvals != null)
				targetEvals2 = (Map<ILocalTarget, TargetEval>) targetEvals;

			// best target
			obj2 = props.getDbgObj(agentOcc, "LOCQUICKEST_BEST");
			if (obj2 != null)
				best2 = (ILocalTarget) obj2;

			// Target costs may be null; findTcc then returns null and addRow falls back to the
			// evaluation's path length estimate.
			if (targetInfos2 != null && best2 != null && targetEvals2 != null)
			{
				addRows(agentOcc, targetInfos2, targetCosts2, best2, targetEvals2);

				// update label
				d_selectedAgentName = agentOcc.name;
				updateLabel();
			}

			d_table.repaint();
		}
		else
		{
			// With no object selected, the table goes back to one empty row and the label loses
			// the agent name.
			d_values = new Object[1][d_columnNames.length];
			d_selectedAgentName = "";
			updateLabel();
			d_table.repaint();
		}
	}//update

	private void addRows(Occupant occ, Map<ILocalTarget, TargetInfo> targetInfos2, List<TargetCostComparer> targetCosts2, ILocalTarget best2, Map<ILocalTarget, TargetEval> targetEvals2)
	{
		// Highlight is cleared first and set again by addRow only when it meets the best target,
		// so it stays -1 if best is not among the info keys.
		d_table.putClientProperty("HIGHLIGHTED_ROW", -1);

		// One row per info entry, and every column of each row is filled by addRow.
		d_values = new Object[targetInfos2.size()][d_columnNames.length];

		for (Entry<ILocalTarget, TargetInfo> e : targetInfos2.entrySet())
			addRow(occ, e.getKey(), e.getValue(), findTcc(e.getKey(), targetCosts2), best2, targetEvals2.get(e.getKey()));
	}

	/**
	 * Linear search by equals for the first comparer whose target matches; returns null when the
	 * list is null or nothing matches.
	 */
	private TargetCostComparer findTcc(ILocalTarget target, List<TargetCostComparer> targetCosts)
	{
		if (targetCosts == null)
			return null;

		for (TargetCostComparer tcc : targetCosts)
			if (tcc.target.equals(target))
				return tcc;

		return null;
	}

	private void addRow(Occupant occ, ILocalTarget target, TargetInfo ti, TargetCostComparer tcc, ILocalTarget best, TargetEval te)
	{
		if (target.equals(best))
			d_table.putClientProperty("HIGHLIGHTED_ROW", d_rowIndex);

		int j = 0;
		d_table.setValueAt(target, d_rowIndex, j++);
		d_table.setValueAt(ti.target, d_rowIndex, j++);

		if (tcc != null)
		{
			// Total local time with no additional estimate, then its two parts, shown below as q
			// (v1) and t (v2).
			double totalTime1 = tcc.localTimeEst.getTotalTimeEst(AdditionalTimeEstType.NONE);
			double totalTime2 = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.NONE).v1;
			double totalTime3 = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.NONE).v2;

			// The same three values including the TRANSPORT_DOOR estimate, used for the elev part
			// of the cell.
			double elevWaitingTime = tcc.localTimeEst.getTotalTimeEst(AdditionalTimeEstType.TRANSPORT_DOOR);
			double elevTotalTime1 = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.TRANSPORT_DOOR).v1;
			double elevTotalTime2 = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.TRANSPORT_DOOR).v2;

			d_table.setValueAt(Global.format(tcc.localDist), d_rowIndex, j++);
			d_table.setValueAt(Global.format(ti.tailInfo.dist), d_rowIndex, j++);
			d_table.setValueAt(Global.format(tcc.localDist + ti.tailInfo.dist), d_rowIndex, j++);
			// The elev bracket is appended only when the two totals differ; e.g. totals 12 and 15
			// give the plain time text followed by an elev part for 15, while equal totals give
			// the plain text alone.
			if (totalTime1 != elevWaitingTime)
				d_table.setValueAt(Global.format(totalTime1) + " (q: " + Global.format(totalTime2) + ", t: " + Global.format(totalTime3) + ")" + " [elev: " + Global.format(elevWaitingTime) + " (q: "
						+ Global.format(elevTotalTime1) + ", t: " + Global.format(elevTotalTime2) + ")" + "]", d_rowIndex, j++);
			else
				d_table.setValueAt(Global.format(totalTime1) + " (q: " + Global.format(totalTime2) + ", t: " + Global.format(totalTime3) + ")", d_rowIndex, j++);
			d_table.setValueAt(Global.format(ti.getTailTime(occ)), d_rowIndex, j++);
			// Total time is the local total without additional estimate plus the global tail time
			// for this occupant.
			d_table.setValueAt(Global.format(totalTime1 + ti.getTailTime(occ)), d_rowIndex, j++);
		}
		else
		{
			// Without a cost comparer the local distance is the evaluation's path length estimate,
			// written unformatted, and both times that need the local estimate show NA.
			d_table.setValueAt(te.pathLenEst, d_rowIndex, j++);
			d_table.setValueAt(Global.format(ti.tailInfo.dist), d_rowIndex, j++);
			d_table.setValueAt(te.pathLenEst + ti.tailInfo.dist, d_rowIndex, j++);
			d_table.setValueAt("NA", d_rowIndex, j++);
			d_table.setValueAt(Global.format(ti.getTailTime(occ)), d_rowIndex, j++);
			d_table.setValueAt("NA", d_rowIndex, j++);
		}

		// Fired after every row so the model's listeners see each new row.
		d_tableModel.fireTableDataChanged();

		d_rowIndex++;
	}

	private void updateLabel()
	{
		d_label.setText("Showing results for: " + d_selectedAgentName);
	}

	public Component getPanel()
	{
		return d_panel;
	}
}
