/*
 * Builds the navigation mesh for the two-room example through SimpleParser and checks that its
 * pieces point at each other consistently. Every edge is indexed by its two end points, whichever
 * way round, so each tri's vertices, edge uses and neighbours can be cross-checked against a
 * single lookup. The door, exit, wall and outer edges are then picked out by coordinates and
 * checked for their nodes and boundary flags. Point queries and each room's sub-mesh are checked
 * last.
 */
package inferno.data2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import inferno.parse2.SimpleParser;
import inferno.sim.KB;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3d;

import org.junit.Test;

/** The navigation mesh MeshBuilder builds from the example model, as SimpleParser hands it the model. */
public class MeshBuilderTest
{
	/**
	 * The parser reads the stream, but it is also given the model's folder and file name; run()
	 * must finish before getKB() returns the parsed model.
	 */
	private static KB parse(File model) throws Exception
	{
		try (InputStream is = new FileInputStream(model)) {
			SimpleParser parser = new SimpleParser(is, model.getAbsoluteFile().getParentFile(), model.getName());
			parser.run();
			return parser.getKB();
		}
	}

	private static ANode node(KB kb, String name)
	{
		// get() throws if no node has the name, so a renamed node fails the test here rather than
		// later.
		return kb.getNodes().stream().filter(n -> n.name.equals(name)).findFirst().get();
	}

	@Test
	public void buildsTheExampleMeshWithItsDoorsWallsAndAdjacency() throws Exception
	{
		KB kb = parse(new File("examples/two_rooms.txt"));
		Mesh mesh = kb.getMesh();
		ANode roomA = node(kb, "RoomA"), roomB = node(kb, "RoomB"), d0 = node(kb, "D0"), exit = node(kb, "EXIT");

		// 10 tris over 10 shared vertices; V - E + F = 1 gives 19 edges
		assertEquals(10, mesh.getTris().length);
		assertEquals(10, mesh.getVerts().length);
		assertEquals(19, mesh.getEdges().length);

		// Keys ignore direction, so an edge can be found from either end; two edges with the same
		// ends would share one key, and the later one would replace the earlier.
		Map<String, WingedEdge> byEnds = new HashMap<>();
		for (WingedEdge e : mesh.getEdges())
			byEnds.put(key(e.p1(), e.p2()), e);
		for (Tri t : mesh.getTris()) {
			for (int i = 0; i < 3; ++i) {
				// Edge i runs from v[i] to the next vertex, wrapping round: for i = 2 it is v[2]
				// to v[0].
				Vertex a = t.v[i], b = t.v[(i + 1) % 3];
				assertTrue(Arrays.asList(a.t).contains(t));
				WingedEdge e = t.eu[i].wedge;
				assertSame(e, byEnds.get(key(a.p, b.p)));
				assertSame(a, t.eu[i].n1());
				// The tri must sit on the side of the winged edge that starts at a, which is t1
				// when a is the edge's v1 and t2 otherwise.
				assertSame(t, a == e.v1() ? e.t1 : e.t2);
				Tri other = t == e.t1 ? e.t2 : e.t1;
				// adjacency both ways, cut at boundaries
				assertSame(e.isBoundary() ? null : other, t.t[i]);
				if (t.t[i] != null)
					assertTrue(Arrays.asList(t.t[i].t).contains(t));
			}
		}

		// D0 is the 1 m gap in the wall at x = 5, from y = 1.5 to 2.5.
		WingedEdge door = edge(byEnds, 5, 1.5, 5, 2.5);
		assertTrue(door.isDoor() && !door.isExit());
		assertSame(d0, door.data.node);
		assertSame(roomA, door.getNode1());
		assertSame(roomB, door.getNode2());
		assertSame(roomB, door.getAdjNode(roomA));
		for (ANode n : new ANode[] { d0, roomA, roomB })
			assertTrue(n.getDoorEdges().contains(door));

		WingedEdge exitEdge = edge(byEnds, 10, 1.5, 10, 2.5);
		assertTrue(exitEdge.isExit() && exitEdge.isDoor());
		assertSame(exit, exitEdge.data.node);
		assertTrue(exit.getDoorEdges().contains(exitEdge));
		assertTrue(roomB.getDoorEdges().contains(exitEdge));
		assertSame(roomB, exitEdge.getNode1());
		// The exit edge lies on the outer side, so no second tri lies beyond it.
		assertNull(exitEdge.t2);

		// the wall pieces at x=5 lie between a tri of each room and still are boundaries
		for (WingedEdge wall : new WingedEdge[] { edge(byEnds, 5, 0, 5, 1.5), edge(byEnds, 5, 2.5, 5, 4) }) {
			assertTrue(wall.isBoundary());
			assertNotSame(wall.getNode1(), wall.getNode2());
		}
		double[][] outer = { { 0, 0, 5, 0 }, { 5, 0, 10, 0 }, { 10, 0, 10, 1.5 }, { 10, 2.5, 10, 4 },
				{ 10, 4, 5, 4 }, { 5, 4, 0, 4 }, { 0, 4, 0, 0 } };
		for (double[] o : outer)
			assertTrue(edge(byEnds, o[0], o[1], o[2], o[3]).isBoundary());
		// Nine is the seven outer pieces plus the two wall pieces checked above, so the door and
		// the exit edge are not counted among the boundary edges.
		assertEquals(9, mesh.getBoundaryEdges().length);

		// point queries find the tri holding the point
		Tri ta = mesh.getTri(new Point3d(1, 3, 0));
		assertSame(roomA, ta.node);
		// The tri holding (1, 3) is the one with corners (0,0), (5,4) and (0,4), and its vertices
		// are stored in that order.
		assertEquals(Arrays.asList(new Point3d(0, 0, 0), new Point3d(5, 4, 0), new Point3d(0, 4, 0)),
				Arrays.asList(ta.v[0].p, ta.v[1].p, ta.v[2].p));
		assertSame(roomB, mesh.getTri(new Point3d(9, 2, 0)).node);
		// x = 11 lies outside the mesh, so the query finds no tri.
		assertNull(mesh.getTri(new Point3d(11, 2, 0)));

		// each room's fine sub-mesh (door distances, density fields) covers the room
		assertTrue(roomA.getSubMesh(kb).mesh.find(new Point3d(2.5, 2, 0)) != null);
		assertTrue(roomB.getSubMesh(kb).mesh.find(new Point3d(7.5, 2, 0)) != null);
	}

	private static WingedEdge edge(Map<String, WingedEdge> byEnds, double x1, double y1, double x2, double y2)
	{
		// Edges are looked up in the z = 0 plane, so every test coordinate is a floor point.
		WingedEdge e = byEnds.get(key(new Point3d(x1, y1, 0), new Point3d(x2, y2, 0)));
		assertTrue("no edge " + x1 + "," + y1 + " - " + x2 + "," + y2, e != null);
		return e;
	}

	private static String key(Point3d a, Point3d b)
	{
		// Ordering the two point strings lexically makes (a, b) and (b, a) give the same key.
		String s = a.toString(), t = b.toString();
		return s.compareTo(t) < 0 ? s + t : t + s;
	}
}
