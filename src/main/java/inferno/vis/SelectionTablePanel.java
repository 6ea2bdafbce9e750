/*
 * Puts a property table under a combo box of sorted names; picking a name looks it up in the map
 * and passes the mapped object to the table's update, so the table shows that node. The table is
 * updated once for the initial selection, and a renderer shows each name as a tooltip.
 */
package inferno.vis;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SelectionTablePanel
{
	private JPanel																				panel;
	private JComboBox<String>															comboBox;
	private HashMap<String, Object>														map;

	public SelectionTablePanel(AbstractPropertiesTable table, String[] propNames, HashMap<String, Object> map)
	{
		this.map = map;

		// sort names
		Arrays.sort(propNames);

		// create the combo box
		comboBox = new JComboBox<String>(propNames);
		// Fixes the width from the prototype string; longer names are cut off, and the tooltip
		// then shows the full name.
		comboBox.setPrototypeDisplayValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxx");//fixed width independent of the selection
		final AbstractPropertiesTable propertiesTable = table;
		// With an empty name array the selection is null, so the table gets map.get(null).
		table.update(map.get(comboBox.getSelectedItem()));
		comboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				propertiesTable.update(map.get(comboBox.getSelectedItem()));
			}
		});
		comboBox.setMaximumRowCount(30);
		// add tooltip to elements of the combobox
		ComboboxToolTipRenderer renderer = new ComboboxToolTipRenderer();
		comboBox.setRenderer(renderer);
		List<String> tools = Arrays.asList(propNames);
		renderer.setTooltips(tools);

		JPanel comboLabelPanel = new JPanel(new BorderLayout());
		comboLabelPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Select a node"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		comboLabelPanel.add(comboBox, BorderLayout.CENTER);

		this.panel = new JPanel(new BorderLayout());
		this.panel.add(comboLabelPanel, BorderLayout.NORTH);
		this.panel.add(new JScrollPane(table.getTable()), BorderLayout.CENTER);
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public Object getSelection()
	{
		// Null when nothing is selected or the name has no map entry.
		return map.get(comboBox.getSelectedItem());
	}

	/**
	 * List cell renderer that shows a tooltip for each combo box item.
	 */
	public class ComboboxToolTipRenderer extends DefaultListCellRenderer
	{
		List<String>	tooltips;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			JComponent component = (JComponent) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			// Index -1 is the combo box's own display cell, which gets no tooltip; only popup list
			// items do.
			if (-1 < index && null != value && null != tooltips)
				list.setToolTipText(tooltips.get(index));

			return component;
		}

		public void setTooltips(List<String> tooltips)
		{
			this.tooltips = tooltips;
		}
	}
}
