/* Stand-in for the maker's thunderheadeng.scene3d.navtools.CursorTool: a named tool of a 3D view that
 * handles the view's mouse events while it is the active tool, with its own mouse cursor. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;

public abstract class CursorTool extends MouseAdapter
{
	private final String d_name;
	private final Cursor d_cursor;

	protected CursorTool(String name, int cursorType)
	{
		d_name = name;
		d_cursor = Cursor.getPredefinedCursor(cursorType);
	}

	public String getName()
	{
		return d_name;
	}

	public Cursor getCursor()
	{
		return d_cursor;
	}
}
