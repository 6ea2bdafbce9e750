/*
 * Reads a model text file that is split into sections under bracketed headings, and turns it into
 * a KB plus its Param simulation settings. run scans the stream line by line. Sections whose
 * records stand alone are parsed at once: version, params, materials, distributions, functions,
 * nodes, vertices, navmesh triangles, stairs, cameras, counters, JSON and metadata. Sections that
 * refer to other sections are kept as raw lines in a ParseData holder, and finishParsing resolves
 * them in a fixed dependency order, from doors, edges and the finished mesh through elevators,
 * profiles, behaviors and occupants to events after KB initialisation. Records mostly refer to one
 * another by zero-based position in the list of earlier parsed records, so line order in the file
 * is part of the format; the instance shares its KB, Param, file-order triangle map and two
 * interning pools across all these calls.
 */
package inferno.parse2;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Counter;
import inferno.data2.DoorDir;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.ITimeEstimate;
import inferno.data2.Material;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.PredefTag;
import inferno.data2.Region;
import inferno.data2.SlopeSpeed;
import inferno.data2.SpeedModifier;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeCounterGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IWaitUntilSrc;
import inferno.data2.ai.JoinOccGroupGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitForCounterGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitIntervalGoal;
import inferno.data2.ai.WaitTime;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.geom.Inter;
import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.sim.BehaviorSim;
import inferno.sim.ElevatorControl;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.steering.ITpSource;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;
import inferno.util.Util;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Color3b;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Each instance is built for one stream and puts everything into the single KB and Param made in
 * its constructor. A caller constructs it, calls run once, then reads getKB and getParam;
 * getLastLineN and getLastLine show where reading stopped if run throws.
 */
public class SimpleParser
{

    /**
     * File format versions. d_version holds the number read from the version section, and the only
     * comparison made here is in parseBlockage, which reads a material index only when the version
     * is at least VERSION_004.
     */
    private static final int VERSION_001 = 1;
    private static final int VERSION_002 = 2;
    private static final int VERSION_003 = 3;
    private static final int VERSION_004 = 4;
    public static final int VERSION_005 = 5;
    public static final int VERSION_006 = 6;
    public static final int VERSION_007 = 7;
    public static final int VERSION_008 = 8;

    /**
     * Command words of event lines, compared case-insensitively with the second token in
     * parseEvent; any other word makes parseEvent throw IllegalArgumentException.
     */
    private static final String CMD_ADD_BLOCKAGE = "add_blockage";
    private static final String CMD_REMOVE_BLOCKAGE = "remove_blockage";
    private static final String CMD_OPEN_DOOR = "open_door";
    private static final String CMD_CLOSE_DOOR = "close_door";
    private static final String CMD_CHANGE_DOOR_DIR = "change_door_dir";
    private static final String CMD_SET_SPEED_MOD = "set_speed_mod";

    /**
     * Units that profile values are converted into before they are stored as plain numbers on
     * occupants: lengths in metres, speeds in metres per second and times in seconds.
     */
    public static final Unit LENGTH_UNIT = SI.METER;
    public static final Unit VEL_UNIT = LENGTH_UNIT.divide(SI.SECOND);
    public static final Unit TIME_UNIT = SI.SECOND;

    /**
     * Stream read by run through a Scanner; run closes neither the scanner nor the stream, so
     * whoever opened the stream closes it.
     */
    private final InputStream d_is;
    /**
     * Absolute path of the model file, given to Param's constructor and passed again to Param.set
     * with every param line.
     */
    private final String d_absolutePath;
    private final KB d_kb;
    private final Param d_param;
    /**
     * Counts every line run reads, blank and comment lines included, starting from one. Together
     * with d_lastLine it still points at the line being handled when a parse exception escapes the
     * main loop; errors raised later in finishParsing leave both at the last line of the file.
     */
    private long d_lastLineN;
    private String d_lastLine;
    /**
     * Starts at VERSION_001, so a file with no version section is read by the oldest rules, for
     * example with no material index in blockage lines.
     */
    private int d_version = VERSION_001;
    /**
     * The key is the position of a triangle among those parseMeshTri added successfully (0, 1, 2,
     * ...), and the value is the builder triangle. Blockage lines name triangles by this file
     * position, and finishParsing uses the map with MeshBuilder.indexOf to convert them to indices
     * in the finished mesh.
     */
    private final Map<Integer, MeshBuilder.MTri> d_triFileOrder;
    /**
     * Interning pools. finalizeColor and finalizeSlopeSpeed return the instance already pooled for
     * an equal value, so many occupants with the same color or slope speeds share one object.
     */
    private final Map<Color3b, Color3b> d_colorPool;
    private final Map<SlopeSpeed, SlopeSpeed> d_slopeSpeedPool;

    /**
     * Only the file's absolute path is taken from f; the data itself is read from is, which the
     * caller supplies separately. The Param is created first because the KB is constructed over
     * it.
     */
    public SimpleParser(InputStream is, File f, String modelName)
    {
        d_is = is;
        d_absolutePath = f.getAbsolutePath();

        d_lastLineN = 0;
        d_lastLine = null;

        d_param = new Param(modelName, f.getAbsolutePath());
        d_kb = new KB(d_param);
        d_triFileOrder = new HashMap<>();
        d_colorPool = new HashMap<>();
        d_slopeSpeedPool = new HashMap<>();
        // The slope-speed pool is seeded with the two built-in stair and ramp speeds, so an
        // occupant whose SlopeSpeed equals one of them shares the KnownFuncs instance.
        d_slopeSpeedPool.put(KnownFuncs.SFPE_STAIR_SPEED, KnownFuncs.SFPE_STAIR_SPEED);
        d_slopeSpeedPool.put(KnownFuncs.SFPE_RAMP_SPEED, KnownFuncs.SFPE_RAMP_SPEED);
    }

    public KB getKB() {
        return d_kb;
    }

    public Param getParam() {
        return d_param;
    }

    public long getLastLineN()
    {
        return d_lastLineN;
    }

    public String getLastLine()
    {
        return d_lastLine;
    }

    /**
     * Reads a KB model from a stream.
     */
    public void run() throws Exception
    {
        // Starts as UNKNOWN, so any data line before the first recognised heading is printed as
        // ignored rather than parsed.
        State state = State.UNKNOWN;
        // The Scanner decodes the stream as UTF-8; nextLine below returns each line without its
        // terminator.
        Scanner scan = new Scanner(d_is, "UTF-8");
        // Per-run holder for deferred lines and parsed lists. Its TagGenerator is preloaded with
        // the KB's predefined tags before any node line asks for a tag.
        ParseData data = new ParseData(d_kb);

        // hasNext looks for another token, not another line, so trailing lines holding only
        // whitespace end the loop without being counted in d_lastLineN.
        while (scan.hasNext())
        {
            // Read the next line, trimmed of leading/trailing whitespace
            String line = scan.nextLine().trim();
            d_lastLineN++;
            d_lastLine = line;

            // Blank lines and lines starting with '#' are skipped after trimming but were already
            // counted above, so d_lastLineN keeps matching the file's own line count.
            if (line.length() == 0 || line.startsWith("#"))
            {
                continue; // comment line or empty string
            }

            // If the current line is a section heading,
            // Reset the state to UNKNOWN.
            // parse the section heading name
            // if the heading name is known then set the state to it otherwise set the state to UNKNOWN
            if (line.startsWith("["))
            {
                state = State.UNKNOWN; // in case the new section isn't recognized
                // The first and last characters are dropped on the assumption that the trimmed
                // line is exactly "[name]". "[NavMesh]" gives "NavMesh", which matches NAVMESH
                // because case is ignored; "[nodes] extra" gives "nodes] extr" and leaves the
                // state UNKNOWN.
                String label = line.substring(1, line.length() - 1);

                for (State st : State.values())
                {
                    if (st.token.equalsIgnoreCase(label))
                    {
                        state = st;
                        break; // break out of this for loop, the section heading has been recognized
                    }
                }

                // display a status update to the user,
                // the user can now see which section was just reached (or if it was unrecognized)
                String msg;

                if (state != State.UNKNOWN)
                {
                    msg = "reading " + state.token;
                }
                else
                {
                    msg = "Unrecognized section: " + line;
                }

                // Status goes to standard output, not to the Param output stream used later for
                // the mesh size.
                System.out.println(msg);
                continue;
            }

            // if the mesh models haven't been instantiated,
            // these model builders require the points list so must be instantiated here as the parse has reached them
            if (state == State.NAVMESH && data.navmb == null)
            {
                // Each builder is created on the first data line under its heading, not at the
                // heading, so a section with no lines leaves it null. It is handed data.pList, the
                // list that vertex lines append to. finishParsing uses navmb without a null check,
                // so a model needs a navmesh section with at least one triangle line.
                data.navmb = new MeshBuilder(data.pList);
            }
            else if (state == State.GEOMMESH && data.geommb == null)
            {
                data.geommb = new MeshBuilder(data.pList);
            }

            // switch on the section recognized and act accordingly
            switch (state)
            {
                // Sections whose lines need only data parsed so far are handled at once; sections
                // whose lines point at records of other sections are kept as raw text for
                // finishParsing. The immediate lookups still impose an order: navmesh and stair
                // lines fetch nodes by index straight away, so the nodes section must come before
                // them in the file.
                case VERSION: // inferno version
                    // The whole trimmed line must be an integer; anything else throws
                    // NumberFormatException out of run, with d_lastLine set to that line.
                    d_version = parseVersion(line);
                    break;
                case MATERIALS: // materials data
                    // Materials are numbered by their position in data.mats, and blockage lines
                    // refer to them by that number.
                    data.mats.add(parseMat(line));
                    break;
                case DISTRIBUTIONS: // distribution data
                    // The "n:" prefix of a distribution line is discarded, so references to
                    // distributions resolve by list position: the third distribution line is id 2
                    // whatever its prefix says. A line whose JSON fails to parse still adds a null
                    // entry, which keeps later positions aligned.
                    data.distributions.add(parseDistribution(line, true));
                    break;
                case FUNCTIONS: // functions data
                    // As with distributions, function ids are positions in data.functions, and a
                    // line that fails to parse leaves a null in its slot.
                    data.functions.add(parseFunction(line));
                    break;
                case NODES: // node description data
                    // Nodes are added to the KB at once, so a node's index is the order of its
                    // line; every later section refers to nodes by that index.
                    parseNode(line, data.tags);
                    break;
                case DOORS: // door description data
                    // Door lines wait for finishParsing so that the distributions they reference
                    // can appear anywhere in the file.
                    data.doorLines.add(line);
                    break;
                case OCCS: // occupant data
                    data.occLines.add(line);
                    break;
                case VERTS: // mesh vertex location
                    // A vertex's index is its position in pList; triangle lines refer to vertices
                    // by it.
                    Point3d v = parseVert(line);
                    data.pList.add(v);
                    break;
                case NAVMESH: // mesh triangle indices
                    // Triangles are added to the builder now, while the node list is already
                    // filled; see parseMeshTri for how their file order is recorded.
                    parseMeshTri(data.navmb, line);
                    break;
                case GEOMMESH: // deprecated geommesh triangle indices
                    parseMeshTri(data.geommb, line);
                    break;
                case PARAM: // simulation parameter data
                    // Param lines are applied to d_param immediately.
                    parseParam(line);
                    break;
                case PROFILES: // occupant profile data (different from occupant data)
                    data.profLines.add(line);
                    break;
                case BEHAVIORS: // occupant behavior data
                    data.behaviorLines.add(line);
                    break;
                case TAGS: // occupant tag data
                    data.tagLines.add(line);
                    break;
                case EDGES: // graph edge data
                    data.edgeLines.add(line);
                    break;
                case STAIRS: // stair data
                    parseStair(line);
                    break;
                case ELEVATORS: // elevator data
                    data.elevatorLines.add(line);
                    break;
                case ELEVATOR_DISCHARGE: // elevator discharge point data
                    data.elevatorDischargeLines.add(line);
                    break;
                case ELEVATOR_LEVEL_DATA: // elevator level data
                    data.elevatorLevelDataLines.add(line);
                    break;
                case ELEVATOR_LINKS: // elevator car link data
                    data.elevatorLinkLines.add(line);
                    break;
                case ELEVATOR_PRIORITY: // elevator priority floor data
                    data.elevatorPriorityLines.add(line);
                    break;
                case BLOCKAGES: // blockage data
                    data.blockagesLines.add(line);
                    break;
                case CAMERAS: // visualization and plot camera data
                    parseCamera(line);
                    break;
                case EVENTS: // event data
                    data.evtLines.add(line);
                    break;
                case JSON: // JSON data
                    parseJSON(line);
                    break;
                case META: // metadata
                    parseMeta(line);
                    break;
                case ASSISTED_EVAC_TEAMS: // assisted evacuation data
                    data.aeGoalsLines.add(line);
                    break;
                case OCCSHAPES: // occupant body shape data
                    data.occShapeLines.add(line);
                    break;
                case OCC_SOURCES: // occupant source data
                    data.occSourcesLines.add(line);
                    break;
                case COUNTERS: // counter data
                    // Counter ids used by WAIT_COUNTER and CHANGE_COUNTER goals are positions in
                    // this list.
                    data.counters.add(parseCounter(line));
                    break;
                case GROUPS: // occupant group data
                    data.occGroupLines.add(line);
                    break;
                case GROUP_TEMPLATES: // group template data
                    data.occGroupTypeLines.add(line);
                    break;
                case COMPONENT_RESTRICTIONS: // component restriction data
                    data.compRestrictionsLines.add(line);
                    break;
                case UNKNOWN:
                    // Lines under an unrecognised heading, or before any heading, are reported and
                    // dropped.
                    System.out.println("Ignoring Line: " + line);
                    break;
                default:
                    break;
            }
        }

        // The geometry builder is only checked here for having been created; its triangles are not
        // passed to the KB.
        if (data.geommb != null) {
            System.err.println("WARNING: Section geommesh is deprecated and will be ignored.");
        }

        // Deferred sections are resolved only after the whole file has been read, so they may
        // appear before the sections they refer to.
        finishParsing(data);
    }

