package inferno.data2;

/**
 * An object identified by an integer id, unique among the objects of its kind.
 */
public interface IIdentifiable {

	/** @return the id of this object */
	int getId();
}
