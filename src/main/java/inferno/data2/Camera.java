package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * Data corresponding to a virtual camera. Holds the camera's properties in a property set and
 * identifies the camera by an integer id.
 */
public class Camera implements Serializable, IPropertySet, IAnimSrc, IIdentifiable {
	static final long serialVersionUID = 1L;

	/**
	 * Camera type enumeration.
	 */
	public static enum Type {
		/**
		 * Enum constants serialize by name, so renaming one breaks stored cameras while reordering
		 * does not.
		 */
		ORTHO, PERSPECTIVE
	}

	/**
	 * Token class for PTZ metadata: defines range and max rate of pan, tilt, zoom in a camera.
	 */
	public static class PTZSpec implements Serializable {
		static final long serialVersionUID = 1L;

		/** Minimum for pan, tilt, zoom. */
		public final double rangeMin;
		/** Maximum for pan, tilt, zoom. */
		public final double rangeMax;
		/** Maximum rate of change. */
		public final double maxSpeed;


		/**
		 * @param rangeMin Minimum PTZ value; can be -&infin;.
		 * @param rangeMax Maximum PTZ value; can be +&infin;.
		 * @param maxSpeed Fastest rate of change.
		 */
		public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
			// No check is made here: rangeMin may exceed rangeMax, and either bound may be
			// infinite, as the pan default is.
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.maxSpeed = maxSpeed;
		}

		@Override
		public boolean equals(Object obj) {
			// Doubles are compared with ==, so a spec holding NaN equals only itself, never a
			// copy.
			return obj == this //
					|| obj instanceof PTZSpec && ((PTZSpec) obj).rangeMin == rangeMin
					&& ((PTZSpec) obj).rangeMax == rangeMax && ((PTZSpec) obj).maxSpeed == maxSpeed;
		}

		@Override
		public int hashCode() {
			// Addition binds tighter than XOR, so the three field hashes are summed first and the
			// sum is then XORed with the constant. Because the sum ignores order, specs with
			// rangeMin and rangeMax swapped hash alike.
			return 0xfe2323a9 //
					^ theUtil.hashCode(rangeMin) //
					+ theUtil.hashCode(rangeMax) //
					+ theUtil.hashCode(maxSpeed);
		}
	}

	/** Camera name. */
	public static final Prop<String> PROP_NAME = new Prop<>(0, "");
	/** Camera type: {@link Camera.Type#ORTHO} or {@link Camera.Type#PERSPECTIVE}. */
	public static final Prop<Camera.Type> PROP_TYPE = new Prop<>(1, Type.PERSPECTIVE);
	/**
	 * {@link Point3d} for camera location.
	 */
	public static final Prop<Point3d> PROP_LOC = new Prop<>(2, new Point3d(0, 0, 1));
	/**
	 * Focus point the camera looks at from {@link #PROP_LOC}.
	 */
	public static final Prop<Point3d> PROP_REF = new Prop<>(3, new Point3d(0, 0, 0));
	/**
	 * Vector defining the camera's direction of 'up'.
	 */
	public static final Prop<Vector3d> PROP_UP = new Prop<>(4, new Vector3d(0, 1, 0));
	/**
	 * double[] with the near and far clip distances.
	 */
	public static final Prop<double[]> PROP_CLIP = new Prop<>(5,
			new double[] { 0.1, Double.POSITIVE_INFINITY });
	/** Zoom factor. */
	public static final Prop<Double> PROP_ZOOM = new Prop<>(6, 1D);
	/**
	 * Zoom centering point x, y coords.
	 */
	public static final Prop<Point2d> PROP_ZOOM_LOC = new Prop<>(7, new Point2d(0, 0));
	/**
	 * Field of view angle, defaulting to 65 degrees converted to the geometry angle unit.
	 */
	public static final Prop<Double> PROP_FOV = new Prop<>(8,
			UnitDouble.convert(65.0, NonSI.DEGREE_ANGLE, Geometry.ANGLE_UNIT));
	/**
	 * Boolean security camera flag.
	 */
	public static final Prop<Boolean> PROP_SECURITY = new Prop<>(9, Boolean.FALSE);
	/**
	 * Pan limits and speed, in radians.
	 */
	public static final Prop<PTZSpec> PROP_PAN_INFO = new Prop<>(10,
			new PTZSpec(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.PI / 4));
	/**
	 * Tilt limits and speed, in radians.
	 */
	public static final Prop<PTZSpec> PROP_TILT_INFO = new Prop<>(11,
			new PTZSpec(-Math.PI / 2D, 0D, Math.PI / 4));
	/**
	 * Zoom limits and max rate.
	 */
	public static final Prop<PTZSpec> PROP_ZOOM_INFO = new Prop<>(12, new PTZSpec(1, Double.POSITIVE_INFINITY, 2));
	/**
	 * 3-D vector giving orientation of PTZ
	 */
	public static final Prop<Vector3d> PROP_PTZ_ORIENT = new Prop<>(13, GeomConstants.VEC3D_ZPOS);

	private final int d_id;
	private PropertySet d_props;

	/**
	 * The id is fixed for the camera's life. Each camera gets its own PropertySet, so setting a
	 * property on one never changes another.
	 */
	public Camera(int id) {
		d_id = id;
		d_props = new PropertySet();
	}

	@Override
	public int getId() {
		return d_id;
	}

	@Override
	public <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T value) {
		d_props.set(prop, value);
	}

	public <T> void remove(Prop<T> prop) {
		d_props.remove(prop);
	}

	public <T> boolean isDefined(Prop<T> prop) {
		return d_props.isDefined(prop);
	}
}
