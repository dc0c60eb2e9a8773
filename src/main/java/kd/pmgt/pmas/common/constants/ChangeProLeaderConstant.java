/*
 * Holds the field keys of the project leader change form and a comma-joined selection string built
 * from them.
 */
package kd.pmgt.pmas.common.constants;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class ChangeProLeaderConstant {

    public final static String formBillId = "pmas_changeproleader";

    /**
     * Resolved from the metadata cache when this class is first initialized, so touching any
     * non-constant member triggers that lookup.
     */
    @Deprecated
    public final static DynamicObjectType dt = EntityMetadataCache.getDataEntityType(formBillId);

    public final static String Orileader = "orileader";
    public final static String Orileadertelno = "orileadertelno";
    public final static String Nowleader = "nowleader";
    public final static String Nowleadertelno = "nowleadertelno";
    public final static String Project = "project";
    /**
     * Gives "orileader, orileadertelno, nowleader, nowleadertelno"; Project is not included.
     */
    public final static String AllProperty = Orileader + ", " +
            Orileadertelno + ", " +
            Nowleader + ", " +
            Nowleadertelno;
}
