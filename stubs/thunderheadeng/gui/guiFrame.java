/* Stand-in for the maker's thunderheadeng.gui.guiFrame: the programs' top-level window, a plain JFrame. */
package thunderheadeng.gui;

import javax.swing.JFrame;

public class guiFrame extends JFrame
{
	public guiFrame(String title)
	{
		super(title);
	}
}
