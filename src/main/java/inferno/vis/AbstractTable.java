/*
 * Base for Swing tables backed by the array d_values and the header array d_columnNames, both set
 * by the subclass's initModel during construction. The inner TableModel reads and writes that
 * array directly and replaces it with a larger copy when a row or column is added. The JTable
 * shows cell text as tooltips and uses a striped renderer that bolds the row stored in the
 * HIGHLIGHTED_ROW client property. Subclasses refill d_values in update and may use the optional
 * KB.
 */
package inferno.vis;

import inferno.sim.KB;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Global;

public abstract class AbstractTable
{
    protected Object[][] d_values;
    protected String[] d_columnNames;

    protected JTable d_table;
    protected KB d_kb;

    protected TableModel d_tableModel;

    public AbstractTable()
    {
        createTable(null);
    }

    public AbstractTable(String packageName)
    {
        createTable(packageName);
    }

    public AbstractTable(KB kb)
    {
        // d_kb is assigned before createTable so that initModel can already use it.
        d_kb=kb;
        createTable(null);
    }

    private void createTable(String packageName)
    {
        try {
            // initModel must leave d_values with at least one row, because getColumnCount reads
            // d_values[0].
            initModel(packageName);
        } catch (SecurityException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        d_tableModel=new TableModel();
        JTable table = new JTable(d_tableModel) {
            @Override
            public String getToolTipText(MouseEvent e) {
                Point p=e.getPoint();
                int row=rowAtPoint(p);
                int col=columnAtPoint(p);
                int modCol=convertColumnIndexToModel(col);
                Object o=getValueAt(row, modCol);
                if (o!=null)
                    return o.toString();
                return "";
            }
        };

        // -1 matches no row, so nothing is bold until a caller stores a row index under this key.
        table.putClientProperty("HIGHLIGHTED_ROW", -1);
        DefaultTableCellRenderer blueStripeRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                Component rendererComp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                rendererComp.setBackground(row%2==0 ? Color.white : new Color(135,206,250));
                rendererComp.setForeground(Color.black);
                // The property must hold an Integer, which is unboxed here. Storing 4 bolds every
                // cell in view row 4.
                rendererComp.setFont(row==(Integer)table.getClientProperty("HIGHLIGHTED_ROW") ?
                		rendererComp.getFont().deriveFont(Font.BOLD) :
                		rendererComp.getFont().deriveFont(Font.PLAIN));

                return rendererComp;
            }  
        };
        table.setDefaultRenderer(Object.class, blueStripeRenderer);
        table.getTableHeader().setFont(table.getTableHeader().getFont().deriveFont(Font.BOLD));
        table.setRowSelectionAllowed(true);
        table.setSelectionForeground(new Color(30,144,255));
        table.setRowHeight(20);
        d_table=table;
    }

    public abstract void initModel(String packageName) throws SecurityException, ClassNotFoundException;
    /**
     * Update the table with the new list of objects. 
     */
    public abstract void update(List<Object> occs);

    /**
     * Update the table with the supplied object.
     */
    public void update(Object o)
    {
    	List<Object> l=new ArrayList<>();
    	l.add(o);
    	update(l);
    }

    /**
     * Each component is formatted by Global.format and the text is parsed back to a double, so the
     * vector keeps only what the text shows. A null tuple gives null.
     */
    protected static Vector3d format(Tuple3d vec)
    {
        if(vec==null) return null;
        return new Vector3d(
                Double.parseDouble(Global.format(vec.x)),
                Double.parseDouble(Global.format(vec.y)),
                Double.parseDouble(Global.format(vec.z)));
    }

    public Component getTable()
    {
        return d_table;
    }

    public class ColumnModel extends DefaultTableColumnModel
    {

    }

    public class TableModel extends DefaultTableModel
    {
        @Override
        public Object getValueAt(int row, int col)
        {
            // Out-of-range indices, such as -1 from rowAtPoint in tooltips, return null.
            if(row>=0 && col>=0 && row<getRowCount() && col<getColumnCount())
                return d_values[row][col];
            return null;
        }

        @Override
        public int getRowCount()
        {
            return d_values.length;
        }

        @Override
        public int getColumnCount()
        {
            // The column count comes from the first row, so d_values must not be empty.
            return d_values[0].length;
        }

        @Override
        public String getColumnName(int i)
        {
            return d_columnNames[i];
        }

        @Override
        public void setValueAt(Object value, int r, int c)
        {
            // Writes outside the array are dropped, but the cell-updated event is still fired.
            if(r>=0 && c>=0 && r<getRowCount() && c<getColumnCount())
                d_values[r][c]=value;
            fireTableCellUpdated(r,c);
        }

        @Override
        public void addRow(Object[] row)
        {
            // Copies everything into an array one row longer. The new row takes the first
            // d_values[0].length entries of row, so row must be at least that long.
            Object[][] tmp = new Object[d_values.length+1][d_values[0].length];
            
            // retain old values
            for(int i=0;i<d_values.length;i++)
                for(int j=0;j<d_values[0].length;j++)
                     tmp[i][j]=d_values[i][j]; 
            
            // add new row
            for(int j=0;j<d_values[0].length;j++)
                 tmp[d_values.length][j]=row[j];
            
            d_values=tmp;
            
            // The array has been replaced, so the JTable is told to reread every cell.
            fireTableDataChanged();
        }

        @Override
        public void addColumn(Object name, Object[] col)
        {
            // Adds one column to every row and names it by its index, so a third column is named
            // "2". The name argument is only passed on to the superclass.
            Object[][] tmp = new Object[d_values.length][d_values[0].length+1];
            String[] tmpNames = new String[d_columnNames.length+1];
            
            // retain old values
            for(int i=0;i<d_values.length;i++)
                for(int j=0;j<d_values[0].length;j++)
                     tmp[i][j]=d_values[i][j]; 
           
            // retain old column names
            for(int i=0;i<d_columnNames.length;i++)
            	tmpNames[i]=d_columnNames[i];
            tmpNames[tmpNames.length-1]=""+(tmpNames.length-1);
            d_columnNames=tmpNames;
            
            // add new column
            for(int j=0;j<d_values[0].length;j++)
                 tmp[j][d_values[0].length]=col[j];
            
            d_values=tmp;
            
            // fires table structure changed
            super.addColumn(name, col);
            
            // fire data changed
            fireTableDataChanged();
        }
    }
}
