/* Stand-in for the maker's thunderheadeng.gui.guiLabel: a plain JLabel. */
package thunderheadeng.gui;

import javax.swing.JLabel;

public class guiLabel extends JLabel
{
	public guiLabel(String text)
	{
		super(text);
	}
}
