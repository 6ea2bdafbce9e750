/* Stand-in for the maker's thunderheadeng.gui.guiPanel: a plain JPanel. */
package thunderheadeng.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class guiPanel extends JPanel
{
	public guiPanel()
	{
	}

	public guiPanel(LayoutManager layout)
	{
		super(layout);
	}
}
