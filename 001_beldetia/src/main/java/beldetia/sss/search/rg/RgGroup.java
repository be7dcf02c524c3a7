package beldetia.sss.search.rg;

import java.util.ArrayList;
import java.util.List;

/**
 * An R-group of a query: its members and R-logic (occurrence, rest H, dependency).
 */
public class RgGroup {

    public String occurence;
    public boolean restH;
    public int dependency;
    public final List<RgMember> members = new ArrayList<RgMember>();

    public void addMember(RgMember member) {
        members.add(member);
    }
}