    /**
     * Resolves the deferred sections in an order where each step consumes only the results of
     * earlier steps. The mesh must exist before blockages validate triangle ids, elevators and
     * profiles before behaviors refer to them, occupants before group members are attached, and
     * the initialised KB before events. Reordering these blocks breaks the index lookups they rely
     * on.
     */
    public void finishParsing(ParseData data) throws IOException
    {
        MeshBuilder navmb = data.navmb;
        TagGenerator tags = data.tags;

        // parse door information
        for (String line : data.doorLines)
        {
            // Doors are parsed before edges and before the mesh is finished. They need only nodes
            // and distributions, and they attach door queue data to the node itself.
            parseDoor(line, data.distributions);
        }

        // build the navigation mesh
        for (String line : data.edgeLines)
        {
            // Door, exit-door and boundary edges must reach the builder before finish builds the
            // mesh.
            parseEdge(navmb, line);
        }

        // finish receives an empty list and a constant length-unit source. The resulting triangle
        // count goes to the Param output stream.
        Mesh navmesh = navmb.finish(new ArrayList<>(), new ConstantUnitSrc(LENGTH_UNIT));
        d_param.out.println("mesh has " + navmesh.getTris().length + " triangles");
        // The mesh must be set before blockages are parsed, because parseBlockage validates
        // triangle indices through getTris against d_kb.getMesh().
        d_kb.setMesh(navmesh);

        // parse blockage information
        for (String line : data.blockagesLines)
        {
            // Material indices in blockage lines resolve against data.mats, which is complete by
            // now.
            parseBlockage(line, data.mats);
        }

        // remap the triindices for blockages
        for (Blockage block : d_kb.getBlockages())
        {
            // Blockage lines list triangles in file order. Each id goes through d_triFileOrder to
            // its builder triangle, navmb.indexOf gives that triangle's position in the finished
            // mesh, and the result is written back into the array getTriIds returned. For example,
            // a blockage naming 5 means the sixth accepted triangle line, wherever finish placed
            // that triangle.
            int[] triIds = block.getTriIds();

            for (int i = 0; i < triIds.length; i++)
            {
                int oldIdx = triIds[i];
                MeshBuilder.MTri tri = d_triFileOrder.get(oldIdx);
                int newIdx = navmb.indexOf(tri);

                triIds[i] = newIdx;
            }
        }

        // process elevator lines
        for (int i = 0; i < data.elevatorDischargeLines.size(); i++)
        {
            // parse a single elevator
            String ehLine = !data.elevatorLines.isEmpty() ? data.elevatorLines.get(i) : null;
            // The i-th discharge line pairs with the i-th line of the elevators section when that
            // section has lines. If it has none, every elevator gets the defaults in
            // parseElevatorDischarge. Elevator indices used by the following sections follow this
            // order.
            String dischargeLine = data.elevatorDischargeLines.get(i);
            parseElevatorDischarge(dischargeLine, ehLine);
        }
        // parse elevator level data
        for (String line : data.elevatorLevelDataLines)
        {
            // Level, priority and link lines look elevators up by index, so all elevators are
            // created first.
            parseElevatorLevelData(line);
        }
        // parse elevator priority level data
        for (String line : data.elevatorPriorityLines)
        {
            parseElevatorPriority(line);
        }
        // parse elevator link data
        for (String line : data.elevatorLinkLines)
        {
            parseElevatorLink(line);
        }
        // perform final initialization for each elevator
        for (Elevator el : d_kb.getElevatorControl().getElevators())
        {
            // endInit runs once per elevator, after its levels, priority floors and links are in
            // place.
            el.endInit();
        }

        // Mesh post-build processing runs after elevator setup and before any occupant is placed.
        navmesh.postBuild();

        // parse the occupant shape information
        List<VehicleBody> occShapes = new ArrayList<>(data.occShapeLines.size());

        // Shape ids used by profiles and occupant lines are positions in occShapes, in line order.
        for (String line : data.occShapeLines)
        {
            VehicleBody gs = parseOccShape(line);
            occShapes.add(gs);
        }

        // parse assisted evacuation teams
        HashMap<Integer, String> teamNameMap = new HashMap<>();
        ArrayList<AssistedEvacTeam> teams = new ArrayList<>();

        // teamNameMap is keyed by the id in each line's prefix. Goal indices for ASSIST and
        // GET_ASSISTANCE are positions in the teams list, so the two coincide when prefixes count
        // up from 0 in line order.
        for (String line : data.aeGoalsLines)
        {
            AssistedEvacTeam team = parseAssistedEvacData(line);
            teams.add(team);
            teamNameMap.put(team.teamId, team.teamName);
        }

        d_kb.setAssistedEvacTeams(teams);

        // parse the restricted component information
        Map<Integer, OccProfileSim.CompRestrictions> compRestrictions = new LinkedHashMap<>();

        // Unlike most sections, restrictions are stored under the id in the line prefix; the
        // LinkedHashMap keeps line order for iteration.
        for (String line : data.compRestrictionsLines)
        {
            parseCompRestrictions(line, compRestrictions, d_kb.getNodes());
        }

        // parse occupant profile data
        ParseProfileInfo ppi = new ParseProfileInfo(data.functions, data.distributions, occShapes, teamNameMap, compRestrictions);

        // Profiles need functions, distributions, shapes, team names and restrictions, all of
        // which are complete at this point. Profile ids are positions in data.profiles.
        for (String line : data.profLines)
        {
            OccProfileSim prof = parseProfile(line, ppi);
            data.profiles.add(prof);
        }

        // parse occupant group data
        List<OccGroup> groups = new ArrayList<>();

        // Groups are created without members here. Members and leaders are occupants, which are
        // attached only after oa.finish below. The cast holds because parseOccGroup builds an
        // OccGroup when isType is false.
        for (String line : data.occGroupLines)
        {
            groups.add((OccGroup) parseOccGroup(line, data.distributions, data.profiles, false));
        }

        d_kb.addOccupantGroups(groups);

        // parse occupant group template data
        List<OccGroupType> groupTypes = new ArrayList<>();

        // Templates use the same JSON fields as groups plus sizing fields; isType true makes
        // parseOccGroup build OccGroupType objects.
        for (String line : data.occGroupTypeLines)
        {
            groupTypes.add((OccGroupType) parseOccGroup(line, data.distributions, data.profiles, true));
        }

        // Templates must be in the KB before occupant sources are parsed, since parseOccSource
        // resolves template ids through d_kb.getOccupantGroupTypes().
        d_kb.setOccupantGroupTypes(groupTypes);

        // parse the tag data
        for (String line : data.tagLines)
        {
            // add stores each tag under its name and replaces any map entry with that name; the
            // behavior goals parsed next look tags up in this map.
            Tag tag = parseTag(line);
            data.tags.add(tag);
        }

        // parse the behavior data
        ParseGoalInfo pgi = new ParseGoalInfo(ppi, teams, data.counters, tags, groups, groupTypes);

        // Behaviors are parsed in line order. A CHANGE_BEHAVIOR goal can name behaviors that come
        // later, so its targets stay unresolved until the second pass below.
        for (String line : data.behaviorLines)
        {
            BehaviorSim b = parseBehavior(line, pgi, data.profiles, data.distributions);
            data.behaviors.add(b);
        }

        for (BehaviorSim b : data.behaviors)
        {
            // Second pass: every behavior now exists, so the urns of behavior ids in
            // CHANGE_BEHAVIOR goals can be turned into urns of BehaviorSim objects.
            finalizeBehavior(b, pgi.changeBehaviorIdMap, data.behaviors, data.distributions);
        }

        // parse the occupant source data
        for (String line : data.occSourcesLines)
        {
            // Sources need functions, profiles, behaviors, distributions and the group templates
            // set above. A line whose JSON fails to parse returns null and is skipped.
            OccSource os = parseOccSource(line, data.functions, data.profiles, data.behaviors, data.distributions);
            if (os != null)
            {
                d_kb.addOccSource(os);
            }
        }

        // parse occupant data
        Random rProf = new Random(0);           // occupant profile variation random seed
        // Fixed seed 0: the priorities drawn for occupants that have none come out the same on
        // every run of the same file.
        Random rPrior = new Random(0);          // occupant priority variation random seed
        // The adder works against the finished mesh. The KB's occupant list is read by group
        // parsing only after oa.finish.
        OccAdder oa = new OccAdder(d_kb.getMesh());

        for (String line : data.occLines)
        {
            // A null result means the adder did not accept the occupant; the line is reported and
            // parsing continues. A JSON syntax error, by contrast, is thrown as IOException and
            // stops finishParsing.
            Occupant on = parseOccFromJson(line, oa, rProf, rPrior, data.profiles, data.behaviors, data.functions, occShapes, teamNameMap, compRestrictions);

            if (on == null)
            {
                System.err.println("Invalid occupant specified: " + line);
            }
        }

        // Create all the requested Occupants
        oa.finish(d_kb);

        // finalize occupant group initialization
        for (int i = 0; i < data.occGroupLines.size(); i++)
        {
            // Group lines and the groups list share line order, so index i pairs each line with
            // its group. Member and leader indices now resolve against the KB occupants that
            // oa.finish filled in.
            finishParsingOccGroup(data.occGroupLines.get(i), groups.get(i));
        }

        // Finish initialization of the TagGenerator
        tags.finish(d_kb);

        // Finish final initialization of the KB
        d_kb.init();

        // parse event data
        for (String line : data.evtLines)
        {
            // Events come last because they refer to blockages, door nodes and finished mesh
            // triangles, and they are added to the KB after init.
            parseEvent(line);
        }
    }

    /**
     * Fills in the target of each CHANGE_BEHAVIOR goal in b. The distribution id that parseGoal
     * recorded selects an integer urn, whose behavior ids are mapped to BehaviorSim objects with
     * the same weights; for example, the urn {2: 0.5, 0: 0.5} gives behaviors 2 and 0 equal
     * weight. Every ChangeBehaviorGoal arriving here was put in the map by parseGoal, so the
     * unboxing lookup finds an id.
     */
    private void finalizeBehavior(BehaviorSim b, Map<ChangeBehaviorGoal, Integer> changeBehaviorIdMap, List<BehaviorSim> behaviors, List<IDistributedVal<?>> distributions)
    {
        for (IGoal g : b.goals)
        {
            if (g instanceof ChangeBehaviorGoal)
            {
                ChangeBehaviorGoal changeGoal = (ChangeBehaviorGoal) g;
                int distId = changeBehaviorIdMap.get(changeGoal);
                IUrn<Integer> urn = (IUrn<Integer>) distributions.get(distId);
                IUrn<BehaviorSim> behaviorUrn = toObjectUrn(urn, behaviors);

                changeGoal.init(behaviorUrn);
            }
        }
    }

