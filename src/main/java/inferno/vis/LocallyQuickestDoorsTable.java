/*
 * Shows a square grid that compares the candidate local targets of the first selected agent pair
 * by pair. update reads two debug objects stored for the occupant in the KB's properties, the cost
 * list and the best target. It puts target names in the first row and column and each pair's
 * compareTo result in the cells. A null list resets the table to a single empty cell.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetCostComparer;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocallyQuickestDoorsTable extends AbstractTable
{
    private String d_selectedAgentName;

    public LocallyQuickestDoorsTable(KB kb)
    {
        super(kb);
    }

    @Override
    public void initModel(String packageName) throws SecurityException, ClassNotFoundException
    {
        d_values=new Object[1][1];
        d_columnNames=new String[] {"0"};
    }

    @Override
    public void update(List<Object> agents)
    {
        if(agents!=null) {
            IProps props=d_kb.getProps();
            // Only the first agent in the list is shown.
            final OccAgent agent=(OccAgent)agents.get(0);
            final Occupant occ=agent.getOcc();
            List<TargetCostComparer> tfrCostList=null;
            ILocalTarget best=null;

            Serializable listObj=props.getDbgObj(occ, "LOCQUICKEST_TARGETCOSTS");
            if(listObj!=null)
                tfrCostList=(List<TargetCostComparer>)listObj;
            Serializable bestObj=props.getDbgObj(occ, "LOCQUICKEST_BEST");
            if(bestObj!=null)
                best=(ILocalTarget)bestObj;
            
            d_selectedAgentName=occ.name;

            // Without a stored cost list the previous grid stays, although d_selectedAgentName
            // already names the new agent.
            if(tfrCostList!=null) {
                updateDoorsTable(tfrCostList, best, agent);
                d_table.repaint();
            }
        } else {
            d_values=new Object[1][1];
            d_columnNames=new String[] {"0"};
            d_tableModel.setColumnCount(1);
            d_selectedAgentName="";
            d_table.repaint();
        }
    }

    private void updateDoorsTable(List<TargetCostComparer> tfrCostList, ILocalTarget best, OccAgent agent)
    {
        if(agent.isDone()) return;

        // Sorting by target name keeps the row and column order the same between updates. The
        // stored list itself is sorted in place.
        Collections.sort(tfrCostList, new Comparator<TargetCostComparer>() {
            @Override
            public int compare(TargetCostComparer o1, TargetCostComparer o2)
            {
                // compare the targets by name
                return o1.target.toString().compareTo(o2.target.toString());
            }
        });

        // The extra row holds the column headers. Columns start at one and grow through addColumn
        // as j advances.
        d_values=new Object[tfrCostList.size()+1][1];

        for(int i=0;i<tfrCostList.size();i++) {
            d_table.setValueAt(tfrCostList.get(i).target.toString(), i+1, 0);

            for(int j=0;j<tfrCostList.size();j++) {
                if(d_tableModel.getColumnCount()<=j+1)
                    d_tableModel.addColumn(j,new Object[tfrCostList.size()]);
                // column headers
                if(i==0)
                    d_tableModel.setValueAt(tfrCostList.get(j).target.toString(), i, j+1);
                // all tfrs are equivalent to themselves
                if (i!=j) {                    
                    // Diagonal cells stay empty because a target is never compared with itself.
                    d_tableModel.setValueAt(
                            tfrCostList.get(i).compareTo(d_kb,agent,best,tfrCostList.get(j)), i+1,j+1);
                }
                d_tableModel.fireTableDataChanged();
            }
        }
    }

}
