/*
 * Builds a property table for a class by reflection: the names are its non-static declared fields,
 * ordered as a priority queue of FieldNamePair yields them. update reads each field from the first
 * object and writes it into column 1 of the matching row, with doubles and Tuple3d values
 * formatted for display.
 */
package inferno.vis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.PriorityQueue;

import javax.vecmath.Tuple3d;

import thunderheadeng.util.Global;

public class PropertiesTableAllFields extends AbstractPropertiesTable
{
	public PropertiesTableAllFields(String className)
	{
		super(className);
	}

	@Override
	public void initModel(String className) throws SecurityException, ClassNotFoundException
	{
		//get fields
		d_fields = Class.forName(className).getDeclaredFields();
		// Provisional size; both arrays are rebuilt below once static fields are left out.
		d_properties = new String[d_fields.length];

		//get fields' names
		PriorityQueue<FieldNamePair> fndp = new PriorityQueue<>();
		for (int i = 0; i < d_fields.length; i++)
		{
			d_fields[i].setAccessible(true);

			// skip static fields
			if (Modifier.isStatic(d_fields[i].getModifiers()))
				continue;

			fndp.add(new FieldNamePair(d_fields[i], d_fields[i].getName()));
		}//for i

		d_fields = new Field[fndp.size()];
		d_properties = new String[fndp.size()];
		// Each poll removes the queue head, so fields and names come out in the queue's order and
		// index i of each array refers to the same field.
		for (int i = 0; i < d_fields.length; i++)
		{
			FieldNamePair fnp = fndp.poll();
			d_fields[i] = fnp.field;
			d_properties[i] = fnp.name;
		}//for i
	}

	@Override
	public void update(List<Object> objects)
	{
		if(objects != null && objects.get(0) != null)
		{
			int i = 0;
			for(Field field : d_fields)
			{
				try
				{
					Object value = field.get(objects.get(0));
					// format double and tuple3d values for display
					if(value instanceof Double)
						value = Global.format((double) value);
					else if(value instanceof Tuple3d)
						value = AbstractTable.format((Tuple3d) value);
					// Row i matches d_properties[i] because fields are visited in the same order.
					d_table.setValueAt(value, i++, 1);
				}
				catch(IllegalArgumentException | IllegalAccessException e)
				{
					// A field that cannot be read is reported on standard error and the loop goes
					// on to the next field.
					e.printStackTrace();
				}
			}//for field
		}
		else//no object to show
		{
			// No object, or a null first element, blanks the value column and keeps the property
			// names.
			for(int i = 0; i < d_table.getRowCount(); ++i)
				d_table.setValueAt("", i, 1);
		}
	}
}