    /**
     * Reads "id:{...}". components is an array of node indices. An action of "reject" sets reject,
     * and any other or missing action clears it. elevators-from-behavior must be present as a JSON
     * boolean. The entry is stored under the prefix id; a JSON syntax error is printed and leaves
     * no entry for that id.
     */
    private void parseCompRestrictions(String line, Map<Integer, OccProfileSim.CompRestrictions> compRestrictions, List<ANode> d_nodes)
    {
        int splitIdx = line.indexOf(':');
        JSONParser p = new JSONParser();
        int id = Integer.parseInt(line.substring(0, splitIdx));

        try
        {
            JSONObject obj = (JSONObject) p.parse(line.substring(splitIdx + 1));
            JSONArray jComponents = (JSONArray) obj.get("components");
            Set<ANode> comps = parseRestrictedComponents(jComponents);
            boolean reject = "reject".equals(obj.get("action"));
            boolean elevatorsFromBehvior = (Boolean) obj.get("elevators-from-behavior");

            compRestrictions.put(id, new OccProfileSim.CompRestrictions(comps, reject, elevatorsFromBehvior));
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one occupant source from "n:{...}". bounds min and max are "(x, y, z)" strings and
     * flowrate is a function index. profiles, behaviors and groupTemplates are distribution
     * indices whose integer urns are mapped onto profiles, behaviors and KB group templates. Index
     * fields must be JSON integers, since they are cast to Long, so 2.0 would fail. component is
     * optional, a missing name becomes an empty string, and a syntax error is printed and returns
     * null.
     */
    private OccSource parseOccSource(String line, List<IFunction1d> functions, List<OccProfileSim> profiles, List<BehaviorSim> behaviors, List<IDistributedVal<?>> distributions)
    {
        OccSource retVal = null;
        int splitIdx = line.indexOf(':');
        JSONParser p = new JSONParser();

        try
        {
            JSONObject obj = (JSONObject) p.parse(line.substring(splitIdx + 1));
            String name = (String) obj.get("name");
            if (name == null)
            {
                name = "";
            }
            JSONObject jBounds = (JSONObject) obj.get("bounds");
            // Tokens are split on parentheses, commas and spaces with no label stripping, so a
            // bounds string such as "(0, 0, 0)" yields its three numbers.
            Point3d min = parsePoint3d(new TokenIterator(getTokens((String) jBounds.get("min"), "(), ", false)));
            Point3d max = parsePoint3d(new TokenIterator(getTokens((String) jBounds.get("max"), "(), ", false)));
            AABox bounds = new AABox(min, max);
            long flowrateIdx = (Long) obj.get("flowrate");
            IFunction1d flowrate = functions.get((int) flowrateIdx);
            long profileIdx = (Long) obj.get("profiles");
            @SuppressWarnings("unchecked")
            IUrn<Integer> profileDist = (IUrn<Integer>) distributions.get((int) profileIdx);
            IUrn<OccProfileSim> profileUrn = toObjectUrn(profileDist, profiles);
            long behaviorIdx = (Long) obj.get("behaviors");
            @SuppressWarnings("unchecked")
            IUrn<Integer> behaviorDist = (IUrn<Integer>) distributions.get((int) behaviorIdx);
            IUrn<BehaviorSim> behaviorUrn = toObjectUrn(behaviorDist, behaviors);
            // enforceFlowrate must be present; it is passed on as the isDynamic flag.
            boolean isDynamic = (Boolean) obj.get("enforceFlowrate");
            ANode component = null;
            Object nodeObj = obj.get("component");
            if (nodeObj != null)
            {
                component = d_kb.getNodes().get((int) (long) (Long) nodeObj);
            }
            long groupTypeIdx = (Long) obj.get("groupTemplates");
            @SuppressWarnings("unchecked")
            IUrn<Integer> groupTypeVal = (IUrn<Integer>) distributions.get((int) groupTypeIdx);
            IUrn<OccGroupType> groupTypeUrn = toObjectUrn(groupTypeVal, d_kb.getOccupantGroupTypes());

            retVal = new OccSource(name, bounds, flowrate, profileUrn, behaviorUrn, isDynamic, component, groupTypeUrn, d_kb);
        }
        catch (ParseException | IOException ex)
        {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Turns an urn of list positions into an urn of the objects at those positions, keeping each
     * weight. With weights {0: 0.3, 1: 0.7} and objects [A, B], the result weighs A at 0.3 and B
     * at 0.7. The identity map keeps two distinct objects apart even when they are equal by
     * equals; if two ids point to the same object, the later weight replaces the earlier one.
     */
    public static <Base> IUrn<Base> toObjectUrn(IUrn<Integer> idUrn, List<Base> objects)
    {
        Map<Integer, Double> weights = idUrn.getWeights();
        Map<Base, Double> objUrn = new LinkedIdentityHashMap<>();

        weights.forEach((Integer objId, Double p) -> {
            objUrn.put(objects.get(objId), p);
        });

        return UrnUtil.newUrn(objUrn);
    }

    /**
     * The text after the first colon is split on spaces, commas and equals signs; its first token
     * becomes the counter's initial value, and further tokens are ignored.
     */
    public Counter parseCounter(String line)
    {
        String[] tokens = getTokens(line, " ,=", true);
        TokenIterator tit = new TokenIterator(tokens);
        double val = tit.nextDouble();
        Counter o = new Counter(val);

        return o;
    }

    /**
     * The shared fields maxDistance, slowdownTime, requiresLeader and color are read for both
     * kinds. isType selects a template with sizing and profile rules; otherwise a concrete group
     * is built with an optional templateColor. Fields read through casts must be present with the
     * right JSON type, and decimal fields such as maxDistance must be written with a decimal
     * point. A syntax error is printed and returns null.
     */
    private IOccGroup parseOccGroup(String line, List<IDistributedVal<?>> distributions, List<OccProfileSim> profiles, boolean isType)
    {
        int splitIdx = line.indexOf(':');
        // Unlike distributions, the prefix id is kept on the group object, but goals still look
        // groups up by list position.
        int id = Integer.parseInt(line.substring(0, splitIdx));
        IOccGroup retVal;
        JSONParser p = new JSONParser();

        try
        {
            JSONObject jObj = (JSONObject) p.parse(line.substring(splitIdx + 1));
            double maxDistTraveled = (Double) jObj.get("maxDistance");
            double inGroupSlowdowntime = (Double) jObj.get("slowdownTime");
            boolean requiresLeader = (Boolean) jObj.get("requiresLeader");
            Color clr = parseJSONColor(jObj.get("color"));

            if (isType)
            {
                // When smaller groups are not allowed, minNumberOfMembers is neither read nor
                // required and stays null.
                boolean allowSmallerGroups = (Boolean) jObj.get("allowSmallerGroups");
                ICurve minNumberOfMembers = null;

                if (allowSmallerGroups)
                {
                    long minNumberOfMembersId = (Long) jObj.get("minNumberOfMembers");
                    minNumberOfMembers = (ICurve) distributions.get((int) minNumberOfMembersId);
                }

                long prefNumOfMembersId = (Long) jObj.get("prefNumberOfMembers");
                ICurve prefNumberOfMembers = (ICurve) distributions.get((int) prefNumOfMembersId);
                boolean exactDistCalc = (Boolean) jObj.get("exactDistanceCalculation");
                // With exact distance calculation the height multiplier is not read and becomes
                // 0.0. Otherwise heightMultiplier must be present, and a value such as 1.5 is
                // passed through unchanged.
                double heightMod = exactDistCalc ? 0.0 : (Double) jObj.get("heightMultiplier");
                Object propLeaderProfileId = jObj.get("leaderProfile");
                OccProfileSim leaderProfile = null;

                if (propLeaderProfileId != null)
                {
                    // leaderProfile is optional; when present it is an index into the profiles
                    // already parsed.
                    leaderProfile = profiles.get((int) (long) (Long) propLeaderProfileId);
                }

                boolean restrictRoom = (Boolean) jObj.get("restrictRoom");
                boolean specifyProfiles = (Boolean) jObj.get("specifyProfiles");
                Map<OccProfileSim, OccGroupType.GroupCreationData> profMap = null;

                // With specifyProfiles, each array entry gives a profile index and its own size
                // rules. Entries are keyed by profile identity, so two entries for the same
                // profile leave only the later one.
                if (specifyProfiles)
                {
                    profMap = new LinkedIdentityHashMap<>();
                    JSONArray jProfilesMap = (JSONArray) jObj.get("profiles");

                    for (Object profObj : jProfilesMap)
                    {
                        JSONObject jProfData = (JSONObject) profObj;
                        boolean allowSmallerGroup = (Boolean) jProfData.get("allowSmallerGroups");
                        ICurve minNumMembers = null;

                        if (allowSmallerGroup)
                        {
                            long minNumMembersId = (Long) jProfData.get("minNumberOfMembers");
                            minNumMembers = (ICurve) distributions.get((int) minNumMembersId);
                        }

                        long profPrefNumId = (Long) jProfData.get("prefNumberOfMembers");
                        ICurve prefNumMembers = (ICurve) distributions.get((int) profPrefNumId);
                        long profId = (Long) jProfData.get("profile");
                        OccProfileSim prof = profiles.get((int) profId);
                        OccGroupType.GroupCreationData gcd = new OccGroupType.GroupCreationData(prefNumMembers, allowSmallerGroup, minNumMembers);

                        profMap.put(prof, gcd);
                    }
                }

                // ungrouped must be present for every template.
                boolean ungrouped = (Boolean) jObj.get("ungrouped");

                retVal = new OccGroupType(
                        id,
                        maxDistTraveled,
                        inGroupSlowdowntime,
                        requiresLeader,
                        minNumberOfMembers,
                        prefNumberOfMembers,
                        allowSmallerGroups,
                        exactDistCalc,
                        heightMod,
						specifyProfiles,
                        profMap,
                        leaderProfile,
						restrictRoom,
                        clr,
                        ungrouped);
            }
            else
            {
                // templateColor may be absent, in which case parseJSONColor returns null.
                Object templateObj = jObj.get("templateColor");
                Color templateColor = parseJSONColor(templateObj);

                retVal = new OccGroup(id, maxDistTraveled, inGroupSlowdowntime, requiresLeader, clr, templateColor);
            }
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
            retVal = null;
        }

        return retVal;
    }

    /**
     * Second pass over a group line, run once occupants exist. members is an optional array of
     * indices into d_kb.getOccs(), and entries that are not JSON integers are skipped; leader is
     * an optional single index. A syntax error is printed before anything is attached, so the
     * group stays without members.
     */
    private void finishParsingOccGroup(String line, OccGroup group)
    {
        int splitIdx = line.indexOf(':');
        JSONParser p = new JSONParser();

        try
        {
            JSONObject jObj = (JSONObject) p.parse(line.substring(splitIdx + 1));

            JSONArray members = (JSONArray) jObj.get("members");

            if (members != null)
            {
                for (Object o : members)
                {
                    if (!(o instanceof Long))
                    {
                        continue;
                    }

                    int memberIdx = (int) (long) (Long) o;
                    group.addOccOnInit(d_kb.getOccs().get(memberIdx));
                }
            }

            Object o = jObj.get("leader");

            if (o != null)
            {
                int idx = (int) (long) (Long) o;
                group.addLeaderOnInit(d_kb.getOccs().get(idx));
            }
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads lines such as "3:name=Medics goals=0|2". The prefix before the colon is the team id,
     * and the rest is split on spaces, commas and equals signs into key/value pairs, giving team 3
     * named Medics with goals [0, 2]. An unknown key is warned about and only the key is skipped,
     * so its value is then read as the next key and warned about too.
     */
    public AssistedEvacTeam parseAssistedEvacData(String line)
    {
        String teamName = null;
        String[] tokens = getTokens(line, " ,=", true);

        int teamId = Integer.parseInt(line.substring(0, line.indexOf(':')));
        ArrayList<Integer> teamGoals = new ArrayList<>();

        for (int i = 0; i < tokens.length; i++)
        {
            String field = tokens[i];

            switch (field)
            {
                case "goals":
                    String[] indices = getTokens(tokens[++i], "|", false);

                    // "NA" is checked only as the first index. The continue moves on to the next
                    // key, because ++i already consumed the value token.
                    if (indices[0].equals("NA"))
                    {
                        continue;
                    }

                    for (int k = 0; k < indices.length; k++)
                    {
                        teamGoals.add(Integer.parseInt(indices[k]));
                    }
                    break;
                case "name":
                    teamName = tokens[++i];
                    break;
                default:
                    System.err.printf("warning: %s \"%s\" (ignored)\n", "unknown assisted evacuation parameter", field);
            }
        }

        return new AssistedEvacTeam(teamName, teamGoals, teamId);
    }

    /**
     * Parse the inferno version.
     */
    public int parseVersion(String line)
    {
        return Integer.parseInt(line);
    }

    /**
     * Parse the material data.
     */
    public Material parseMat(String line)
    {
        // Expects "name L N", with spaces or commas between fields and an optional "n:" prefix
        // that is stripped. Both numbers are passed to Material unchanged, and material ids are
        // positions in data.mats.
        String[] tokens = getTokens(line, true);
        String name = tokens[0];
        double fdsL = Double.parseDouble(tokens[1]);
        double fdsN = Double.parseDouble(tokens[2]);
        Material m = new Material(name, fdsL, fdsN);

        return m;
    }

    /**
     * Parse function data based on its type.
     */
    public IFunction1d parseFunction(String line) throws IOException
    {

        // Accepts two JSON forms after the prefix: {"type":"const","val":1.0} or
        // {"type":"pw","x":[...],"y":[...],"extrapolate":true}, with the type matched ignoring
        // case. Values are cast to Double, so whole numbers must be written as 1.0, not 1. An
        // unknown type trips the assertion when assertions are enabled and otherwise yields null,
        // as a JSON syntax error does.
        IFunction1d f = null;
        int splitIdx = line.indexOf(':');
        JSONParser p = new JSONParser();

        try
        {
            JSONObject obj = (JSONObject) p.parse(line.substring(splitIdx + 1));
            String type = (String) obj.get("type");

            // constant
            if (type.equalsIgnoreCase("const"))
            {
                double val = (Double) obj.get("val");
                f = new ConstFunction1d(val);
            }
            // piecewise
            else if (type.equalsIgnoreCase("pw"))
            {
                JSONArray jx = (JSONArray) obj.get("x");
                JSONArray jy = (JSONArray) obj.get("y");
                boolean extrapolate = (Boolean) obj.get("extrapolate");

                // x and y are copied separately and their lengths are not compared here;
                // PiecewiseFunction1d receives both as given.
                double[] x = new double[jx.size()];

                for (int i = 0; i < x.length; i++)
                {
                    x[i] = (Double) jx.get(i);
                }

                double[] y = new double[jy.size()];

                for (int i = 0; i < y.length; i++)
                {
                    y[i] = (Double) jy.get(i);
                }

                f = new PiecewiseFunction1d(x, y, extrapolate);
            }
            else
            {
                assert false;
            }
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
        }

        return f;
    }

    /**
     * With hasIndex false the substring starts at 0 and the whole line is JSON; with hasIndex
     * true, everything up to the first colon is prefix. An "urn" key selects a discrete urn,
     * otherwise a continuous curve is built, and the chosen parser reads the line again from
     * scratch.
     */
    public static IDistributedVal<?> parseDistribution(String line, boolean hasIndex) throws IOException
    {
        IDistributedVal<?> retVal = null;

        int splitIdx = hasIndex ? line.indexOf(':') : -1;
        JSONParser p = new JSONParser();

        try
        {
            JSONObject obj = (JSONObject) p.parse(line.substring(splitIdx + 1));

            Object urn = obj.get("urn");

            if (urn != null) // Is an URN
            {
                retVal = parseOrderedUrn(line, hasIndex);
            }
            else // Is a curve
            {
                retVal = (IDistributedVal<?>) parseCurve(line, hasIndex);
            }
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Accepts types cc, logNorm, stdNorm and unif, matched ignoring case. Every numeric field is a
     * JSON string parsed by Global.parseUnitDouble with Locale.US, so decimals use a point, not a
     * comma. JSON and number-format errors are printed and give null, as does an unknown type when
     * assertions are off.
     */
    public static ICurve parseCurve(String line, boolean hasIndex) throws IOException
    {
        ICurve retVal = null;

        int splitIdx = hasIndex ? line.indexOf(':') : -1;
        JSONParser p = new JSONParser();

        try
        {
            JSONObject obj = (JSONObject) p.parse(line.substring(splitIdx + 1));
            String type = (String) obj.get("type");

            // constant
            if (type.equalsIgnoreCase("cc"))
            {
                String strValue = (String) obj.get("val");
                UnitDouble d = Global.parseUnitDouble(strValue, null, Locale.US);
                retVal = new ConstantCurve(d);
            }
            else if (type.equalsIgnoreCase("logNorm"))
            {
                String strMean = (String) obj.get("mean");
                String strStDev = (String) obj.get("stDev");
                String strMin = (String) obj.get("min");
                String strMax = (String) obj.get("max");
                UnitDouble mean = Global.parseUnitDouble(strMean, null, Locale.US);
                UnitDouble stDev = Global.parseUnitDouble(strStDev, null, Locale.US);
                UnitDouble min = Global.parseUnitDouble(strMin, null, Locale.US);
                UnitDouble max = Global.parseUnitDouble(strMax, null, Locale.US);
                retVal = new LogNormCurve(min, max, mean, stDev);
            }
            else if (type.equalsIgnoreCase("stdNorm"))
            {
                String strMean = (String) obj.get("mean");
                String strStDev = (String) obj.get("stDev");
                String strMin = (String) obj.get("min");
                String strMax = (String) obj.get("max");
                UnitDouble mean = Global.parseUnitDouble(strMean, null, Locale.US);
                UnitDouble stDev = Global.parseUnitDouble(strStDev, null, Locale.US);
                UnitDouble min = Global.parseUnitDouble(strMin, null, Locale.US);
                UnitDouble max = Global.parseUnitDouble(strMax, null, Locale.US);
                retVal = new StdNormCurve(min, max, mean, stDev);
            }
            else if (type.equalsIgnoreCase("unif"))
            {
                String strMin = (String) obj.get("min");
                String strMax = (String) obj.get("max");
                UnitDouble min = Global.parseUnitDouble(strMin, null, Locale.US);
                UnitDouble max = Global.parseUnitDouble(strMax, null, Locale.US);
                retVal = new UniformCurve(min, max);
            }
            else
            {
                assert false;
            }
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
        }
        catch (java.text.ParseException ex)
        {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Removes one enclosing pair of double quotes, then passes the rest through the tokenizer with
     * backslash escaping on, expecting exactly one token back. An empty name returns before
     * tokenizing.
     */
    private String unescapeName(String name)
    {
        if (name.startsWith("\"") && name.endsWith("\""))
        {
            name = name.substring(1, name.length() - 1);
        }

        if (name.isEmpty())
        {
            return "";
        }

        String[] nameTokens = getTokens(name, "", false, true, false, false);
        assert nameTokens.length == 1;

        return nameTokens[0];
    }

    /**
     * Parse node data.
     */
    public void parseNode(String line, TagGenerator tags) throws IOException
    {
        // After the optional prefix, a node line holds the name, one further token that is read
        // and discarded, the animation id, and then key/value pairs. Tokens are trimmed and
        // escapes processed, with parentheses passed as extra grouping characters to
        // CSVLineParser.
        TokenIterator tit = new TokenIterator(getTokens(line, " ,=", true, true, true, true));

        String name = unescapeName(tit.next());

        ANode n = new ANode(name);

        // The node is added before its attributes are read, so its index is fixed by line order
        // even if a later token fails.
        d_kb.addNode(n);

        tit.next();
        n.setAnimationId(Integer.parseInt(tit.next()));

        while (tit.hasMore())
        {
            String key = tit.next().toLowerCase();

            switch (key)
            {
                case "tags":
                    // Predefined tag names are rejected here because predefOk is false; unknown
                    // names create new tags in the shared TagGenerator.
                    Set<Tag> jcptags = getTags(tit.next(), tags, false);

                    if (!jcptags.isEmpty())
                    {
                        n.setTags(new ArrayList<>(jcptags));
                    }
                    break;
                // count and dens both set the capacity, so if a line gives both, the later one
                // wins. Unknown keys consume only themselves and are ignored.
                case "count":
                    int count = tit.nextInt();
                    n.setCapacity(new ANode.Count(count));
                    break;
                case "dens":
                    double density = tit.nextDouble();
                    n.setCapacity(new ANode.Density(density, n));
                    break;
            }
        }
    }

    /**
     * Parses door data.
     */
    public void parseDoor(String line, List<IDistributedVal<?>> distributions) throws IOException
    {
        // A door line holds the node index, width, front node or "-", back node or "-", flowrate
        // or "-", direction, and distribution index or "-". parseDoorDir tolerates a missing
        // token, but the distribution token is read after it, so a line still needs both. Example:
        // "4 1.2 3 - 1.32 dir+ -" gives node 4 a door 1.2 wide, front node 3, no back node, a
        // fixed flowrate and positive direction.
        TokenIterator tit = new TokenIterator(getTokens(line, true));

        int nodeId = tit.nextInt();
        ANode n = d_kb.getNodes().get(nodeId);
        double width = tit.nextDouble();
        String token = tit.next();
        ANode frontNode = null;

        if (!token.equals("-"))
        {
            int frontNodeId = Integer.parseInt(token);
            frontNode = d_kb.getNodes().get(frontNodeId);
        }

        token = tit.next();

        ANode backNode = null;

        if (!token.equals("-"))
        {
            int backNodeId = Integer.parseInt(token);
            backNode = d_kb.getNodes().get(backNodeId);
        }

        IDoorFlowrate flowrate = parseFlowrate(tit);

        DoorDir dir = parseDoorDir(tit);

        String distIdToken = tit.next();

		IDistributedVal distribution = null;

		if (!distIdToken.equals("-"))
		{
			int distId = Integer.parseInt(distIdToken);
			distribution = distributions.get(distId);
		}
		
        n.createDoorQueueData(d_kb, getParam(), frontNode, backNode, flowrate, width, distribution);
        n.setDoorDir(dir);
    }

    /**
     * "-" gives null. Double.parseDouble accepts "Infinity", which maps to the shared UNLIMITED
     * value; any finite number, such as "1.32", gives a Fixed flowrate.
     */
    private IDoorFlowrate parseFlowrate(TokenIterator tit) throws IOException
    {
        String str = tit.next();

        if (str.equals("-"))
        {
            return null;
        }
        else
        {
            Double d = Double.parseDouble(str);

            if (Double.isInfinite(d))
            {
                return IDoorFlowrate.UNLIMITED;
            }
            else
            {
                return new IDoorFlowrate.Fixed(d);
            }
        }
    }

    /**
     * Accepts "-" for no direction, "dir+" and "dir-", matched exactly and case-sensitively; any
     * other token throws IOException naming it.
     */
    private DoorDir parseDoorDir(TokenIterator tit) throws IOException
    {
        if (!tit.hasMore())
        {
            return null;
        }

        String str = tit.next();

        if (str.equals("-"))
        {
            return null;
        }
        else if (str.equals("dir+"))
        {
            return DoorDir.POSITIVE;
        }
        else if (str.equals("dir-"))
        {
            return DoorDir.NEGATIVE;
        }

        throw new IOException(String.format("Unknown door direction: %s", str));
    }

    /**
     * Parse stair data.
     */
    public void parseStair(String line)
    {
        // A node index followed by two numbers, handed unchanged to createStairData. The node must
        // already exist, since this runs during the main scan.
        String[] tokens = getTokens(line, true);
        int nodeId = Integer.parseInt(tokens[0]);
        ANode n = d_kb.getNodes().get(nodeId);
        double d0 = Double.parseDouble(tokens[1]);
        double d1 = Double.parseDouble(tokens[2]);

        n.createStairData(d_kb, d0, d1);
    }

    /**
     * Reads a key-driven shape line. Defaults are radius 1.0, no vertices, no attached agent
     * positions, normal animation, no model and no lateral flag. "type poly r n x y z ..." sets
     * the radius and n vertices; any other type name is consumed alone, and its following values
     * are then read as keys and ignored. Example: "type poly 0.25 3 0 0 0 1 0 0 0 1 0" gives
     * radius 0.25 and a three-vertex outline.
     */
    public VehicleBody parseOccShape(String line)
    {
        String[] occShapeTok = getTokens(line, " ,=", true);
        TokenIterator iter = new TokenIterator(occShapeTok);

        double radius = 1.0;
        Point3d[] verts = new Point3d[0];
        List<Point3d> occAgentPositions = Collections.emptyList();
        VehicleBody.AnimType anim = VehicleBody.AnimType.NORMAL;
        String modelName = null;
        boolean obeysLateral = false;

        // Both helpers read from the shared iterator, so each call advances it by three tokens, or
        // by 1 + 3n for a list of n points.
        Supplier<Point3d> nextPoint = () -> {
            double x = iter.nextDouble();
            double y = iter.nextDouble();
            double z = iter.nextDouble();

            return new Point3d(x, y, z);
        };

        Supplier<Point3d[]> nextPoints = () -> {
            int n = iter.nextInt();
            Point3d[] retval = new Point3d[n];

            for (int i = 0; i < retval.length; i++)
            {
                retval[i] = nextPoint.get();
            }

            return retval;
        };

        // Origin and avatar offset stay at the shared origin constant unless a key overrides them.
        Point3d ptOccAvatarOffset = GeomConstants.PNT3D_ORIGIN;
        Point3d origin = GeomConstants.PNT3D_ORIGIN;

        while (iter.hasMore())
        {
            String token = iter.next();

            switch (token.toLowerCase())
            {
                case "origin":
                    origin = nextPoint.get();
                    break;
                case "occavataroffset":
                    ptOccAvatarOffset = nextPoint.get();
                    break;
                case "type":
                    String shapeType = iter.next();

                    switch (shapeType)
                    {
                        case "poly":
                            radius = iter.nextDouble();
                            verts = nextPoints.get();
                            break;
                        default:
                            break;
                    }

                    break;
                case "attachedagentspositions":
                    occAgentPositions = Arrays.asList(nextPoints.get());
                    break;
                case "anim":
                    // Animation names are lowercased first; anything other than wheelchair or bed
                    // keeps NORMAL.
                    String animName = iter.next().toLowerCase();

                    switch (animName)
                    {
                        case "wheelchair":
                            anim = VehicleBody.AnimType.WHEELCHAIR;
                            break;
                        case "bed":
                            anim = VehicleBody.AnimType.BED;
                            break;
                    }
                    break;
                case "model":
                    modelName = iter.next();
                    // The literal "<shape>" is mapped to an empty model name.
                    if (modelName.equals("<shape>"))
                    {
                        modelName = "";
                    }
                    break;
                case "lateral":
                    // nextBoolean treats anything other than "true", ignoring case, as false.
                    obeysLateral = iter.nextBoolean();
                    break;
            }
        }

        return new VehicleBody(origin, verts, radius, obeysLateral, occAgentPositions, anim, ptOccAvatarOffset, modelName);
    }

    /**
     * Overload without a unit: UnitDouble values come back as unitless numbers.
     */
    private Object getOccProp(JSONObject obj, Random r, long profRSeed, String key, OccProfileSim prof, OccProfileSim.Prop<?> prop, Class<?> cls)
    {
        return getOccProp(obj, r, profRSeed, key, prof, prop, cls, null);
    }

    /**
     * An explicit comfortDist in the occupant JSON, given as a number or a numeric string, wins.
     * Otherwise the profile computes the value from the random source, the seed and the occupant's
     * radius in metres.
     */
    private float getComfortDist(JSONObject obj, Random r, long profRSeed, OccProfileSim prof, double radius)
    {
        Object returnVal = obj.get("comfortDist");

        if (returnVal instanceof Number)
        {
            return ((Number) returnVal).floatValue();
        }
        else if (returnVal instanceof String)
        {
            return Float.parseFloat((String) returnVal);
        }
        else
        {
            return (float) prof.getComfortDistance(r, profRSeed, new UnitDouble(radius, LENGTH_UNIT)).get(LENGTH_UNIT);
        }
    }

    /**
     * Looks key up in the occupant JSON. A null there, whether the key is missing or set to JSON
     * null, defers to the profile.
     */
    private Object getOccProp(JSONObject obj, Random r, long profRSeed, String key, OccProfileSim prof, OccProfileSim.Prop<?> prop, Class<?> cls, Unit unit)
    {
        Object returnVal = obj.get(key);
        return getOccProp(returnVal, r, profRSeed, prof, prop, cls, unit);
    }

    /**
     * Returns the occupant's own value when it is given; otherwise it draws the value from the
     * profile (distributed properties through r and profRSeed, fixed ones directly) and then
     * converts it to cls. UnitDouble values become numbers in unit: a drawn speed of 1.2 m/s with
     * VEL_UNIT gives 1.2, which the Float conversion turns into 1.2f. Classes other than Double,
     * Float, Boolean and Point3f pass through unconverted, so callers read Integer and Long
     * results through Number or instanceof. When prop is null, the key must be present in the
     * JSON.
     */
    private Object getOccProp(Object returnVal, Random r, long profRSeed, OccProfileSim prof, OccProfileSim.Prop prop, Class<?> cls, Unit unit)
    {
        if (returnVal == null && prop != null)
        {
            Object tmpObj;

            if (prop.isDistributed())
            {
                tmpObj = prof.getDistVal(prop, r, profRSeed);
            }
            else
            {
                tmpObj = prof.getProperty(prop);
            }

            // The profile stores the extra-output flag as a boolean while occupants use an
            // integer, so true becomes 1 and false becomes 0.
            if (prop == OccProfileSim.PROP_PRINT_EXTRA_OUTPUT)
            {
                tmpObj = (Boolean) tmpObj ? 1 : 0;
            }
            else if (tmpObj instanceof OccProfileSim.Spacing)
            {
                // A Spacing setting is replaced by a value sampled from it through getSpacingVal,
                // using the same random source and seed.
                tmpObj = prof.getSpacingVal(r, profRSeed);
            }

            if (tmpObj instanceof UnitDouble)
            {
                if (unit != null)
                {
                    tmpObj = ((UnitDouble) tmpObj).getValue(unit);
                }
                else
                {
                    tmpObj = ((UnitDouble) tmpObj).getValueNoUnit();
                }
            }

            returnVal = tmpObj;
        }

        if (cls != null && !cls.equals(returnVal.getClass()))
        {
            boolean isString = returnVal.getClass().equals(String.class);

            if (cls.equals(Double.class))
            {
                if (isString)
                {
                    returnVal = Double.parseDouble((String) returnVal);
                }
                else
                {
                    returnVal = ((Number) returnVal).doubleValue();
                }
            }
            else if (cls.equals(Float.class))
            {
                if (isString)
                {
                    returnVal = Float.parseFloat((String) returnVal);
                }
                else
                {
                    returnVal = ((Number) returnVal).floatValue();
                }
            }
            else if (cls.equals(Boolean.class))
            {
                // The Boolean conversion expects a string here: "true", ignoring case, gives true,
                // and any other text gives false.
                returnVal = Boolean.parseBoolean((String) returnVal);
            }
            else if (cls.equals(Point3f.class))
            {
                // Point3f strings look like "(r, g, b)"; parentheses, commas and spaces all act as
                // separators.
                StringTokenizer tok = new StringTokenizer((String) returnVal, "(), ");
                returnVal = new Point3f(Float.parseFloat(tok.nextToken()), Float.parseFloat(tok.nextToken()), Float.parseFloat(tok.nextToken()));
            }
        }

        return returnVal;
    }

    /**
     * Each element is a JSON integer node index; the HashSet collapses repeats and does not keep
     * order.
     */
    private Set<ANode> parseRestrictedComponents(JSONArray components)
    {
        Set<ANode> retVal = new HashSet<>();

        JSONArray jcArr = components;

        for (int i = 0; i < jcArr.size(); i++)
        {
            Long idx = (Long) jcArr.get(i);
            retVal.add(d_kb.getNodes().get(idx.intValue()));
        }

        return retVal;
    }

    /**
     * Parses occupant data.
     */
    public Occupant parseOccFromJson(String line, OccAdder oa, Random rProf, Random rPrior, List<OccProfileSim> profiles, List<BehaviorSim> behaviors,
            List<IFunction1d> functions, List<VehicleBody> occ_shapes, HashMap<Integer, String> team_names, Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap) throws IOException
    {
        // Builds one occupant from "n:{...}". The profile index, behavior index and "x y z"
        // location are required. Every other field may override the profile and is otherwise drawn
        // from or taken from the profile. A JSON syntax error is rethrown as IOException, which,
        // unlike most sections, stops finishParsing.
        int splitIdx = line.indexOf(':');
        JSONParser p = new JSONParser();

        try
        {
            JSONObject obj = (JSONObject) p.parse(line.substring(splitIdx + 1));
            // A fresh, unseeded generator. It supplies a seed when rseed is absent and is passed,
            // together with the seed, into each profile draw below.
            Random oP = new Random();
            long idx = (Long) obj.get("profile");
            OccProfileSim profile = profiles.get((int) idx);
            // rseed and orientSeed must be JSON integers when present. orientSeed falls back to
            // rSeed, so an occupant without it gets its orientation and its other drawn properties
            // from one seed.
            Long rSeed = (Long) obj.get("rseed");

            if (rSeed == null)
            {
                rSeed = theUtil.randomSeed(oP);
            }

            Long orienSeed = (Long) obj.get("orientSeed");

            if (orienSeed == null)
            {
                orienSeed = rSeed;
            }

            String name = (String) obj.get("name");

            long behaviorIdx = (Long) obj.get("behavior");
            BehaviorSim behavior = behaviors.get((int) behaviorIdx);

            // The location is space-separated without parentheses, for example "1.5 2.0 0.0",
            // unlike the parenthesised points used elsewhere.
            String locStr = (String) obj.get("loc");
            StringTokenizer tok = new StringTokenizer(locStr, " ");
            Point3d loc = new Point3d(Double.parseDouble(tok.nextToken()), Double.parseDouble(tok.nextToken()), Double.parseDouble(tok.nextToken()));

            IFunction1d fundamental = KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;
            IFunction1d stairFunU = KnownFuncs.SFPE_STAIR_FUNCTION;
            IFunction1d stairFundU = null;
            IFunction1d stairFunD = KnownFuncs.SFPE_STAIR_FUNCTION;
            IFunction1d stairFundD = null;
            IFunction1d rampFunU = KnownFuncs.SFPE_RAMP_FUNCTION;
            IFunction1d rampFundU = null;
            IFunction1d rampFunD = KnownFuncs.SFPE_RAMP_FUNCTION;
            IFunction1d rampFundD = null;

            // A null from the adder means the occupant was not accepted; none of the properties
            // below are read, and the caller reports the line.
            Occupant ret = oa.add(name, rSeed, orienSeed, profile, behavior, loc, d_kb);

            if (ret == null)
            {
                return null;
            }

            // Set OccAvatar
            String tmpStr = (String) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_OCCMODEL.key, profile, OccProfileSim.PROP_OCCMODEL, String.class);
            // The string "<null>" means no avatar model.
            ret.avatar = tmpStr.equals("<null>") ? null : tmpStr;

            // Set other occupant properties as indicated in the profile
            ret.maxVel = (Float) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_MAXVEL.key, profile, OccProfileSim.PROP_MAXVEL, Float.class, VEL_UNIT);

            double accelT = (Float) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_ACCEL_TIME.key, profile, OccProfileSim.PROP_ACCEL_TIME, Float.class, TIME_UNIT);
            // Stored as a rate: an acceleration time of 0.5 s gives a factor of 2.0, and a time of
            // 0 gives positive infinity in floating point.
            ret.accelFactor = (float) (1.0 / accelT);

            // Profiles and JSON give diameters while occupants store radii, so a diameter of 0.456
            // m gives 0.228.
            ret.occupantRadius = 0.5 * (Double) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_DIAMETER.key, profile, OccProfileSim.PROP_DIAMETER, Double.class, LENGTH_UNIT);
            ret.geometryRadius = 0.5 * (Double) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_GEOM_DIAMETER.key, profile, OccProfileSim.PROP_GEOM_DIAMETER, Double.class, LENGTH_UNIT);
            ret.height = (Float) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_HEIGHT.key, profile, OccProfileSim.PROP_HEIGHT, Float.class, LENGTH_UNIT);
            ret.initCylinderShape();

            Point3f color = (Point3f) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_COLOR.key, profile, OccProfileSim.PROP_COLOR, Point3f.class);
            // The color's float components go through theUtil.toCCb into bytes, and the resulting
            // Color3b is interned so equal colors share one instance.
            ret.visColor = finalizeColor(new Color3b(theUtil.toCCb(color.x), theUtil.toCCb(color.y), theUtil.toCCb(color.z)));

            // No profile property is passed, so reacTime has no profile fallback and must be
            // present in the occupant JSON.
            ret.reacTime = (Float) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_REAC_TIME.key, profile, null, Float.class, TIME_UNIT);

            // A NaN here means no priority was given; it is resolved further down, after the other
            // properties.
            double priority = (Double) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_PRIORITY_LEVEL.key, profile, OccProfileSim.PROP_PRIORITY_LEVEL, Double.class);

            ret.minSqueezeFactor = (Float) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST.key, profile, OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST, Float.class, Unit.ONE);
            ret.persistTime = (Float) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_PERSIST_TIME.key, profile, OccProfileSim.PROP_PERSIST_TIME, Float.class, TIME_UNIT);
            ret.collisionResponseTime = (Float) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_COLLISION_RESPONSE_TIME.key, profile, OccProfileSim.PROP_COLLISION_RESPONSE_TIME, Float.class, TIME_UNIT);

