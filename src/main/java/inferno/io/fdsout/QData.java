/*
 * Holds one Q-file record: its dimensions and five quantity volumes stored one after another, each
 * with i varying fastest, then j, then k.
 */
package inferno.io.fdsout;

public class QData
{
    public final int ibar1, jbar1, kbar1;
    public final float[] valuesIJKQ;

    public QData(int ibar1, int jbar1, int kbar1, float[] ijkqFirst)
    {
        this.ibar1 = ibar1;
        this.jbar1 = jbar1;
        this.kbar1 = kbar1;
        valuesIJKQ = ijkqFirst;
    }

    public float[] getDataAtIxes(int[] ixes)
    {
        // For example, with ibar1=4, jbar1=3 and ixes {1,2,0}, off = 1 + 2*4 = 9. The five values
        // are read at 9, 9+volume, 9+2*volume, 9+3*volume and 9+4*volume.
        final int off = ixes[0] + ixes[1] * ibar1 + ixes[2] * ibar1 * jbar1;
        final int volume = ibar1 * jbar1 * kbar1;

        return new float[]{
            valuesIJKQ[0 * volume + off], valuesIJKQ[1 * volume + off],
            valuesIJKQ[2 * volume + off], valuesIJKQ[3 * volume + off],
            valuesIJKQ[4 * volume + off]
        };
    }
}
