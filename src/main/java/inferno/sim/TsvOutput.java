package inferno.sim;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for writing output with tabs for field-separators. Both the columns and the rows
 * will be padded so that the columns are aligned.
 *
 */
public class TsvOutput {
    /**
     * The rows being stored.
     */
    private List<String[]> d_rows = new ArrayList<String[]>();
    
    /**
     * Adds a new row of data to the output.
     * 
     * @param row Array of values (one per column) in the row to be added. Must be exactly the same
     * length as the first row. No effort is made to ensure the values don't contain tabs or
     * linebreaks.
     * @throws IllegalArgumentException Thrown if an invalid number of columns is supplied.
     */
    public void addRow(String[] row) {
        // The first row fixes the column count. Any row is accepted while the list is empty.
        if (!d_rows.isEmpty() && d_rows.get(0).length != row.length) {
            throw new IllegalArgumentException(String.format(
                    "Invalid number of rows %s, expected %s", row.length, d_rows.get(0).length));
        }
        
        d_rows.add(row);
    }
    
    /**
     * Finds the maximum width necessary of a given column.
     * @param column The column to find the max width of.
     * @return The maximum length of a value in the given column.
     */
    private int getColumnWidth(final int column) {
        int width = 0;
        
        for (String[] row : d_rows) {
            width = Math.max(width, row[column].length());
        }
        
        return width;
    }
    
    @Override
    public String toString() {
        if (d_rows.isEmpty()) {
            return "";
        }
            
        List<String> formats = new ArrayList<String>();
        
        // Build the format string for each column
        for (int i = 0, len = d_rows.get(0).length; i < len; i++) {
            int width = getColumnWidth(i);
            // A column of empty strings has width 0, and the formatter rejects "%0s", so plain
            // "%s" is used. Widths 3 and 5 give "%3s\t%5s", right-aligned.
            formats.add(width > 0 ? "%" + width + "s" : "%s");
        }
        
        // Write out using the formats
        String formatStr = String.join("\t", formats);
        StringBuilder result = new StringBuilder();
        
        for (String[] row : d_rows) {
            // The cast makes the array spread as the varargs, one value per column.
            result.append(String.format(formatStr, (Object[])row));
            result.append(System.lineSeparator());
        }
        
        return result.toString();
    }
}
