/* Stand-in for the maker's thunderheadeng.gui.GridBagHelper: lays out rows of components in a
 * container with a GridBagLayout. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

public class GridBagHelper
{
	/** Space in pixels above every row but the first. */
	public int d_rowSpace = 0;

	private final Container d_container;
	private int d_row = 0;

	public GridBagHelper(Container container)
	{
		d_container = container;
		container.setLayout(new GridBagLayout());
	}

	/** Adds a row. Format: the components, then optionally the column of the first one (an Integer,
	 * 0 if left out) and the horizontal weight of the last one, which fills its cell across (a Double,
	 * 1.0 if left out). */
	public void addRow(Object[] row)
	{
		int n = 0;
		while(n < row.length && row[n] instanceof Component)
			n++;
		int col = 0;
		double weight = 1.0;
		for(int i = n; i < row.length; i++)
		{
			if(row[i] instanceof Integer)
				col = (Integer)row[i];
			else if(row[i] instanceof Double)
				weight = (Double)row[i];
		}

		for(int i = 0; i < n; i++)
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = col + i;
			c.gridy = d_row;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(d_row > 0 ? d_rowSpace : 0, i > 0 ? 4 : 0, 0, 0);
			if(i == n - 1)
			{
				c.weightx = weight;
				c.fill = GridBagConstraints.HORIZONTAL;
			}
			d_container.add((Component)row[i], c);
		}
		d_row++;
	}

	/** Closes the rows with a filler that takes the spare height, so the rows keep to the top. */
	public void finalizeRows()
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = d_row++;
		c.weighty = 1.0;
		d_container.add(Box.createGlue(), c);
	}
}
