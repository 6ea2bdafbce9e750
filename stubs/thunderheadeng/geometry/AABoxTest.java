/* Stand-in for the maker's thunderheadeng.geometry.AABoxTest: a search test that classifies boxes against a
 * given box, with a tolerance. */
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class AABoxTest implements ITest<AABox> {
	private final AABox d_box;
	private final double d_eps;

	public AABoxTest(AABox box, double eps) {
		d_box = box;
		d_eps = eps;
	}

	@Override
	public Containment test(AABox box) {
		return AABox.classify(d_box, box, d_eps);
	}
}
