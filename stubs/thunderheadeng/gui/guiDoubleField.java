/* Stand-in for the maker's thunderheadeng.gui.guiDoubleField: a text field for a real number; its
 * callers read and parse the text themselves. */
package thunderheadeng.gui;

import javax.swing.JTextField;

public class guiDoubleField extends JTextField
{
	public guiDoubleField(double value)
	{
		super(String.valueOf(value), 6);
	}
}
