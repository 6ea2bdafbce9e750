/* Stand-in for the maker's thunderheadeng.gui.Utils: small Swing helpers. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JToolBar;

public class Utils
{
	/** Keeps the tool bar and its buttons, also those added later, from taking the keyboard focus. */
	public static void noToolBarFocus(JToolBar bar)
	{
		bar.setFocusable(false);
		for(Component c : bar.getComponents())
			c.setFocusable(false);
		bar.addContainerListener(new ContainerAdapter()
		{
			@Override
			public void componentAdded(ContainerEvent e)
			{
				e.getChild().setFocusable(false);
			}
		});
	}
}
