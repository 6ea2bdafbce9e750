package inferno.geom;

import inferno.data2.TriPoint;

/**
 * A value of type T at each point of the mesh.
 */
public interface IValueField<T> {
	/**
	 * tp names both the tri and the point within it.
	 */
	T getValue(TriPoint tp);
}
