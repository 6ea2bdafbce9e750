/*
 * Builds a two-column Swing table of property names and values for subclasses to fill. The
 * constructor first calls the subclass's initModel, which must set d_properties. The model reads
 * names from d_properties and keeps values in its own array sized from it. update(Object) wraps
 * one object in a list and passes it to the abstract list update.
 */
package inferno.vis;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public abstract class AbstractPropertiesTable
{
    protected JTable d_table;
    private String[] d_columnNames;

    protected String[] d_properties;
    protected Field[] d_fields;

    public AbstractPropertiesTable()
    {
        d_columnNames=new String[] {"Property","Value"};
        // initModel runs inside this constructor, before a subclass's own field initialisers have
        // run.
        createPropertiesTable(null);
    }

    public AbstractPropertiesTable(String packageName)
    {
        d_columnNames=new String[] {"Property","Value"};
        createPropertiesTable(packageName);
    }

    private synchronized void createPropertiesTable(String packageName)
    {
        try {
            // If initModel throws, the exception is only printed, and d_properties must already be
            // non-null for the next line.
            initModel(packageName);
        } catch (SecurityException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        // values is sized once here and captured by the model; only setValueAt changes its
        // contents.
        final Object[] values = new Object[d_properties.length];
        JTable table = new JTable(new AbstractTableModel() {
            @Override
            public Object getValueAt(int row, int col)
            {
                // rowAtPoint returns -1 outside any row, so the bounds check makes tooltips there
                // get null instead of an exception.
                if(row<0 || row>=d_properties.length)
                    return null;
                switch(col) {
                    case 0:
                        return d_properties[row];
                    default:
                        return values[row];
                }
            }

            @Override
            public int getRowCount()
            {
                return d_properties.length;
            }

            @Override
            public int getColumnCount()
            {
                return d_columnNames.length;
            }

            @Override
            public String getColumnName(int i)
            {
                return d_columnNames[i];
            }

            @Override
            public void setValueAt(Object value, int r, int c)
            {
                // Only the value column is meant to be written. With assertions off, any column
                // index writes to values[r].
                assert c==1;
                values[r]=value;
                fireTableCellUpdated(r,c);
            }

        }) {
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

        DefaultTableCellRenderer blueStripeRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {

                Component rendererComp = null;
                // A ConcurrentModificationException during rendering makes this cell render as
                // null instead of propagating. Even rows are white and odd rows light blue, so row
                // 3 is blue.
                try { 
                     rendererComp=super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                     rendererComp.setBackground(row%2==0 ? Color.white : new Color(135,206,250));
                     rendererComp.setForeground(Color.black);
                } catch (ConcurrentModificationException ex) {
                    //ignore
                    return null;
                }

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

    public Component getTable()
    {
        return d_table;
    }

    /**
     * Pairs a reflected field with a display name. compareTo casts its argument to FieldNamePair
     * and compares names, so sorting a list of pairs gives alphabetical order.
     */
    public class FieldNamePair implements Comparable<Object>
    {
        protected Field field;
        protected String name;
        public FieldNamePair(Field f, String n)
        {
            field=f;
            name=n;
        }

        @Override
        public int compareTo(Object o)
        {
            AbstractPropertiesTable.FieldNamePair to=(AbstractPropertiesTable.FieldNamePair)o;
            return name.compareTo(to.name);
        }
    }
}
