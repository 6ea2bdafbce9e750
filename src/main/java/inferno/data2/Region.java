/*
 * Names an axis-aligned box so a region can be referred to by name; both fields are fixed at
 * construction.
 */
package inferno.data2;

import java.io.Serializable;

import thunderheadeng.geometry.AABox;

public class Region implements Serializable {
    final static long serialVersionUID = 1L;

    public final String name;
    public final AABox area;

    public Region(String name, AABox area) {
        this.name = name;
        this.area = area;
    }
}
