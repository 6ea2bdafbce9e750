/*
 * Keeps, for each occupant, the latest values of fire-model quantities sampled near head height,
 * plus a computed FED total that builds up over time. init fixes the set of quantities and
 * registers the agents, and addOccupant registers later ones. update is then called with rising
 * times: it samples each occupant that is not done once its reaction time has passed since the
 * last sample, and it adds the FED dose for the time between samples. Occupants that are done have
 * their sampled values zeroed once, while their FED total is kept.
 */
package inferno.sim;

import inferno.data2.Occupant;
import inferno.io.fdsout.KbLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class OccEnvData implements Serializable {
    private static final long serialVersionUID = 1L;
    /** SMV names of quantities that may be acquired. */
    public static final String FDS_CO2 = "CARBON DIOXIDE VOLUME FRACTION";
    public static final String FDS_CO = "CARBON MONOXIDE VOLUME FRACTION";
    public static final String FDS_O2 = "OXYGEN VOLUME FRACTION";
    public static final String FDS_SOOT_VIS = "SOOT VISIBILITY";

    public static final String FDS_FED_TOTAL = "*FED_TOTAL*";

    public static final double FED_CRITICAL_DOSE = 0.3;

    /**
     * Quantities keyed by their FDS name, in sensor order; this map becomes read-only at the end
     * of init.
     */
    private Map<String, QInfo> d_fdsNameToQuantity = new LinkedHashMap<>();
    /**
     * Per-occupant values for every supported quantity, keyed by the QInfo objects from the map
     * above.
     */
    private Map<Occupant, Map<QInfo, Double>> d_values = new LinkedHashMap<>();
    // Last update of measurements
    private Map<Occupant, Double> d_lastUpdate = new HashMap<>();
    // Agents whose measurement data has been finalized
    private Set<Occupant> d_finalized = new HashSet<>();



    public static class QInfo implements Serializable {
        public final int index; // index is used for lookup in the FDS structure. "-1" means it isn't looked up.
        public final String fdsName, outputLabel, unit;

        public QInfo(int index, String fdsName, String outputLabel, String unit) {
            this.index = index;
            this.fdsName = fdsName;
            this.outputLabel = outputLabel;
            this.unit = unit;
        }
    }

    /**
     * Must run before addOccupant and update, since each occupant's value map is built from the
     * quantity set. A second call would try to put into the read-only map.
     */
    public void init(KB kb) {

        // Enumerate the quantities
        KbLink kbLink = kb.getFdsOutputData();
        // Without FDS output data, no quantities are set up and no agents are pre-registered.
        if (kbLink == null) return;
        for (KbLink.SensorInfo builtIn : kbLink.getSensors()) {
            final int index = kbLink.getQuanityIndex(builtIn.quantity);
            QInfo qInfo = new QInfo(index, builtIn.quantity.fdsName, builtIn.label, builtIn.quantity.unit);
            d_fdsNameToQuantity.put(builtIn.quantity.fdsName, qInfo);
        }

        // Add the computed FED quantity when CO2, CO and O2 are available
        if (d_fdsNameToQuantity.keySet().containsAll(Arrays.asList(
                FDS_CO2, FDS_CO, FDS_O2))) {
            // Index -1 marks this as computed here rather than read from the query results.
            QInfo fedTotal = new QInfo(-1, FDS_FED_TOTAL, "FED", "");
            d_fdsNameToQuantity.put(fedTotal.fdsName, fedTotal);
        }
        d_fdsNameToQuantity = Collections.unmodifiableMap(d_fdsNameToQuantity);

        // Pre-add all agents
        for (OccAgent oa : kb.getAllAgentsEver()) {
            addOccupant(oa.getOcc(), kb.getCurrentSimTime());
        }
    }

    /**
     * Every quantity starts at zero, and the last update is NaN so the next update samples this
     * occupant at once with a zero time step. Adding the same occupant again resets its values.
     */
    public void addOccupant(Occupant occ, double t) {
        Map<QInfo, Double> agentEnv = new HashMap<>();
        for (QInfo info : d_fdsNameToQuantity.values()) {
            agentEnv.put(info, 0d);
        }
        d_values.put(occ, agentEnv);
        d_lastUpdate.put(occ, Double.NaN);
    }

    /**
     * Only looked-up quantities are zeroed; the FED total keeps the dose built up so far.
     */
    private void finalizeAgentData(Occupant occ) {
        Map<QInfo, Double> agentEnv = d_values.get(occ);

        // Reset all looked-up quantities to zero
        for (QInfo info : d_fdsNameToQuantity.values()) {
            if (info.index == -1) {
                continue;
            }
            agentEnv.put(info, 0d);
        }
    }

    public void update(KB kb, double t) {
        KbLink fds = kb.getFdsOutputData();
        // When no agents are active, nothing is sampled and no done occupant is finalized on this
        // call.
        if (fds == null || kb.getActiveAgents().isEmpty()) return;
        List<Occupant> query = new ArrayList<>();
        for (Occupant occ : d_values.keySet()) {
            if (occ.isDone()) {
                // Finalize data of agents that are done
                if (!d_finalized.contains(occ)) {
                    finalizeAgentData(occ);
                    d_finalized.add(occ);
                }
            } else {
                final double t0 = d_lastUpdate.get(occ);
                // An occupant is sampled again once its reaction time has passed, compared with a
                // 1e-06 tolerance; for example, with a last update at 10 s and a reaction time of
                // 2 s, the next sample is taken at 12 s or later.
                if (Double.isNaN(t0) || theUtil.ge(t, t0 + occ.reacTime, 1e-06)) {
                    query.add(occ);
                }
            }
        }
        if (query.isEmpty()) return;

        List<Point3d> occLocations = new ArrayList<>();
        for (Occupant occ : query) {
            // The sample point sits at 0.9 of the occupant's height above its location.
            Point3d occAt = Util3D.add(occ.loc, new Vector3d(0d, 0d, 0.9*occ.height));
            occLocations.add(occAt);
        }
        double[][] fdsData = fds.query(t, occLocations);
        QInfo quantFedTotal = d_fdsNameToQuantity.get(FDS_FED_TOTAL);
        QInfo quantCO = d_fdsNameToQuantity.get(FDS_CO);
        QInfo quantCO2 = d_fdsNameToQuantity.get(FDS_CO2);
        QInfo quantO2 = d_fdsNameToQuantity.get(FDS_O2);
        for (int i = 0; i < query.size(); i++) {
            Occupant occ = query.get(i);
            Map<QInfo, Double> agentEnv = d_values.get(occ);
            for (QInfo info : d_fdsNameToQuantity.values()) {
                if (info.index == -1) {
                    continue;
                }
                // Row i of the results belongs to query entry i, and each column is the quantity's
                // FDS index.
                agentEnv.put(info, fdsData[i][info.index]);
            }

            double t0 = d_lastUpdate.get(occ);
            // The first sample after registration adds no dose, because dt is zero.
            double dt = Double.isNaN(t0) ? 0 : t - t0;

            if (quantFedTotal != null) {
                assert agentEnv.containsKey(quantCO);
                assert agentEnv.containsKey(quantCO2);
                assert agentEnv.containsKey(quantO2);
                final double fedIncrease = calcFedIncrease(dt, agentEnv.get(quantCO),
                        agentEnv.get(quantCO2), agentEnv.get(quantO2),
                        kb.getParams().smvHypoxiaLimit);
                agentEnv.put(quantFedTotal, agentEnv.get(quantFedTotal) + fedIncrease);
                // The last-update time is only recorded here, when the FED quantity exists.
                d_lastUpdate.put(occ, t);
            }

        }
    }

    /**
     * Returns the dose for dt seconds from the CO, CO2 and O2 volume fractions. It returns 0 for a
     * non-positive step or any NaN input, and the whole rate is multiplied by the step in minutes.
     */
    private static double calcFedIncrease(double dt, double co, double co2, double o2, double smvHypoxiaLimit) {
        // FED increase over dt seconds from CO and CO2, plus a hypoxia term below the O2 limit
        dt = minutes(dt);
        if (dt <= 0 || Double.isNaN(co) || Double.isNaN(co2) || Double.isNaN(o2)) {
            return 0;
        }
        final double w = 25d/30d;

        final double x = 3.317e-5d*Math.pow(ppm(co), 1.036d);
        final double y = Math.exp(0.1903d*pct(co2) + 2.0004d)/7.1d;
        double incr = w*x*y;

        // The hypoxia term is added only while the O2 fraction is below the limit; for example, an
        // O2 fraction of 0.15 gives 15 percent, a deficit of 5.9 from 20.9.
        if (o2 < smvHypoxiaLimit) {
            incr += (1/Math.exp(8.13 - (0.54*(20.9 - pct(o2)))));
        }
        // For example, a 30 s step counts as 0.5 minutes here.
        incr *= dt;
        return incr;
    }

    /**
     * For example, 0.001 becomes 1000 ppm.
     */
    private static double ppm(double x) {
        // Input is volume fraction
        return 1e6 * x;
    }

    private static double pct(double x) {
        // Input is volume fraction
        return 100 * x;
    }

    private static double minutes(double x) {
        // Converts seconds to minutes
        return x / 60;
    }

    /** Returns the values recorded at the last update. */
    public Map<OccEnvData.QInfo, Double> getValues(Occupant occ) {
        // Returns the live map held for this occupant, or null if the occupant was never added.
        return d_values.get(occ);
    }

    public Map<String, QInfo> getSupportedQuantities() {
        return d_fdsNameToQuantity;
    }

}