            // Comes after occupantRadius is assigned, because the profile fallback is computed
            // from that radius.
            ret.comfortDist = getComfortDist(obj, oP, rSeed, profile, ret.occupantRadius);

            ret.slowFactor = (Float) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_SLOW_FACTOR.key, profile, OccProfileSim.PROP_SLOW_FACTOR, Float.class, Unit.ONE);
            ret.reqAssistedBy = (Boolean) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_ASSIST.key, profile, OccProfileSim.PROP_ASSIST, Boolean.class);
            ret.requiresAssistance = (Boolean) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_REQUIRES_ASSISTANCE.key, profile, OccProfileSim.PROP_REQUIRES_ASSISTANCE, Boolean.class);
            ret.obeyOnewayDoors = (Boolean) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_OBEY_ONEWAY_DOORS.key, profile, OccProfileSim.PROP_OBEY_ONEWAY_DOORS, Boolean.class);
            ret.walkOnMovingTerrain = (Boolean) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_WALK_ON_ESCALATORS.key, profile, OccProfileSim.PROP_WALK_ON_ESCALATORS, Boolean.class);
            ret.localQueueTimeFactor = (Double) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR.key, profile, OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR, Double.class, Unit.ONE);
            ret.localTravelTimeFactor = (Double) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR.key, profile, OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR, Double.class, Unit.ONE);
            ret.tailTimeFactor = (Double) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_TAIL_TIME_FACTOR.key, profile, OccProfileSim.PROP_TAIL_TIME_FACTOR, Double.class, Unit.ONE);
            ret.currDoorFactor = (Double) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_CURR_DOOR_PREF.key, profile, OccProfileSim.PROP_CURR_DOOR_PREF, Double.class, Unit.ONE);
            // As with reacTime, there is no profile fallback, so the key must be present.
            ret.distTravelledFactor = (Double) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_CURRENT_ROOM_DIST_PENALTY.key, profile, null, Double.class, LENGTH_UNIT);

            ret.boundaryLayer = (Float) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_BOUNDARY_LAYER.key, profile, OccProfileSim.PROP_BOUNDARY_LAYER, Float.class, LENGTH_UNIT);
            // JSON integers arrive as Long and the profile fallback as an Integer 0 or 1; both are
            // read through Number.
            ret.outputTimeHistory = ((Number) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_PRINT_EXTRA_OUTPUT.key, profile, OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, Integer.class, Unit.ONE)).intValue();

            // A value in the occupant JSON is a restriction id, arrives as Long and is looked up
            // in the map. The profile fallback was already resolved to a CompRestrictions object
            // by parseProfileProp. Any other result leaves compRestrictions unchanged.
            Object compRestrictions = getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_RESTRICTED_COMPONENTS.key, profile, OccProfileSim.PROP_RESTRICTED_COMPONENTS, Long.class);

            if (compRestrictions instanceof Long)
            {
                ret.compRestrictions = compRestrictionsMap.get((int) (long) (Long) compRestrictions);
            }
            else if (compRestrictions instanceof OccProfileSim.CompRestrictions)
            {
                ret.compRestrictions = (OccProfileSim.CompRestrictions) compRestrictions;
            }

            double elevatorWaitTime = (Double) getOccProp(obj, oP, rSeed, (String) OccProfileSim.PROP_ELEVATOR_WAIT_TIME.key, profile, OccProfileSim.PROP_ELEVATOR_WAIT_TIME, Double.class);
            ret.elevatorWaitTime = new OccProfileSim.ElevatorWaitTime(elevatorWaitTime);

            // Each movement function may be given in the occupant JSON as an index into the
            // functions list, and otherwise falls back to the profile. The stair and ramp
            // fundamental diagrams come from profile functions applied to the profile itself.
            IFunction1d fundObj = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_FUNDAMENTAL.key));

            if (fundObj == null)
            {
                fundObj = profile.getProperty(OccProfileSim.PROP_FUNDAMENTAL);
            }

            IFunction1d stairFUObj = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_STAIR_SPEED_UP.key));
            if (stairFUObj == null)
            {
                stairFUObj = profile.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP);
            }
            IFunction1d stairFDObj = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP.key));
            if (stairFDObj == null)
            {
                OccProfileSim.IProfileFunction stairFDProf = profile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP);
                stairFDObj = stairFDProf.apply(profile);
            }
            IFunction1d stairFUDObj = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_STAIR_SPEED_DOWN.key));
            if (stairFUDObj == null)
            {
                stairFUDObj = profile.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN);
            }
            IFunction1d stairFDDObj = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN.key));
            if (stairFDDObj == null)
            {
                OccProfileSim.IProfileFunction stairFDDProf = profile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN);
                stairFDDObj = stairFDDProf.apply(profile);
            }

            IFunction1d rampFUObj = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_RAMP_SPEED_UP.key));
            if (rampFUObj == null)
            {
                rampFUObj = profile.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP);
            }
            IFunction1d rampFDObj = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP.key));
            if (rampFDObj == null)
            {
                OccProfileSim.IProfileFunction rampFDProf = profile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP);
                rampFDObj = rampFDProf.apply(profile);
            }
            IFunction1d rampFUDObj = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_RAMP_SPEED_DOWN.key));
            if (rampFUDObj == null)
            {
                rampFUDObj = profile.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN);
            }
            IFunction1d rampFDDObj = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN.key));
            if (rampFDDObj == null)
            {
                OccProfileSim.IProfileFunction rampFDDProf = profile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN);
                rampFDDObj = rampFDDProf.apply(profile);
            }
            Object pvbObj = obj.get((String) OccProfileSim.PROP_VEHICLE_BODY.key);

            // An explicit "x y z" orientation wins. Otherwise an angle drawn from the profile with
            // orienSeed rotates the unit x vector about the origin, so an angle of zero leaves (1,
            // 0, 0).
            String orientStr = (String) obj.get((String) OccProfileSim.PROP_INIT_ORIENT.key);

            if (orientStr != null)
            {
                tok = new StringTokenizer(orientStr, " ");
                ret.orient = new Vector3d(Double.parseDouble(tok.nextToken()), Double.parseDouble(tok.nextToken()), Double.parseDouble(tok.nextToken()));
            }
            else
            {
                UnitDouble radVal = profile.getDistVal(OccProfileSim.PROP_INIT_ORIENT, oP, orienSeed);
                double radVall = radVal.getValue(SI.RADIAN);
                Vector3d tmpOr = new Vector3d(1.0, 0.0, 0.0);
                Inter.rotateTuple2D(tmpOr, (float) radVall, new Point3d(0.0, 0.0, 0.0));
                ret.orient = tmpOr;
            }

            // Any stair or ramp fundamental diagram that is still null falls back to the
            // level-ground one.
            if (stairFDObj == null)
            {
                stairFDObj = fundObj;
            }

            if (stairFDDObj == null)
            {
                stairFDDObj = fundObj;
            }

            if (rampFDObj == null)
            {
                rampFDObj = fundObj;
            }

            if (rampFDDObj == null)
            {
                rampFDDObj = fundObj;
            }

            ret.fundamental = fundObj;
            // Both SlopeSpeed objects go through d_slopeSpeedPool, so occupants with equal speed
            // sets share one instance, including the built-in ones seeded in the constructor.
            ret.stairSpeed = finalizeSlopeSpeed(new SlopeSpeed(stairFUObj, stairFDObj, stairFUDObj, stairFDDObj));
            ret.rampSpeed = finalizeSlopeSpeed(new SlopeSpeed(rampFUObj, rampFDObj, rampFUDObj, rampFDDObj));

            if (Double.isNaN(priority))
            {
                // occupant has no priority specified, give one
                priority = OccPriority.init(0, rPrior.nextDouble());
            }

            ret.priority = priority;

            VehicleBody body;

            // An explicit shape index in the occupant JSON wins over the profile's body.
            if (pvbObj != null)
            {
                int vbidx = (int) (long) (Long) pvbObj;
                body = occ_shapes.get(vbidx);
            }
            else
            {
                body = profile.getProperty(OccProfileSim.PROP_VEHICLE_BODY);
            }

            // A polygon shape is attached only when a body exists; otherwise the occupant keeps
            // just the cylinder set up above.
            if (body != null)
            {
                ret.bodyShape = new PolygonShape(ret.loc, ret.orient, ret.id, body);
            }

            return ret;
        }
        catch (ParseException ex)
        {
            throw new IOException(ex);
        }
    }

    /**
     * Returns null when the key is missing; otherwise the JSON integer is used as an index into
     * functions.
     */
    private IFunction1d safeGetFunc(List<IFunction1d> functions, Object fundObj)
    {
        if (fundObj == null)
        {
            return null;
        }

        return functions.get((int) (long) (Long) fundObj);
    }

    private SlopeSpeed finalizeSlopeSpeed(SlopeSpeed ss)
    {
        return finalizePoolItem(d_slopeSpeedPool, ss);
    }

    private Color3b finalizeColor(Color3b c)
    {
        return finalizePoolItem(d_colorPool, c);
    }

    /**
     * putIfAbsent returns the value already pooled for an equal key, or null after storing the new
     * one, so the first-seen instance is returned for every later equal value. This relies on
     * equals and hashCode of T.
     */
    private <T> T finalizePoolItem(Map<T, T> pool, T value)
    {
        T value0 = pool.putIfAbsent(value, value);

        return value0 != null ? value0 : value;
    }

    private static byte parseColorComp(String str0)
    {
        return (byte) (Float.parseFloat(str0) * (Byte.MAX_VALUE - Byte.MIN_VALUE));
    }

    /**
     * Parses mesh model vertex location data.
     */
    public Point3d parseVert(String line)
    {
        // Three coordinates separated by spaces or commas, with any "n:" prefix stripped; extra
        // tokens are ignored.
        String[] tokens = getTokens(line, true);
        double x = Double.parseDouble(tokens[0]);
        double y = Double.parseDouble(tokens[1]);
        double z = Double.parseDouble(tokens[2]);
        Point3d p = new Point3d(x, y, z);

        return p;
    }

    /**
     * Parses mesh model triangle index data.
     */
    public boolean parseMeshTri(MeshBuilder mb, String line)
    {
        // A triangle line holds a node index, a terrain word and three vertex indices. The terrain
        // word is matched ignoring case against open, stair and ramp, and any other word leaves
        // the terrain null. The file-order key is assigned only when the builder accepts the
        // triangle, so a rejected line does not shift the keys that blockages use; the error
        // message shows the key it would have received.
        String[] tokens = getTokens(line, true);
        String nodeStr = tokens[0];
        String str = tokens[1];
        Tri.Terrain tt = null;

        if (str.equalsIgnoreCase("open"))
        {
            tt = Tri.Terrain.OPEN;
        }
        else if (str.equalsIgnoreCase("stair"))
        {
            tt = Tri.Terrain.STAIR;
        }
        else if (str.equalsIgnoreCase("ramp"))
        {
            tt = Tri.Terrain.RAMP;
        }

        int p0 = Integer.parseInt(tokens[2]);
        int p1 = Integer.parseInt(tokens[3]);
        int p2 = Integer.parseInt(tokens[4]);
        int nodeIdx = Integer.parseInt(nodeStr);
        ANode n = d_kb.getNodes().get(nodeIdx);
        MeshBuilder.MTri mt = mb.addTri(n, tt, p0, p1, p2);

        if (mt == null)
        {
            System.err.printf("[SimpleParser.parseMeshTri()] unable to add triangle %s%n", d_triFileOrder.size());
            return false;
        }
        else
        {
            d_triFileOrder.put(d_triFileOrder.size(), mt);
            return true;
        }
    }

    /**
     * These iterator-based readers each consume exactly three (or, for 2D values, two) numeric
     * tokens and leave the iterator just after them, so callers such as parseCamera can read
     * fields in sequence.
     */
    private Point3d parsePoint3d(TokenIterator tit) throws IOException
    {
        double x = tit.nextDouble();
        double y = tit.nextDouble();
        double z = tit.nextDouble();

        return new Point3d(x, y, z);
    }

    private Vector3d parseVector3d(TokenIterator tit) throws IOException
    {
        double x0 = tit.nextDouble();
        double y0 = tit.nextDouble();
        double z0 = tit.nextDouble();

        return new Vector3d(x0, y0, z0);
    }

    private Point2d parsePoint2d(TokenIterator tit) throws IOException
    {
        double x = tit.nextDouble();
        double y = tit.nextDouble();

        return new Point2d(x, y);
    }

    private Vector2d parseVector2d(TokenIterator tit) throws IOException
    {
        double x0 = tit.nextDouble();
        double y0 = tit.nextDouble();

        return new Vector2d(x0, y0);
    }

    private double[] parseDoubles(TokenIterator tit, int n) throws IOException
    {
        double[] arr = new double[n];

        for (int i = 0; i < arr.length; i++)
        {
            arr[i] = tit.nextDouble();
        }

        return arr;
    }

    /**
     * Delimiters are parentheses, spaces and commas, for text such as "(1.0, 2.0, 3.0)". The
     * method is static so that parseJSON can use it without an instance.
     */
    private static Point3d parsePoint3d(String string)
    {
        return parsePoint3d(string, "() ,");
    }

    private static Point3d parsePoint3d(String string, String delims)
    {
        List<String> parse = CSVLineParser.parse(string, delims, "");
        Iterator<String> tk = parse.iterator();
        double x = Double.parseDouble(tk.next());
        double y = Double.parseDouble(tk.next());
        double z = Double.parseDouble(tk.next());

        return new Point3d(x, y, z);
    }

    private static Vector3d parseVector3d(String string, String delims)
    {
        List<String> parse = CSVLineParser.parse(string, delims, "");
        Iterator<String> tk = parse.iterator();
        double x = Double.parseDouble(tk.next());
        double y = Double.parseDouble(tk.next());
        double z = Double.parseDouble(tk.next());

        return new Vector3d(x, y, z);
    }

    /**
     * Always throws, so code after a call to it does not run for that case.
     */
    private static void throwexc(String format, Object... args) throws IOException
    {
        String msg = String.format(format, args);
        throw new IOException(msg);
    }

    /**
     * "nearest" or "any" gives null, which the goal constructors receive as no specific node set.
     * Otherwise the text is split on parentheses, spaces and commas into node indices, and a
     * read-only collection is returned.
     */
    private Collection<ANode> parseNodeList(String nodeList)
    {
        if (nodeList.equalsIgnoreCase("nearest") || nodeList.equalsIgnoreCase("any"))
        {
            return null;
        }

        List<String> nodeIndices = CSVLineParser.parse(nodeList, "() ,", "");
        Collection<ANode> rooms = new ArrayDeque<>();

        for (String nodeStr : nodeIndices)
        {
            int roomId = Integer.parseInt(nodeStr);
            ANode room = d_kb.getNodes().get(roomId);

            rooms.add(room);
        }

        return Collections.unmodifiableCollection(rooms);
    }

    /**
     * Two-decimal format used only in error messages.
     */
    private static String format(Point3d pt)
    {
        return String.format("(%.2f, %.2f, %.2f)", pt.x, pt.y, pt.z);
    }

    /**
     * Strips one pair of enclosing parentheses, splits on spaces and commas with backslash
     * escapes, and looks each name up in the generator, which creates a new non-predefined tag for
     * an unseen name. A predefined tag throws IOException unless predefOk is true. Duplicates
     * collapse while first-seen order is kept, so "(a, b, a)" yields a and then b.
     */
    private static Set<Tag> getTags(String tagstr, TagGenerator tags, boolean predefOk) throws IOException
    {
        if (tagstr.startsWith("(") && tagstr.endsWith(")"))
        {
            tagstr = tagstr.substring(1, tagstr.length() - 1);
        }

        List<String> parse = CSVLineParser.parse(new ArrayList<String>(), tagstr, " ,", "\"\"()", null, '\\', 0);
        TokenIterator tit = new TokenIterator(parse);
        Set<Tag> tagSet = new LinkedHashSet<>();

        while (tit.hasMore())
        {
            String tagName = tit.next();
            Tag tag = tags.getTag(tagName);
            boolean isPredefined = tag.predefined;

            if (isPredefined && !predefOk)
            {
                throwexc("May not used pre-defined tag: %s", tag.name);
            }

            tagSet.add(tag);
        }

        return tagSet;
    }

    /**
     * Parses one goal of a behavior script. The first token picks the goal kind, ignoring case;
     * most operands are indices into lists parsed earlier (distributions, counters, teams, groups,
     * templates, nodes, elevators, occupants). goals holds the goals already parsed for the same
     * behavior, which DETACH_ASSISTANTS reads. Unknown kinds throw IOException.
     */
    private IGoal parseGoal(String goal, ParseGoalInfo tokenMap, List<IGoal> goals, List<OccProfileSim> profiles, List<IDistributedVal<?>> distributions) throws IOException
    {
        List<String> parse = CSVLineParser.parse(new ArrayList<String>(), goal, " ,", "()\"\"", null, '\\', 3);
        TokenIterator tit = new TokenIterator(parse);
        JSONParser p = new JSONParser();
        String mode = tit.next();

        switch (mode.toUpperCase())
        {
            case "GOTO":
                String property = tit.next();

                switch (property.toUpperCase())
                {
                    case "POINT":
                        // The point arrives as one token and is split again by parsePoint3d; the
                        // mesh must have a triangle under it, or an IOException is thrown.
                        Point3d goalPt = parsePoint3d(tit.next());
                        double goalRadius = tit.nextDouble();
                        Tri goalTri = d_kb.getMesh().getTri(goalPt);

                        if (goalTri == null)
                        {
                            throwexc(Intl.intl("GOTO POINT, %s, is not located on navigation mesh."), format(goalPt));
                        }

                        return new PointGoal(new ITpSource.ConstTpSource(new TriPoint(goalTri, goalPt)), goalRadius);
                    case "OCCUPANT":
                        int occIdx = tit.nextInt();
                        double occRadius = tit.nextDouble();
                        // Only the KB and the index are passed, so the goal does not need the
                        // occupant to exist while behaviors are parsed.
                        return new PointGoal(new ITpSource.AgentTpSource(d_kb, occIdx), occRadius);
                    case "EXIT":
                        // Consumes the remaining tokens as node indices, or a single
                        // "nearest"/"any" token meaning no specific set.
                        Collection<ANode> roomList = parseNodeList(tit);
                        return new ExitGoal(roomList);
                    case "ROOM":
                        Collection<ANode> nodeList = parseNodeList(tit);
                        return new RoomGoal(nodeList);
                    case "ELEVATOR":
                        boolean specifiedElevator;
                        List<Elevator> elevators;
                        // curr peeks without advancing. The flag is true for ANY, where every
                        // elevator in the control is used; otherwise the loop starts at that same
                        // peeked token and reads it and the rest as elevator indices.
                        String elevatorOrAnyStr = tit.curr();

                        specifiedElevator = elevatorOrAnyStr.equalsIgnoreCase("ANY");

                        if (specifiedElevator)
                        {
                            elevators = d_kb.getElevatorControl().getElevators();
                        }
                        else
                        {
                            List<Elevator> elevatorTmp = new ArrayList<>();

                            while (tit.hasMore())
                            {
                                int nextVal = tit.nextInt();
                                elevatorTmp.add(d_kb.getElevatorControl().getElevator(nextVal));
                            }

                            elevators = Collections.unmodifiableList(elevatorTmp);
                        }

                        return new ElevatorGoal(d_kb, specifiedElevator, elevators);
                    default:
                        // Any other word after GOTO is itself taken as the node list, so "GOTO 3"
                        // builds an ExitGoal for node 3 and "GOTO nearest" builds one with no node
                        // set.
                        Collection<ANode> tmpList = parseNodeList(property);
                        return new ExitGoal(tmpList);
                }
            case "WAIT":
                // WAIT forms are "WAIT 5", "WAIT POINT loc 5", "WAIT CURVE id", or a single label
                // before the number. When two or more tokens remain, one label is skipped, so
                // "WAIT x 5" also waits 5.
                property = tit.curr();

                if (property.equalsIgnoreCase("POINT"))
                {
                    // skip the POINT keyword and its location
                    tit.next();
                    tit.next();
                }

                if (property.equalsIgnoreCase("CURVE"))
                {
                    property = tit.next();
                    IDistributedVal<UnitDouble> time = (IDistributedVal<UnitDouble>) tokenMap.distributions.get(tit.nextInt());
                    return new WaitGoal(time);
                }

                if (tit.getRemaining() >= 2)
                {
                    property = tit.next();
                }

                double time = tit.nextDouble();
                return new WaitGoal(time);
            case "WAIT_UNTIL":
                // The source kind is matched ignoring case against literal names such as
                // "IWaitUntilSrc.SIMPLE". SIMPLE takes one distribution id, CYCLE takes two and
                // LIST one or more. Any other token leaves the iterator on it and breaks out, so
                // "WAIT_UNTIL 30" becomes a WaitIntervalGoal of 30 through the code after the
                // switch.
                property = tit.curr();

                if (property.equalsIgnoreCase("IWaitUntilSrc.SIMPLE"))
                {
                    property = tit.next();
                    ICurve src = (ICurve) tokenMap.distributions.get(tit.nextInt());
                    IWaitUntilSrc src2 = new IWaitUntilSrc.SimpleWaitUntilSrc(src);

                    return new WaitUntilGoal(src2);
                }
                else if (property.equalsIgnoreCase("IWaitUntilSrc.CYCLE"))
                {
                    property = tit.next();
                    ICurve wtEvery = (ICurve) tokenMap.distributions.get(tit.nextInt());
                    ICurve wtDuration = (ICurve) tokenMap.distributions.get(tit.nextInt());
                    IWaitUntilSrc src2 = new IWaitUntilSrc.CycledWaitUntilSrc(wtEvery, wtDuration);

                    return new WaitUntilGoal(src2);
                }
                else if (property.equalsIgnoreCase("IWaitUntilSrc.LIST"))
                {
                    List<ICurve> arg = new ArrayList<>();
                    property = tit.next();
                    // The first id is parsed eagerly, so LIST needs at least one; the loop then
                    // reads every remaining token.
                    Integer i = Integer.parseInt(tit.next());

                    while (i != null || tit.hasMore())
                    {
                        int distId = (i != null) ? i : tit.nextInt();
                        i = null;
                        ICurve curve = (ICurve) tokenMap.distributions.get(distId);
                        arg.add(curve);
                    }

                    IWaitUntilSrc src2 = new IWaitUntilSrc.ListedWaitUntilSrc(arg);
                    return new WaitUntilGoal(src2);
                }
                break;
            case "WAIT_INTERVAL":
                double d = tit.nextDouble();
                return new WaitIntervalGoal(d);
            case "WAIT_TIME":
                d = tit.nextDouble();
                return new WaitTime(d);
            case "WAIT_UNTIL_INSIDE":
                List<ANode> paramNodes = new ArrayList<>();

                // Reads every remaining token as a node index; no tokens gives an empty list.
                while (tit.hasMore())
                {
                    int nodeIdx = tit.nextInt();
                    paramNodes.add(d_kb.getNodes().get(nodeIdx));
                }

                return new WaitUntilInsideGoal(paramNodes);
            case "TAG":
                // Goal tags may name predefined tags, unlike node tags.
                Set<Tag> tags = getTags(tit.next(), tokenMap.tags, true);
                return new ChangeTagGoal(ChangeTagGoal.Op.TAG, tags);
            case "UNTAG":
                tags = getTags(tit.next(), tokenMap.tags, true);
                return new ChangeTagGoal(ChangeTagGoal.Op.UNTAG, tags);
            case "WAIT_UNTIL_ALL_TAGGED":
                // An empty tag set is rejected. The filter built from the set is passed along with
                // two always-true predicates.
                tags = getTags(tit.next(), tokenMap.tags, true);

                if (tags.isEmpty())
                {
                    throw new IOException("No tags specified");
                }

                Predicate accept = Filters.accept(tags);

                return new WaitUntilTaggedGoal(Predicates.alwaysTrue(), Predicates.alwaysTrue(), accept);
            case "WAIT_COUNTER":
                // The counter index is a position in the counters list, and the operator must be
                // one of the five symbols exactly. BigDecimal.valueOf works from the double's
                // canonical string, so "WAIT_COUNTER 0 >= 0.1" compares against exactly 0.1, not
                // its binary approximation.
                int counterId = tit.nextInt();
                Counter counter = tokenMap.counters.get(counterId);
                String condition = tit.next();
                double val = tit.nextDouble();
                ComparePredicate.Type type = null;

                switch (condition)
                {
                    case "<":
                        type = ComparePredicate.Type.LESS;
                        break;
                    case "<=":
                        type = ComparePredicate.Type.LEQUAL;
                        break;
                    case ">":
                        type = ComparePredicate.Type.GREATER;
                        break;
                    case ">=":
                        type = ComparePredicate.Type.GEQUAL;
                        break;
                    case "==":
                        type = ComparePredicate.Type.EQUAL;
                        break;
                    default:
                        throw new IOException(String.format("Unknown counter condition: %s", condition));
                }

                ComparePredicate<BigDecimal, BigDecimal> counterCondition = new ComparePredicate<>(type, BigDecimal.valueOf(val));

                return new WaitForCounterGoal(counter, counterCondition);
            case "CHANGE_COUNTER":
                counterId = tit.nextInt();
                counter = tokenMap.counters.get(counterId);
                String opStr = tit.next();
                val = tit.nextDouble();
                BigDecimalOp.Type op = null;

                // Operator words are lowercased first, so ADD and add both work; symbols and short
                // or long names map to the same operation.
                switch (opStr.toLowerCase())
                {
                    case "+":
                    case "add":
                        op = BigDecimalOp.Type.ADD;
                        break;
                    case "-":
                    case "subtract":
                    case "sub":
                        op = BigDecimalOp.Type.SUBTRACT;
                        break;
                    case "*":
                    case "mul":
                    case "multiply":
                        op = BigDecimalOp.Type.MULTIPLY;
                        break;
                    case "/":
                    case "divide":
                    case "div":
                        op = BigDecimalOp.Type.DIVIDE;
                        break;
                    default:
                        throw new IOException(String.format("Unknown counter op: %s", opStr));
                }

                BigDecimalOp fn = new BigDecimalOp(op, BigDecimal.valueOf(val));

                return new ChangeCounterGoal(counter, fn);
            case "SET_PROP":
                // The property key must be in PROP_TYPES_MAP and must implement IOccProp. The
                // value is a JSON object whose "val" entry is converted by parseProfileProp, with
                // tokenMap serving as the profile lookup tables.
                String propKey = tit.next();
                String jsonPropStr = tit.next();
                IPropertySet.Prop prop = OccProfileSim.PROP_TYPES_MAP.get(propKey);

                if (prop == null)
                {
                    throw new IOException(String.format("Unknown profile property: %s", propKey));
                }

                if (!(prop instanceof OccProfileSim.IOccProp))
                {
                    throwexc("Profile property cannot be changed: %s", propKey);
                }

                try
                {
                    JSONObject obj = (JSONObject) p.parse(jsonPropStr);
                    Object val2 = obj.get("val");
                    Object val3 = parseProfileProp(prop, val2, tokenMap);
                    return new SetOccPropGoal<>((OccProfileSim.IOccProp) prop, val3);
                }
                catch (ParseException e)
                {
                    throw new IOException(e);
                }
            case "DETACH_ASSISTANTS":
                // Among the goals already parsed for this behavior, taken through
                // Util.reverseStream, finds the first WaitForAssistanceGoal and reuses its teams;
                // if there is none, the team set is empty.
                Collection<AssistedEvacTeam> teams = Util.reverseStream(goals)
                        .filter((g) -> g instanceof WaitForAssistanceGoal)
                        .map((g) -> ((WaitForAssistanceGoal) g).teams)
                        .findFirst()
                        .orElse(Collections.emptySet());

                return new DetachGoal(teams);
            case "ASSIST":
                // The team index is a position in the teams list, not the id in a team line's
                // prefix.
                int teamIdx = tit.nextInt();
                return new AssistOccupantsGoal(tokenMap.teams.get(teamIdx));
            case "GET_ASSISTANCE":
                List<AssistedEvacTeam> assistTeams = new ArrayList<>();

                // Reads all remaining tokens as team positions; no tokens gives a goal with an
                // empty team array.
                while (tit.hasMore())
                {
                    teamIdx = tit.nextInt();
                    AssistedEvacTeam team = tokenMap.teams.get(teamIdx);
                    assistTeams.add(team);
                }

                return new WaitForAssistanceGoal(theUtil.toArray(assistTeams, AssistedEvacTeam.class));
            case "FILL_ROOM":
                // All FILL_ROOM goals share one instance.
                return FillRoomGoal.INSTANCE;
            case "JOIN_GROUP":
                // Positions in the groups and templates lists, which follow line order.
                int groupId = tit.nextInt();
                OccGroup group = tokenMap.groups.get(groupId);
                return new JoinOccGroupGoal(group);
            case "JOIN_GROUP_TYPE":
                int operand = tit.nextInt();
                OccGroupType ogt = tokenMap.groupTypes.get(operand);
                return new JoinOccGroupGoal(ogt);
            case "LEAVE_GROUP":
                // Leaving a group is expressed as setting the occupant-group property to null.
                return new SetOccPropGoal<>(OccProfileSim.PROP_OCCUPANT_GROUP, null);
            case "CHANGE_BEHAVIOR":
                // The operand is a distribution id. Behaviors listed later may not exist yet, so
                // only the id is recorded here, and finalizeBehavior resolves it once all
                // behaviors are parsed.
                int beBehaviorId = tit.nextInt();
                ChangeBehaviorGoal behaviorGoal = new ChangeBehaviorGoal();
                tokenMap.changeBehaviorIdMap.put(behaviorGoal, beBehaviorId);
                return behaviorGoal;
            case "CHANGE_PROFILE":
                // Profiles are complete before behaviors are parsed, so the profile urn is
                // resolved here at once.
                int beProfileId = tit.nextInt();
                ChangeProfileGoal pGoal = new ChangeProfileGoal();
                IUrn<Integer> profIdUrn = (IUrn<Integer>) distributions.get(beProfileId);
                IUrn<OccProfileSim> profUrn = toObjectUrn(profIdUrn, profiles);
                pGoal.init(profUrn);
                return pGoal;
            default:
                throw new IOException(String.format("Unknown goal: %s", mode));
        }

        // Reached only from WAIT_UNTIL with an unrecognised source word; the peeked token is
        // parsed as the interval.
        double operand = tit.nextDouble();

        return new WaitIntervalGoal(operand);
    }

    /**
     * Consumes the rest of the iterator. A single "nearest"/"any" token gives null; otherwise at
     * least one node index is required, and all remaining tokens are read as indices.
     */
    private Collection<ANode> parseNodeList(TokenIterator tit)
    {
        String firstToken = tit.next();

        if (firstToken.equalsIgnoreCase("nearest") || firstToken.equalsIgnoreCase("any"))
        {
            return null;
        }

        Integer i = Integer.parseInt(firstToken);
        Collection<ANode> rooms = new ArrayList<>();

        while (i != null || tit.hasMore())
        {
            int nodeId = (i != null) ? i : tit.nextInt();
            i = null;
            ANode n = d_kb.getNodes().get(nodeId);
            rooms.add(n);
        }

        return rooms;
    }

    /**
     * Parses behavior data.
     */
    public BehaviorSim parseBehavior(String line, ParseGoalInfo tokenMap, List<OccProfileSim> profiles, List<IDistributedVal<?>> distributions) throws IOException
    {
        // The line must start with an "n:" prefix, because label stripping cuts at the first colon
        // and the JSON itself contains colons. The JSON holds name, color and script; the script
        // is split on ';' into goals, which are parsed in order so DETACH_ASSISTANTS can see
        // earlier goals. Any exception, including one from a goal, is wrapped in IOException and
        // stops finishParsing.
        try
        {
            String[] tokens = getTokens(line, "", true, true, true);
            JSONParser p = new JSONParser();
            JSONObject jobj = (JSONObject) p.parse(tokens[0]);
            String name = (String) jobj.get("name");
            String scriptStr = (String) jobj.get("script");
            Color clr = parseJSONColor(jobj.get("color"));
            String[] goals = getTokens(scriptStr, ";", false, true, true);
            ArrayList<IGoal> goalsEx = new ArrayList<>();

            for (String goal : goals)
            {
                IGoal g = parseGoal(goal, tokenMap, goalsEx, profiles, distributions);
                goalsEx.add(g);
            }

            goalsEx.trimToSize();

            return new BehaviorSim(name, clr, Collections.unmodifiableList(goalsEx));
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }
    }

    /**
     * Parses tag data.
     */
    public Tag parseTag(String tagStr) throws IOException
    {
        // The text after the first colon, or the whole line if it has none, is a JSON object with
        // name, desc and predefined; a syntax error is rethrown as IOException.
        int splitIdx = tagStr.indexOf(':');
        String jsonStr = tagStr.substring(splitIdx + 1);
        JSONParser p = new JSONParser();

        try
        {
            JSONObject jObj = (JSONObject) p.parse(jsonStr);

            String name = (String) jObj.get("name");
            String desc = (String) jObj.get("desc");
            Boolean isPredefined = (Boolean) jObj.get("predefined");

            return new Tag(name, desc, isPredefined);
        }
        catch (ParseException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Walks every property known to OccProfileSim and sets each one present in the JSON, after
     * conversion by parseProfileProp; absent keys keep the new profile's defaults. A syntax error
     * is rethrown as IOException.
     */
    public OccProfileSim parseProfile(String profileStr, ParseProfileInfo ppi) throws IOException
    {
        int splitIdx = profileStr.indexOf(':');
        JSONParser p = new JSONParser();

        try
        {
            JSONObject jobj = (JSONObject) p.parse(profileStr.substring(splitIdx + 1));
            OccProfileSim profile = new OccProfileSim();

            for (Map.Entry<Object, IPropertySet.Prop<?>> jcpe : OccProfileSim.PROP_TYPES_MAP.entrySet())
            {
                Object tmpValObj = jobj.get(jcpe.getKey());

                if (tmpValObj == null)
                {
                    continue;
                }

                Object propVal = parseProfileProp(jcpe.getValue(), tmpValObj, ppi);

                profile.setProperty(jcpe.getValue(), propVal);
            }

            return profile;
        }
        catch (ParseException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Accepts a "(r, g, b)" string or an array of three JSON decimals; anything else must be null,
     * which is returned.
     */
    private static Point3f parseJSONColorP3f(Object propObj)
    {
        if (propObj instanceof String)
        {
            StringTokenizer tok = new StringTokenizer((String) propObj, "(), ");
            return new Point3f(Float.parseFloat(tok.nextToken()), Float.parseFloat(tok.nextToken()), Float.parseFloat(tok.nextToken()));
        }
        else if (propObj instanceof JSONArray)
        {
            JSONArray jarr = (JSONArray) propObj;

            Double r = (Double) jarr.get(0);
            Double g = (Double) jarr.get(1);
            Double b = (Double) jarr.get(2);

            return new Point3f(r.floatValue(), g.floatValue(), b.floatValue());
        }

        assert propObj == null;
        return null;
    }

    /**
     * A string holds four space-separated floats "r g b a", and an array holds four JSON decimals.
     * java.awt.Color rejects float components outside 0 to 1 with IllegalArgumentException, so "1
     * 0 0 1" is opaque red while "255 0 0 1" throws.
     */
    private Color parseJSONColor(Object propObj)
    {
        if (propObj == null)
        {
            return null;
        }
        else if (propObj instanceof String)
        {
            StringTokenizer tok = new StringTokenizer((String) propObj, " ");
            return new Color(
                    Float.parseFloat(tok.nextToken()),
                    Float.parseFloat(tok.nextToken()),
                    Float.parseFloat(tok.nextToken()),
                    Float.parseFloat(tok.nextToken()));
        }
        else if (propObj instanceof JSONArray)
        {
            JSONArray jarr = (JSONArray) propObj;

            Double r = (Double) jarr.get(0);
            Double g = (Double) jarr.get(1);
            Double b = (Double) jarr.get(2);
            Double a = (Double) jarr.get(3);

            return new Color(r.floatValue(), g.floatValue(), b.floatValue(), a.floatValue());
        }

        assert false;
        return null;
    }

    /**
     * Converts a raw JSON value for property jcp into the form the profile stores, and the order
     * of the branches matters. Strings, decimals and booleans are kept as read, so only JSON
     * integers and objects reach the later branches, where integers become entries from functions,
     * distributions, shapes or the restriction map. For example, a function-valued property given
     * as 2 becomes functions.get(2). A value that matches none of the branches is replaced by the
     * property's default.
     */
    private Object parseProfileProp(IPropertySet.Prop<?> jcp, Object returnVal, ParseProfileInfo ppi)
    {
        if (jcp == OccProfileSim.PROP_COLOR)
        {
            returnVal = parseJSONColorP3f(returnVal);
        }
        else if (returnVal instanceof String && jcp instanceof OccProfileSim.NullableProp && "null".equals(returnVal))
        {
            // returnVal is null
            returnVal = ((OccProfileSim.NullableProp) jcp).nullValue;
        }
        else if (returnVal instanceof String)
        {
            // Keep as string.
        }
        else if (returnVal instanceof Double)
        {
            // Keep as Double.
        }
        else if (returnVal instanceof Boolean)
        {
            // Keep as Boolean.
        }
        else if (jcp instanceof IFunction1d || jcp instanceof OccProfileSim.Function1dProp)
        {
            long funIdx = ((Long) returnVal).longValue();
            returnVal = ppi.functions.get((int) funIdx);
        }
        else if (jcp instanceof OccProfileSim.ProfileFunctionProp)
        {
            long funIdx = ((Long) returnVal).longValue();
            // Profile-function properties are wrapped in ConstProfileFunction, which
            // parseOccFromJson later applies to the profile.
            returnVal = new OccProfileSim.ConstProfileFunction(ppi.functions.get((int) funIdx));
        }
        else if (jcp instanceof OccProfileSim.Prop && (((OccProfileSim.Prop<?>) jcp).isAssignableFrom(ICurve.class) || ((OccProfileSim.Prop<?>) jcp).isAssignableFrom(IUrn.class)))
        {
            long funIdx = ((Long) returnVal).longValue();
            returnVal = ppi.distributions.get((int) funIdx);
        }
        else if (jcp instanceof OccProfileSim.UnitDoubleOccProp)
        {
            double tmpVal = (Double) returnVal;
            returnVal = new UnitDouble(tmpVal, ((OccProfileSim.UnitDoubleOccProp) jcp).defaultUnit);
        }
        else if (jcp instanceof OccProfileSim.Prop && ((OccProfileSim.Prop<?>) jcp).isAssignableFrom(VehicleBody.class))
        {
            if (returnVal != null)
            {
                long idx = (Long) returnVal;
                returnVal = ppi.occShapes.get((int) idx);
            }
            else
            {
                returnVal = jcp.defVal;
            }
        }
        else
        {
            if (jcp.equals(OccProfileSim.PROP_SPACING))
            {
                try
                {
                    // A spacing setting arrives as a JSON object; its text form is parsed again,
                    // and the default is used if that fails.
                    returnVal = parseSpacingCurve(returnVal.toString());
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    returnVal = jcp.defVal;
                }
            }
            else if (jcp.equals(OccProfileSim.PROP_RESTRICTED_COMPONENTS))
            {
                // Restriction ids are keys in the prefix-keyed map, not list positions.
                int key = (int) (long) (Long) returnVal;
                returnVal = ppi.compRestrictionsMap.get(key);
            }
            else
            {
                returnVal = jcp.defVal;
            }
        }

        return returnVal;

    }

    /**
     * The type must equal a SpacingType constant name exactly, since valueOf is case-sensitive and
     * throws IllegalArgumentException otherwise. "val" is re-serialised and parsed as a curve with
     * no index prefix.
     */
    private static OccProfileSim.Spacing parseSpacingCurve(String jsonStr) throws IOException
    {
        JSONParser p = new JSONParser();

        try
        {
            JSONObject jObj = (JSONObject) p.parse(jsonStr);
            OccProfileSim.SpacingType st = OccProfileSim.SpacingType.valueOf((String) jObj.get("type"));
            ICurve spacingCurve = parseCurve(jObj.get("val").toString(), false);
            return new OccProfileSim.Spacing(st, spacingCurve);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the "urn" array and the value "type" from the line; a syntax error is printed and
     * gives null.
     */
    private static IUrn<?> parseOrderedUrn(String line, boolean hasIndex) throws IOException
    {
        int splitIdx = hasIndex ? line.indexOf(':') : -1;
        JSONParser p = new JSONParser();

        try
        {
            JSONObject obj = (JSONObject) p.parse(line.substring(splitIdx + 1));
            JSONArray acc = (JSONArray) obj.get("urn");
            String vType = (String) obj.get("type");
            return parseOrderedUrn(acc, vType);
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Each array element is a one-key object mapping a value, written as a string, to its weight,
     * and the type (int, bool, ud or string) decides how the key is parsed. With type int,
     * [{"0":0.25},{"3":0.75}] gives 0 weighted 0.25 and 3 weighted 0.75. Weights must be JSON
     * decimals (1.0, not 1). Order follows the array, a repeated value keeps the later weight, and
     * an empty array returns null.
     */
    private static IUrn<?> parseOrderedUrn(JSONArray jArr, String type)
    {
        if (jArr.size() == 0)
        {
            return null;
        }

        BiConsumer<JSONArray, Map<String, Double>> parseString = (acc2, urnl) -> {
            for (int i = 0; i < acc2.size(); i++)
            {
                JSONObject obj2 = (JSONObject) acc2.get(i);
                assert obj2.keySet().size() == 1;
                String valStr = (String) obj2.keySet().iterator().next();
                Double prob = (Double) obj2.get(valStr);
                urnl.put(valStr, prob);
            }
        };

        BiConsumer<JSONArray, Map<Integer, Double>> parseInt = (acc2, urnl) -> {
            for (int i = 0; i < acc2.size(); i++)
            {
                JSONObject obj2 = (JSONObject) acc2.get(i);
                assert obj2.keySet().size() == 1;
                String valStr = (String) obj2.keySet().iterator().next();
                Double prob = (Double) obj2.get(valStr);
                urnl.put(Integer.parseInt(valStr), prob);
            }
        };

        BiConsumer<JSONArray, Map<Boolean, Double>> parseBool = (acc2, urnl) -> {
            for (int i = 0; i < acc2.size(); i++)
            {
                JSONObject obj2 = (JSONObject) acc2.get(i);
                assert obj2.keySet().size() == 1;
                String valStr = (String) obj2.keySet().iterator().next();
                Double prob = (Double) obj2.get(valStr);
                urnl.put(Boolean.parseBoolean(valStr), prob);
            }
        };

        BiConsumer<JSONArray, Map<UnitDouble, Double>> parseUnitDouble = (acc2, urnl) -> {
            for (int i = 0; i < acc2.size(); i++)
            {
                JSONObject obj2 = (JSONObject) acc2.get(i);
                assert obj2.keySet().size() == 1;
                String valStr = (String) obj2.keySet().iterator().next();
                Double prob = (Double) obj2.get(valStr);
                try
                {
                    // A unit value that fails to parse is printed and left out of the urn, while
                    // the other weights are kept as given.
                    urnl.put(Global.parseUnitDouble(valStr), prob);
                }
                catch (java.text.ParseException ex)
                {
                    ex.printStackTrace();
                }
            }
        };

        Map<?, Double> urn = null;

        if (type.equals("int"))
        {
            Map<Integer, Double> typedUrn = new LinkedHashMap<>();
            parseInt.accept(jArr, typedUrn);
            urn = typedUrn;
        }
        else if (type.equals("bool"))
        {
            Map<Boolean, Double> typedUrn = new LinkedHashMap<>();
            parseBool.accept(jArr, typedUrn);
            urn = typedUrn;
        }
        else if (type.equals("ud"))
        {
            Map<UnitDouble, Double> typedUrn = new LinkedHashMap<>();
            parseUnitDouble.accept(jArr, typedUrn);
            urn = typedUrn;
        }
        else if (type.equals("string"))
        {
            Map<String, Double> typedUrn = new LinkedHashMap<>();
            parseString.accept(jArr, typedUrn);
            urn = typedUrn;
        }
        else
        {
            assert false;
        }

        return UrnUtil.newUrn(urn);
    }

    private static boolean isNonNegativeInteger(String s)
    {
        try
        {
            int i = Integer.parseInt(s);
            return 0 <= i;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * Parses elevator data.
     */
    public void parseElevatorDischarge(String line, String ehLine) throws IOException
    {
        // A discharge line holds the node index, open time, close delay, factor and maximum
        // density. Without a matching elevators line, the elevator gets a blank name, a single
        // deck, the KB's default call distance, and starts at its discharge node. With one, name,
        // double_deck, call_distance and initial_floor must all be present. Later sections refer
        // to elevators in the order they are added.
        String[] tokens = getTokens(line, true);
        int nodeId = Integer.parseInt(tokens[0]);
        ANode n = d_kb.getNodes().get(nodeId);
        double openTime = Double.parseDouble(tokens[1]);
        double closeDelay = Double.parseDouble(tokens[2]);
        double rFactor = Double.parseDouble(tokens[3]);
        double maxDensity = Double.parseDouble(tokens[4]);
        String name = "";
        boolean double_deck = false;
        double elevator_call_distance = d_kb.getParams().elevator_call_distance;
        ANode initial_floor = n;

        if (ehLine != null)
        {
            JSONParser p = new JSONParser();

            try
            {
                JSONObject obj = (JSONObject) p.parse(ehLine);
                name = (String) obj.get("name");
                double_deck = (Boolean) obj.get("double_deck");
                elevator_call_distance = (Double) obj.get("call_distance");
                int flIdx = (int) (long) (Long) obj.get("initial_floor");
                initial_floor = d_kb.getNodes().get(flIdx);
            }
            catch (ParseException ex)
            {
                ex.printStackTrace();
            }
        }

        Elevator e = new Elevator(name, n, openTime, closeDelay, rFactor, maxDensity, initial_floor, elevator_call_distance, double_deck);

        d_kb.getElevatorControl().addElevator(e);
    }

    public void parseElevatorLevelData(String line) throws IOException
    {
        // No prefix is stripped, so every token is data: elevator index, floor node, floor number,
        // optionally open and close times, then pickup time, discharge time and first-available
        // time. With eight tokens the open and close times are read; with six they default to 0. A
        // first-available time of "Infinity" disables the level.
        String[] tokens = getTokens(line, false);
        int ei = 0;
        int elevatorIdx = Integer.parseInt(tokens[ei++]);
        int nodeId = Integer.parseInt(tokens[ei++]);
        ANode flrnode = d_kb.getNodes().get(nodeId);
        int floornum = Integer.parseInt(tokens[ei++]);
        double openTime;
        double closeTime;

        if (tokens.length >= 7)
        {
            openTime = Double.parseDouble(tokens[ei++]);
            closeTime = Double.parseDouble(tokens[ei++]);
        }
        else
        {
            openTime = closeTime = 0.;
        }

        double pickupTime = Double.parseDouble(tokens[ei++]);
        double dischargeTime = Double.parseDouble(tokens[ei++]);
        double tFirstAvailable = Double.parseDouble(tokens[ei++]);
        boolean isEnabled = tFirstAvailable != Double.POSITIVE_INFINITY;

        Elevator elevator = d_kb.getElevatorControl().getElevator(elevatorIdx);
        ElevatorLevel level = new ElevatorLevel(floornum, flrnode, openTime, closeTime, pickupTime, dischargeTime, tFirstAvailable, isEnabled);

        elevator.addLevel(level);
    }

    /**
     * Every token is an elevator index, and all of them are linked together in one call, in line
     * order.
     */
    public void parseElevatorLink(String line) throws IOException
    {
        String[] tokens = getTokens(line, false);
        ElevatorControl ec = d_kb.getElevatorControl();
        Deque<Elevator> car2CarLinkTmp = new ArrayDeque<>();

        for (String token : tokens)
        {
            car2CarLinkTmp.add(ec.getElevator(Integer.parseInt(token)));
        }

        d_kb.getElevatorControl().linkElevators(car2CarLinkTmp);
    }

    /**
     * The first token is the elevator index; the rest are floor numbers, handed to
     * setTopPriorityFloors in line order.
     */
    public void parseElevatorPriority(String line)
    {
        String[] tokens = getTokens(line, false);
        int elevatorIdx = Integer.parseInt(tokens[0]);
        List<Integer> toplevels = new ArrayList<>();

        for (int i = 1; i < tokens.length; i++)
        {
            toplevels.add(Integer.parseInt(tokens[i]));
        }

        d_kb.getElevatorControl().getElevator(elevatorIdx).setTopPriorityFloors(toplevels);
    }

    /**
     * Reads up to maxd integers, limited by the tokens left. Integer.MAX_VALUE reads them all, and
     * no tokens gives an empty array.
     */
    private static int[] parseIndexes(TokenIterator tit, int maxd)
    {
        int dmin = Math.min(tit.getRemaining(), maxd);
        int[] indexes = new int[dmin];

        for (int i = 0; i < indexes.length; i++)
        {
            indexes[i] = tit.nextInt();
        }

        return indexes;
    }

    /**
     * Parses blockage data.
     */
    public void parseBlockage(String line, List<Material> mats) throws IOException
    {
        // A blockage line holds the name, a material index (only from VERSION_004 on, where -1
        // means none), the free-space fraction, and then triangle indices to the end of the line.
        // The indices are checked here against the finished mesh size but stay in file order, and
        // finishParsing remaps them afterwards. The blockage's index is the blockage count before
        // it is added.
        TokenIterator tit = new TokenIterator(getTokens(line, true));

        String name = tit.next();
        int matId = -1;

        if (d_version >= VERSION_004)
        {
            matId = tit.nextInt();
        }

        double fspaceFrac = tit.nextDouble();
        int[] triIds = parseIndexes(tit, Integer.MAX_VALUE);
        // validates the triangle indices
        getTris(triIds);
        Material mat = (matId == -1) ? null : mats.get(matId);
        int idx = getKB().getBlockages().size();
        Blockage b = new Blockage(idx, name, mat, fspaceFrac, triIds);

        getKB().addBlockage(b);
    }

    public void parseCamera(String line) throws IOException
    {
        // Tokens are split on spaces, commas and parentheses, so points may be written "(x, y,
        // z)". The fields in order are: name; "2D" for orthographic or anything else for
        // perspective; field of view; location; reference point; up vector; zoom; 2D zoom
        // location; and a security flag integer. A nonzero flag adds a PTZ orientation plus pan,
        // tilt and zoom triples.
        TokenIterator tit = new TokenIterator(getTokens(line, " ,()", true));
        Camera cam = new Camera(getKB().getCameras().size());

        cam.set(Camera.PROP_NAME, tit.next());
        String type = tit.next();
        Camera.Type ctype = type.equals("2D") ? Camera.Type.ORTHO : Camera.Type.PERSPECTIVE;

        cam.set(Camera.PROP_TYPE, ctype);
        cam.set(Camera.PROP_FOV, tit.nextDouble());
        cam.set(Camera.PROP_LOC, parsePoint3d(tit));
        cam.set(Camera.PROP_REF, parsePoint3d(tit));
        cam.set(Camera.PROP_UP, parseVector3d(tit));
        cam.set(Camera.PROP_ZOOM, tit.nextDouble());
        cam.set(Camera.PROP_ZOOM_LOC, parsePoint2d(tit));

        boolean security = tit.nextInt() != 0;

        cam.set(Camera.PROP_SECURITY, security);

        if (security)
        {
            cam.set(Camera.PROP_PTZ_ORIENT, parseVector3d(tit));
            cam.set(Camera.PROP_PAN_INFO, parsePTZSpec(tit));
            cam.set(Camera.PROP_TILT_INFO, parsePTZSpec(tit));
            cam.set(Camera.PROP_ZOOM_INFO, parsePTZSpec(tit));
        }

        getKB().addCamera(cam);
    }

    /**
     * Three numbers in order: min, max and speed.
     */
    private static Camera.PTZSpec parsePTZSpec(TokenIterator tit)
    {
        double min = tit.nextDouble();
        double max = tit.nextDouble();
        double speed = tit.nextDouble();

        return new Camera.PTZSpec(min, max, speed);
    }

    /**
     * Parses arbitrary meta-data string.
     */
    public void parseMeta(String line)
    {
        // Lines are stored verbatim and in order.
        getKB().addMetaData(line);
    }

    /**
     * An event line holds the time, the command and its arguments. For blockage commands the third
     * token is an index or a name: CSVLineParser marks quoted tokens in the BitSet, and a set bit
     * 2 forces a name lookup. So `5 add_blockage "3"` means the blockage named 3, while `5
     * add_blockage 3` means index 3. Each matching blockage gets its own event at the same time.
     */
    public void parseEvent(String line) throws IOException
    {
        BitSet quoted = new BitSet();
        List<String> tokens = CSVLineParser.parse(line, " ,", "\"", quoted);
        TokenIterator tit = new TokenIterator(tokens);

        double time = tit.nextDouble();
        String cmd = tit.next();

        if (cmd.equalsIgnoreCase(CMD_ADD_BLOCKAGE))
        {
            String idx_name = tit.next();
            List<Blockage> blockages = findBlockages(idx_name, quoted.get(2));

            for (Blockage block : blockages)
            {
                d_kb.addEvent(time, new EngineOp.AddBlockage(block));
            }
        }
        else if (cmd.equalsIgnoreCase(CMD_REMOVE_BLOCKAGE))
        {
            String idx_name = tit.next();
            List<Blockage> blockages = findBlockages(idx_name, quoted.get(2));

            for (Blockage block : blockages)
            {
                d_kb.addEvent(time, new EngineOp.RemoveBlockage(block));
            }
        }
        else if (cmd.equalsIgnoreCase(CMD_OPEN_DOOR) || cmd.equalsIgnoreCase(CMD_CLOSE_DOOR))
        {
            int nodeId = tit.nextInt();
            ANode n = d_kb.getNodes().get(nodeId);
            // A closing event closes the door with FOREVER as its estimate; an opening event
            // passes no time.
            ITimeEstimate closeTime = cmd.equalsIgnoreCase(CMD_OPEN_DOOR) ? null : ITimeEstimate.FOREVER;

            d_kb.addEvent(time, closeTime == null ? EngineOp.SetDoorState.openDoor(n) : EngineOp.SetDoorState.closeDoor(n, closeTime));
        }
        else if (cmd.equalsIgnoreCase(CMD_CHANGE_DOOR_DIR))
        {
            // The direction vector comes before the node index: "t change_door_dir x y node".
            Vector2d dir = parseVector2d(tit);
            int nodeId = tit.nextInt();
            ANode n = d_kb.getNodes().get(nodeId);

            d_kb.addEvent(time, EngineOp.SetDoorState.openAndSetDirection(n, dir));
        }
        else if (cmd.equalsIgnoreCase(CMD_SET_SPEED_MOD))
        {
            String typeStr = tit.next();
            double mag = tit.nextDouble();
            SpeedModifier.Type type = null;

            if (typeStr.equalsIgnoreCase(SpeedModifier.Type.CONSTANT.name()))
            {
                type = SpeedModifier.Type.CONSTANT;
            }
            else if (typeStr.equalsIgnoreCase(SpeedModifier.Type.FACTOR.name()))
            {
                type = SpeedModifier.Type.FACTOR;
            }
            else
            {
                throw new IOException(String.format(Intl.intl("Invalid speed modifier type: %s"), typeStr));
            }

            SpeedModifier mod = new SpeedModifier(type, mag);
            // Triangle indices here address the finished mesh directly; they are not remapped
            // through file order the way blockage triangles are.
            int[] triIds = parseIndexes(tit, Integer.MAX_VALUE);
            List<Tri> tris = getTris(triIds);

            d_kb.addEvent(time, new EngineOp.SetSpeedModifier(tris, mod));
        }
        else
        {
            // This is an IllegalArgumentException rather than an IOException, so callers that
            // catch only IOException do not catch it.
            throw new IllegalArgumentException("Unknown Command: " + cmd);
        }
    }

    public void parseJSON(String line) throws IOException
    {
        parseJSON(d_kb, line);
    }

    /**
     * Each line is one JSON object with optional keys. density-regions adds named boxes.
     * custom-scripts carry Base64 source, decoded with the platform default charset. smv_pl3d
     * names a data file, and when it is present the sensors array is required, with each sensor's
     * quantity matched by either of its names. The method is static so it can fill any KB.
     */
    public static void parseJSON(KB kb, String line) throws IOException
    {
        JSONObject root = (JSONObject) JSONValue.parse(line);
        Object temp;

        temp = root.get("density-regions");

        if (temp != null)
        {
            for (Iterator iter = ((JSONArray) temp).iterator(); iter.hasNext();)
            {
                JSONObject drObj = (JSONObject) iter.next();

                String name = (String) drObj.get("name");
                String minStr = (String) drObj.get("min");
                String maxStr = (String) drObj.get("max");
                Point3d min = parsePoint3d(minStr);
                Point3d max = parsePoint3d(maxStr);

                kb.addDensityRegion(new Region(name, new AABox(min, max)));
            }
        }

        temp = root.get("custom-scripts");

        if (temp != null)
        {
            for (Iterator iter = ((JSONArray) temp).iterator(); iter.hasNext();)
            {
                JSONObject jcs = (JSONObject) iter.next();
                String srcBase64 = (String) jcs.get("src_base64");
                byte[] srcBytes = Base64.getDecoder().decode(srcBase64);
                String src = new String(srcBytes);

                kb.addScript(src);
            }
        }

        temp = root.get("smv_pl3d");

        if (temp != null)
        {
            String filename = (String) temp;
            File f = new File(filename);
            DataFinderSmvPlot3d dfSmv = new DataFinderSmvPlot3d(f);
            DataInquisitor di = new DataInquisitor(dfSmv);
            KbLink link = new KbLink(di);
            DataFinder.Quantity[] quantities = di.getQuantities();

            for (Iterator iter = ((JSONArray) root.get("sensors")).iterator(); iter.hasNext();)
            {
                JSONObject si = (JSONObject) iter.next();
                String quantityStr = (String) si.get("pl3d_quantity");
                String sensorName = (String) si.get("label");
                DataFinder.Quantity quantity = null;

                for (DataFinder.Quantity q : quantities)
                {
                    if (q.fdsName.equals(quantityStr) || q.friendlyName.equals(quantityStr))
                    {
                        quantity = q;
                        break;
                    }
                }

                if (quantity == null)
                {
                    throw new IllegalArgumentException("Unknown Quantity: " + quantityStr);
                }

                link.addSensor(new KbLink.SensorInfo(quantity, sensorName));
            }

            kb.setFdsOutputData(link);
        }
    }

    /**
     * Quoted identifiers are names. An unquoted one is tried as an index first, and out-of-range
     * or non-numeric text falls back to a name lookup, so "7" with five blockages means the
     * blockages named 7.
     */
    private List<Blockage> findBlockages(String idx_name, boolean isName)
    {
        if (isName)
        {
            return d_kb.getBlockages(idx_name);
        }
        else
        {
            try
            {
                int idx = Integer.parseInt(idx_name);

                if (idx >= d_kb.getBlockages().size())
                {
                    throw new NumberFormatException();
                }

                return Arrays.asList(d_kb.getBlockages().get(idx));
            }
            catch (NumberFormatException e)
            {
            } // be forgiving

            return d_kb.getBlockages(idx_name);
        }
    }

    /**
     * Converts mesh indices to triangles, rejecting anything outside 0 to length-1 with an
     * IOException naming the index; parseBlockage calls it only for this check.
     */
    private List<Tri> getTris(int[] indexes) throws IOException
    {
        Tri[] tris = d_kb.getMesh().getTris();
        List<Tri> result = new ArrayList<>(indexes.length);

        for (int i : indexes)
        {
            if (i >= tris.length || i < 0)
            {
                String fmt = Intl.intl("Invalid tri index: %d");
                String msg = String.format(fmt, i);
                throw new IOException(msg);
            }

            result.add(tris[i]);
        }

        return result;
    }

    /**
     * Parses edge data.
     */
    public void parseEdge(MeshBuilder mb, String line)
    {
        // Three layouts: "door node a b", "exit_door node a b" and "boundary a b". The keyword
        // ignores case and the two integers are handed to the builder unchanged; any other keyword
        // throws RuntimeException.
        String[] tokens = getTokens(line, true);

        if (tokens[0].equalsIgnoreCase("door"))
        {
            int nodeIdx = Integer.parseInt(tokens[1]);
            int nbrIdx0 = Integer.parseInt(tokens[2]);
            int nbrIdx1 = Integer.parseInt(tokens[3]);
            ANode n = d_kb.getNodes().get(nodeIdx);
            mb.addDoorEdge(n, nbrIdx0, nbrIdx1);
        }
        else if (tokens[0].equalsIgnoreCase("exit_door"))
        {
            int nodeIdx = Integer.parseInt(tokens[1]);
            int nbrIdx0 = Integer.parseInt(tokens[2]);
            int nbrIdx1 = Integer.parseInt(tokens[3]);
            ANode n = d_kb.getNodes().get(nodeIdx);
            mb.addExitDoorEdge(n, nbrIdx0, nbrIdx1);
        }
        else if (tokens[0].equalsIgnoreCase("boundary"))
        {
            int nbrIdx0 = Integer.parseInt(tokens[1]);
            int nbrIdx1 = Integer.parseInt(tokens[2]);
            mb.addBoundaryEdge(nbrIdx0, nbrIdx1);
        }
        else
        {
            throw new RuntimeException("unknown edge type: " + tokens[0]);
        }
    }

    /**
     * Parses param data.
     */
    public void parseParam(String line)
    {
        // No prefix is stripped. The first token is the key and the second is the value, split on
        // spaces or commas, and anything after them is ignored.
        String[] pair = getTokens(line, false);

        d_param.set(pair[0], pair[1], d_absolutePath);
    }

    /**
     * Short form: escapes on, untrimmed, and only double quotes passed as grouping characters.
     */
    private String[] getTokens(String name, String delim, boolean isLabeled)
    {
        return getTokens(name, delim, isLabeled, true, false);
    }

    private String[] getTokens(String name, String delim, boolean isLabeled, boolean isEscaped, boolean isTrimmed)
    {
        return getTokens(name, delim, isLabeled, isEscaped, isTrimmed, false);
    }

    /**
     * With isLabeled, everything up to and including the first colon is dropped. Without a colon,
     * indexOf gives -1 and the whole string is kept, so "12:a b" gives "a b" and "a b" stays as it
     * is. isEscaped enables backslash escapes, and bracesArg passes parentheses as well as double
     * quotes in the braces argument.
     */
    private String[] getTokens(String name, String delim, boolean isLabeled, boolean isEscaped, boolean isTrimmed, boolean bracesArg)
    {
        if (isLabeled)
        {
            name = name.substring(name.indexOf(':') + 1);
        }

        Character escaped = isEscaped ? '\\' : null;
        int flags = 0;

        if (isTrimmed)
        {
            flags |= 3;
        }

        String braces = bracesArg ? "\"\"()" : "\"";
        List<String> parse = CSVLineParser.parse(new ArrayList<String>(), name, delim, braces, null, escaped, flags);
        return parse.toArray(new String[parse.size()]);
    }

    /**
     * The default delimiters are spaces and commas.
     */
    private String[] getTokens(String name, boolean isTagged)
    {
        return getTokens(name, " ,", isTagged);
    }

    private String[] removeEmpty(String[] array)
    {
        List<String> newArr = new ArrayList<>();

        for (String str : array)
        {
            if (str.length() > 0)
            {
                newArr.add(str);
            }
        }

        return newArr.toArray(new String[newArr.size()]);
    }

    /**
     * A cursor over a token list. next and the typed readers advance one token and throw
     * IndexOutOfBoundsException past the end, or NumberFormatException on bad numbers. curr reads
     * the same token without advancing, which lets parseGoal look ahead.
     */
    private static class TokenIterator
    {

        public final List<String> tokens;
        /**
         * Index of the next token; it equals tokens.size() once the iterator is exhausted.
         */
        public int tix;

        //--------------------
        // Constructors
        //--------------------
        public TokenIterator(String[] tokens)
        {
            this(Arrays.asList(tokens), 0);
        }

        public TokenIterator(String[] tokens, int tix)
        {
            this(Arrays.asList(tokens), tix);
        }

        public TokenIterator(List<String> tokens)
        {
            this(tokens, 0);
        }

        public TokenIterator(List<String> tokens, int tix)
        {
            this.tokens = tokens;
            this.tix = tix;
        }

        //--------------------
        // Methods
        //--------------------
        public String curr()
        {
            return tokens.get(tix);
        }

        public String next()
        {
            return tokens.get(tix++);
        }

        public int nextInt()
        {
            return Integer.parseInt(next());
        }

        public double nextDouble()
        {
            return Double.parseDouble(next());
        }

        public float nextFloat()
        {
            return Float.parseFloat(next());
        }

        public long nextLong()
        {
            return Long.parseLong(next());
        }

        public boolean nextBoolean()
        {
            return Boolean.parseBoolean(next());
        }

        public boolean hasMore()
        {
            return tix < tokens.size();
        }

        public int getRemaining()
        {
            // Used to decide whether an optional label is present in WAIT goals and how many
            // indices parseIndexes reads.
            return tokens.size() - tix;
        }

        public void rewind(int dx)
        {
            tix -= dx;
        }

    }

    /**
     * Bundle of lookup tables for profile parsing. It holds the same list and map objects the
     * caller passes in, so entries added to them later are visible through it.
     */
    private static class ParseProfileInfo
    {

        public final List<IFunction1d> functions;
        public final List<IDistributedVal<?>> distributions;
        public final List<VehicleBody> occShapes;
        public final HashMap<Integer, String> aeTeamNameMap;
        public final Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap;

        //--------------------
        // Constructors
        //--------------------
        public ParseProfileInfo(List<IFunction1d> functions, List<IDistributedVal<?>> distributions, List<VehicleBody> occShapes, HashMap<Integer, String> aeTeamNameMap, Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap)
        {
            this.functions = functions;
            this.distributions = distributions;
            this.occShapes = occShapes;
            this.aeTeamNameMap = aeTeamNameMap;
            this.compRestrictionsMap = compRestrictionsMap;
        }

    }

    /**
     * Name-to-tag map shared by node, goal and tag parsing. It starts with the KB's predefined
     * tags, and an unknown name gets a new non-predefined tag whose description is its name.
     * finish hands the KB every non-predefined tag, including tags created only through lookups,
     * and leaves the predefined ones out.
     */
    private static class TagGenerator
    {

        public final Map<String, Tag> tags;
        private static final Function<String, Tag> s_newTag = (name) -> new Tag(name, name, false);

        //--------------------
        // Constructors
        //--------------------
        public TagGenerator(KB kb)
        {
            tags = new LinkedHashMap<>();

            for (PredefTag predefTag : PredefTag.values())
            {
                add(kb.getPredefTag(predefTag));
            }
        }

        //--------------------
        // Methods
        //--------------------
        public void add(Tag tag)
        {
            tags.put(tag.name, tag);
        }

        public Tag getTag(String name)
        {
            // computeIfAbsent returns the existing tag for a known name, so every lookup of the
            // same name yields the same object.
            return tags.computeIfAbsent(name, s_newTag);
        }

        public void finish(KB kb)
        {
            kb.addTags(theUtil.filter(tags.values(), tag -> !tag.predefined));
        }

    }

    /**
     * Adds the lookup tables that only goals need. changeBehaviorIdMap is filled by parseGoal and
     * read by finalizeBehavior once all behaviors exist.
     */
    private static class ParseGoalInfo extends ParseProfileInfo
    {

        public final List<AssistedEvacTeam> teams;
        public final List<Counter> counters;
        public final TagGenerator tags;
        public final List<OccGroup> groups;
        public final List<OccGroupType> groupTypes;
        public final Map<ChangeBehaviorGoal, Integer> changeBehaviorIdMap;

        //--------------------
        // Constructors
        //--------------------
        public ParseGoalInfo(ParseProfileInfo pmi, List<AssistedEvacTeam> teams, List<Counter> counters, TagGenerator tags, List<OccGroup> groups, List<OccGroupType> groupTypes)
        {
            super(pmi.functions, pmi.distributions, pmi.occShapes, pmi.aeTeamNameMap, pmi.compRestrictionsMap);

            this.counters = counters;
            this.teams = teams;
            this.tags = tags;
            this.groups = groups;
            this.groupTypes = groupTypes;
            this.changeBehaviorIdMap = new HashMap<>();
        }

    }

    /**
     * Possible I/O states when parsing.
     */
    private enum State
    {

        /**
         * Each token is the heading text without brackets, matched ignoring case in run.
         */
        UNKNOWN(""),
        VERSION("version"),
        PARAM("param"),
        MATERIALS("materials"),
        NODES("nodes"),
        DOORS("doors"),
        STAIRS("stairs"),
        OCCS("occupants"),
        VERTS("verts"),
        NAVMESH("navmesh"),
        GEOMMESH("geommesh"),
        PROFILES("profiles"),
        BEHAVIORS("behaviors"),
        TAGS("tags"),
        EDGES("edges"),
        FLOORS("floors"),
        ELEVATORS("elevators"),
        ELEVATOR_DISCHARGE("elevator-discharge"),
        ELEVATOR_LEVEL_DATA("elevator-level-data"),
        ELEVATOR_LINKS("elevator-links"),
        ELEVATOR_PRIORITY("elevator-priority"),
        BLOCKAGES("blockages"),
        CAMERAS("cameras"),
        EVENTS("events"),
        JSON("json"),
        META("meta"),
        DISTRIBUTIONS("distributions"),
        FUNCTIONS("functions"),
        ASSISTED_EVAC_TEAMS("assisted-evac-teams"),
        OCCSHAPES("occshapes"),
        OCC_SOURCES("occupant-sources"),
        COUNTERS("counters"),
        GROUPS("groups"),
        GROUP_TEMPLATES("group-templates"),
        COMPONENT_RESTRICTIONS("component-restrictions");
        public final String token;

        //--------------------
        // Constructors
        //--------------------
        private State(String token)
        {
            this.token = token;
        }

    }

    /**
     * Per-run scratch state: the raw lines of deferred sections, plus parsed lists whose positions
     * are the ids that other lines use.
     */
    protected static class ParseData
    {

        /**
         * Vertices in file order, handed to both mesh builders.
         */
        final ArrayList<Point3d> pList = new ArrayList<>();
        /**
         * Created in run on the first triangle line of its section.
         */
        MeshBuilder navmb = null;
        MeshBuilder geommb = null;
        final List<BehaviorSim> behaviors = new ArrayList<>();
        final List<OccProfileSim> profiles = new ArrayList<>();
        final List<Material> mats = new ArrayList<>();
        final List<IDistributedVal<?>> distributions = new ArrayList<>();
        final List<IFunction1d> functions = new ArrayList<>();
        final List<Counter> counters = new ArrayList<>();
        final TagGenerator tags;

        final List<String> edgeLines = new ArrayList<>();
        final List<String> doorLines = new ArrayList<>();
        final List<String> occLines = new ArrayList<>();
        final List<String> behaviorLines = new ArrayList<>();
        final List<String> profLines = new ArrayList<>();
        final List<String> evtLines = new ArrayList<>();

        final List<String> aeGoalsLines = new ArrayList<>();
        final List<String> occShapeLines = new ArrayList<>();
        final List<String> occSourcesLines = new ArrayList<>();
        final List<String> tagLines = new ArrayList<>();
        final List<String> blockagesLines = new ArrayList<>();

        final List<String> occGroupLines = new ArrayList<>();
        final List<String> occGroupTypeLines = new ArrayList<>();

        final List<String> elevatorLines = new ArrayList<>();
        final List<String> elevatorDischargeLines = new ArrayList<>();
        final List<String> elevatorLevelDataLines = new ArrayList<>();
        final List<String> elevatorLinkLines = new ArrayList<>();
        final List<String> elevatorPriorityLines = new ArrayList<>();
        final List<String> compRestrictionsLines = new ArrayList<>();

        //--------------------
        // Constructors
        //--------------------
        public ParseData(KB kb)
        {
            this.tags = new TagGenerator(kb);
        }

    }

}
