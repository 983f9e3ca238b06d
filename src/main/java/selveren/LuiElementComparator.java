/*
 * Orders elements of forms for layout. Elements of different forms are ordered by form code.
 * Within a form, the comparison first walks the group tree so that a group comes before its
 * members and elements are compared at a common level. Elements sharing a parent are ordered with
 * PARAM elements first, then by a rank that depends on the form type, then by mutSeq. Any
 * LuiException or SQLException makes the pair compare as equal.
 */
package selveren;

import CalroZo.LuiException;

import java.sql.SQLException;
import java.util.Comparator;

public class LuiElementComparator implements Comparator<LuiAppElement> {

    @Override
    public int compare(LuiAppElement el1, LuiAppElement el2) {
        try {
            LuiAppForm frm = el1.frm;
            // Forms are compared by reference, so elements of one form always stay together,
            // ordered by the form's code.
            if (frm != el2.frm) return frm.getCode().compareTo(el2.frm.getCode());
            String p1 = el1.getParent();
            // паренты могут быть только в группах, в остальных случаях Parent=Form
            if (!"Form".equals(p1) && !frm.elements.containsKey(p1)) p1 = "Form";
            String p2 = el2.getParent();
            if (!"Form".equals(p2) && !frm.elements.containsKey(p2)) p2 = "Form";
            if (!p1.equals(p2)) {
                // A group sorts before its own members.
                if (el1.getCode().equals(p2)) return -1;
                if (el2.getCode().equals(p1)) return 1;
                // A top-level element is compared with the other element's parent, moving that
                // side up one level per recursion.
                if ("Form".equals(p1)) return compare(el1, frm.elements.get(p2));
                if ("Form".equals(p2)) return compare(frm.elements.get(p1), el2);
                // d ends as depth(el1) minus depth(el2); the deeper side climbs one level, or both
                // climb when depths are equal. E.g. depths 3 and 2 give d=1, so el1's parent is
                // compared with el2.
                int d = 0;
                for (LuiAppElement e = el1; e != null; e = frm.elements.get(e.getParent())) d++;
                for (LuiAppElement e = el2; e != null; e = frm.elements.get(e.getParent())) d--;
                return compare(d < 0 ? el1 : frm.elements.get(p1), d > 0 ? el2 : frm.elements.get(p2));
            }
            // PARAM elements come before all others and are ordered among themselves by mutSeq.
            if ("PARAM".equals(el1.getType()) && !"PARAM".equals(el2.getType())) return -1;
            if ("PARAM".equals(el2.getType()) && !"PARAM".equals(el1.getType())) return 1;
            if ("PARAM".equals(el2.getType()) && "PARAM".equals(el1.getType())) {
                if (el1.mutSeq < el2.mutSeq) return -1;
                else if (el1.mutSeq == el2.mutSeq) return 0;
                else return 1;
            }
            // Lower rank sorts first; equal ranks fall back to mutSeq.
            int S1 = 2, S2 = 2;  // 2 - данные , 1 - фикс.группа, 3 - овфл.группа, 4 action
            switch (frm.getType()) {
                case "LIST":
                case "TREE": {
                    // In LIST and TREE forms the order is fixed groups, data, overflow groups,
                    // actions.
                    if ("ACTION".equals(el1.getType())) S1 = 4;
                    if ("ACTION".equals(el2.getType())) S2 = 4;
                    if ("GROUP".equals(el1.getType())) {
                        if ("OVERFLOW".equals(el1.getProperty("GROUP_TYPE"))) S1 = 3;
                        if ("FIXED".equals(el1.getProperty("GROUP_TYPE"))) S1 = 1;
                    }
                    if ("GROUP".equals(el2.getType())) {
                        if ("OVERFLOW".equals(el2.getProperty("GROUP_TYPE"))) S2 = 3;
                        if ("FIXED".equals(el2.getProperty("GROUP_TYPE"))) S2 = 1;
                    }
                    if (S1 < S2) return -1;
                    if (S1 > S2) return 1;
                    if (S1 == S2) {
                        if (el1.mutSeq < el2.mutSeq) return -1;
                        else if (el1.mutSeq == el2.mutSeq) return 0;
                        else return 1;
                    }
                    break;
                }
                case "BLANK": {
                    // In BLANK forms an action inside a group that is not SIDE_BY_SIDE sorts after
                    // its siblings; top-level actions keep rank 2.
                    if ("ACTION".equals(el1.getType())
                            && !"Form".equals(p1)
                            && !"SIDE_BY_SIDE".equals(frm.elements.get(p1).getProperty("GROUP_TYPE")))
                        S1 = 3;
                    if ("ACTION".equals(el2.getType())
                            && !"Form".equals(p2)
                            && !"SIDE_BY_SIDE".equals(frm.elements.get(p2).getProperty("GROUP_TYPE")))
                        S2 = 3;
                    if (S1 < S2) return -1;
                    if (S1 > S2) return 1;
                    if (S1 == S2) {
                        if (el1.mutSeq < el2.mutSeq) return -1;
                        else if (el1.mutSeq == el2.mutSeq) return 0;
                        else return 1;
                    }
                    break;
                }
                // Other form types use mutSeq alone.
                default: {
                    if (el1.mutSeq < el2.mutSeq) return -1;
                    else if (el1.mutSeq == el2.mutSeq) return 0;
                    else return 1;
                }
            }
        } catch (LuiException e) {
            // Errors while reading properties make the elements compare as equal.
            return 0;
        }catch (SQLException e) {
            return 0;
        }
        return 0;
    }

}
