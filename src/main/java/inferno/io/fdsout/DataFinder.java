/*
 * Defines a source of time-stepped simulation output. Callers compare getLastModified against
 * their own record to decide when to call update, then pass indices into the getTimes array to
 * getVtkDataAt to get the grid data for that step.
 */
package inferno.io.fdsout;

import java.io.IOException;
import java.io.Serializable;

import vtk.vtkDataObject;

public interface DataFinder
{
    void update() throws IOException;
    long getLastModified();

    String getSourceFile();

    Quantity[] getQuantities();
    Float[] getTimes();

    vtkDataObject getVtkDataAt(int stepIndex);

    /**
     * Holds one output quantity as a raw name, a display name and a unit. Its fields are final, so
     * the values never change after construction.
     */
    static class Quantity implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final String fdsName;
        public final String friendlyName;
        public final String unit;

        public Quantity(String fdsName, String friendlyName, String unit)
        {
            this.fdsName = fdsName;
            this.friendlyName = friendlyName;
            this.unit = unit;
        }

        @Override
        public String toString()
        {
            return String.format("DataFinder.Quantity[name=%s,fdsName=%s,unit=%s]", friendlyName, fdsName, unit);
        }
    }
}
