/* Stand-in for the maker's thunderheadeng.gui.BooleanAction: an action with an on/off state, kept
 * under Action.SELECTED_KEY so that toggle buttons made from it follow and set it. */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class BooleanAction extends AbstractAction
{
	public BooleanAction(String name, boolean selected)
	{
		super(name);
		putValue(SELECTED_KEY, selected);
		addPropertyChangeListener(e -> {
			if(SELECTED_KEY.equals(e.getPropertyName()))
				stateChanged();
		});
	}

	public boolean isSelected()
	{
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	/** Called after the state has changed; subclasses act on it here. */
	protected void stateChanged()
	{
	}

	/** The state change itself is what counts; see {@link #stateChanged()}. */
	@Override
	public void actionPerformed(ActionEvent e)
	{
	}
}
