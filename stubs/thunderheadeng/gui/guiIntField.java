/* Stand-in for the maker's thunderheadeng.gui.guiIntField: a text field for a whole number. */
package thunderheadeng.gui;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class guiIntField extends JTextField
{
	public guiIntField(int value)
	{
		super(String.valueOf(value), 6);
	}

	/** The number in the field, or null if the field is empty. */
	public Integer getValue()
	{
		String text = getText().trim();
		return text.isEmpty() ? null : Integer.valueOf(text);
	}

	/** Tells whether the field holds a whole number (or is empty, where that is allowed); if not and
	 * showError is set, says so in a message box. */
	public boolean validateData(boolean showError, boolean allowEmpty)
	{
		boolean ok;
		try
		{
			ok = getValue() != null || allowEmpty;
		}
		catch(NumberFormatException e)
		{
			ok = false;
		}
		if(!ok && showError)
			JOptionPane.showMessageDialog(this, "\"" + getText() + "\" is not a whole number.", "Invalid value", JOptionPane.ERROR_MESSAGE);
		return ok;
	}
}
