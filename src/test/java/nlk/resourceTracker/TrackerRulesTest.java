/*
 * Checks two rules of the resource tracker without opening its window: how a concept-resource
 * string is split into a link, and which entries the table model's filters keep. parse reaches the
 * private parser by reflection and flattens the link into one string, so each case is a single
 * assertEquals. entry builds tracked entries whose in-link vector has only a size, which lets the
 * filters be fed link counts without real links.
 */
package nlk.resourceTracker;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.resourceTracker.data.ResourceLinkEntry;
import nlk.resourceTracker.data.TrackedEntry;
import nlk.resourceTracker.gui.entryTable.TrackedEntryTableModel;

import org.junit.Test;

/** The concept-resource strings the links are counted from, and the unused and duplicate filters. */
public class TrackerRulesTest {

    /** The link parsed from the string: node label|node id|sid*pid*rid|label|name|MIME|type|cmap. */
    static String parse(String conceptResource) throws Exception {
        // The parser is private, so it is looked up by its three parameter types and made
        // accessible; a change to its signature fails here with NoSuchMethodException.
        Method m = ResourceTracker.class.getDeclaredMethod("parseConceptResource", String.class, String.class, TrackedEntry.class);
        m.setAccessible(true);
        ResourceTracker rt = new ResourceTracker(new ResourceTrackerMod(), new ResourceInfo("KM", "", "", "", null));
        // Sky is the cmap name handed to the parser, which is why every expected string ends in
        // |Sky; the null is the tracked entry.
        ResourceLinkEntry e = (ResourceLinkEntry) m.invoke(rt, conceptResource, "Sky", null);
        ResourceReference r = e.getResourceReference();
        // Server, project and resource ids are joined by * so the reference reads like the triple
        // in the input.
        return e.getNodeLabel() + "|" + e.getNodeId() + "|" + r.getServerId() + "*" + r.getProjectId() + "*" + r.getResourceId() + "|"
                + e.getResourceLabel() + "|" + e.getResourceName() + "|" + e.getMIMEType() + "|" + e.getLinkType() + "|" + e.getCmapName();
    }

    @Test
    public void conceptResourcesOfBothLayoutsGiveTheirLinks() throws Exception {
        // Space-separated layout: the empty node label comes back as a single space, and
        // everything after the reference, commas included, becomes the resource label. Name and
        // MIME type stay empty.
        assertEquals(" |7926|10_0*26793*26823|Web Site, Home Cmap|||1|Sky", parse("||7926 10_0*26793*26823 Web Site, Home Cmap"));
        // Double spaces inside a node label are kept, and an S: reference passes through
        // unchanged.
        assertEquals("Landing  Sites|117067|S:7344*1184*1981|Site Selection|||1|Sky",
                parse("|Landing  Sites|117067 S:7344*1184*1981 Site Selection"));
        // Comma layout: the fields between commas lose their bars, and the name here is the
        // literal text null.
        assertEquals("Reactor (Fission)|92029|10_0*882*1263|Power, SP100 -- Glenn|null|text/x-url|1|Sky",
                parse("|Reactor (Fission)|92029,10_0*882*1263,|Power, SP100 -- Glenn|,|null|,text/x-url"));
        // The reference S-1*2*3 comes back as S:1*2*3.
        assertEquals("Big Sun|42|S:1*2*3|lbl|nm|image/jpeg|1|Sky", parse("|Big Sun|42,S-1*2*3,|lbl|,|nm|,image/jpeg"));
    }

    /**
     * setSize fills the in-link vector with inLinks nulls, so the entry has that many in-links.
     */
    static TrackedEntry entry(String name, String mime, int inLinks) {
        ResourceInfo ri = new ResourceInfo(name, "", "", "", new MIMEType(mime));
        ri.setNewResourceId(new ObjectId());
        Vector in = new Vector();
        in.setSize(inLinks);
        return new TrackedEntry(in, new Vector(), ri, "");
    }

    @Test
    public void unusedEntriesHaveNoInLinksAndDuplicatesShareNameAndType() {
        // a and c share name x and type image/png, and b and e share y and image/png. d shares
        // only its name with a and c. a, d and e have no in-links.
        TrackedEntry a = entry("x", "image/png", 0), b = entry("y", "image/png", 1), c = entry("x", "image/png", 2),
                d = entry("x", "text/plain", 0), e = entry("y", "image/png", 0);
        TrackedEntryTableModel m = new TrackedEntryTableModel(new Vector(Arrays.asList(a, b, c, d, e)));
        // Filter 1 keeps the duplicates grouped by name: the x pair a, c comes before the y pair
        // b, e, and each pair stays in input order.
        m.applyFilter(1);
        assertEquals(Arrays.asList(a, c, b, e), m.getViewData());
        m.applyFilter(2);
        // Filter 2 keeps the entries with no in-links, in input order; d appears here although it
        // is no duplicate.
        assertEquals(Arrays.asList(a, d, e), m.getViewData());
        m.applyFilter(0);
        // Filter 0 brings back all five entries.
        assertEquals(5, m.getViewData().size());
    }
}
