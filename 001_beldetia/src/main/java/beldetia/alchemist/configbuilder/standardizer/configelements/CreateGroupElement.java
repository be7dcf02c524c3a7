/*
 * Holds the settings of a group-creation step: a list type that is either default or custom and,
 * for custom, a list of named group structures. Editing runs in two phases: addGroupData() or
 * editGroupMolecule() records selectedGroup and opens the external editor, and the overridden
 * callbacks accepted() or canceled() then finish the edit. The mutators that change the list or
 * list type fire a property change and rerun validate(), which checks groups only while the list
 * type is custom.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.AbstractSketchConfigElement;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class CreateGroupElement extends AbstractSketchConfigElement {

    private static final int         DEFAULT_DISPLAY_OPTS           = 478156100;
    
    public static final String       PROPERTY_KEY_GROUPDATALISTCHANGED = "GroupDataListChanged";
    public static final String       PROPERTY_KEY_LIST_TYPE         = "listType";
    public static final String       PROPERTY_VALUE_CUSTOM          = "custom";
    public static final String       PROPERTY_VALUE_DEFAULT         = "default";

    /**
     * Pairs an abbreviation name with its structure; the no-argument constructor uses the name
     * Unnamed and a new Molecule, so such a group passes validate() only once its structure is not
     * empty.
     */
    public static final class GroupData implements Cloneable {
        private String   name      = null;
        private Molecule structure = null;

        public GroupData() {
            this("Unnamed", new Molecule());
        }

        public GroupData(String name, Molecule structure) {
            this.name = name;
            this.structure = structure;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setStructure(Molecule structure) {
            this.structure = structure;
        }

        public String getName() {
            return name;
        }

        public Molecule getStructure() {
            return structure;
        }

        @Override
        public GroupData clone() throws CloneNotSupportedException {
            GroupData ret = (GroupData) super.clone();
            ret.name = name;
            ret.structure = structure.cloneMolecule();
            return ret;
        }
    }

    /**
     * -1 means the next structure passed to accepted() is appended as a new group; any other value
     * is the index of the group whose structure it replaces.
     */
    private int                    selectedGroup    = -1;
    private String                   listType      = PROPERTY_VALUE_DEFAULT;
    private List<GroupData> groupList = new ArrayList<GroupData>();

    @Override
    protected void validate() {
        // A default list type is always valid; a custom list is invalid when empty or when any
        // group has an empty structure or a name that is blank after trimming, e.g. names "Me" and
        // "  " fail on the second.
        boolean valid = true;
        if (PROPERTY_VALUE_CUSTOM.equals(getListType())) {
            if (groupList.size() > 0) {
                for (Iterator<GroupData> i = groupList.iterator(); i.hasNext();) {
                    GroupData data = i.next();
                    // The structure is checked before the name, and the loop stops at the first
                    // failing group.
                    if (data.getStructure().isEmpty()) {
                        valid = false;
                        break;
                    } else if ("".equals(data.getName().trim())) {
                        valid = false;
                        break;
                    }
                }
            } else {
                valid = false;
            }
        }
        setValid(valid);
    }

    @Override
    public boolean isDefault() {
        // Depends only on the list type; a custom type counts as non-default even with no groups.
        return PROPERTY_VALUE_DEFAULT.equals(listType);
    }

    @Override
    public CreateGroupElement clone() throws CloneNotSupportedException {
        CreateGroupElement ret = (CreateGroupElement) super.clone();
        // The copy gets a new list of cloned groups so that it does not keep the original's list
        // reference.
        ret.groupList = new ArrayList<GroupData>();
        for (Iterator<GroupData> i = groupList.iterator(); i.hasNext();) {
            ret.groupList.add(i.next().clone());
        }
        return ret;
    }

    @Override
    public void store(Element rootElement) {
        Element e = super.store(rootElement, "CreateGroup");
        // <CreateGroup >
        if (PROPERTY_VALUE_CUSTOM.equals(getListType())) {
            // <GroupDefinition abbr="Me" >[CHn3]</GroupDefinition>
            // <GroupDefinition abbr="Et" >[CH]C</GroupDefinition>
            for (Iterator<GroupData> i = groupList.iterator(); i.hasNext();) {
                GroupData g = i.next();

                Element subE = e.addElement("GroupDefinition");
                subE.addAttribute("abbr", g.getName());
                try {
                    subE.addText(MolExporter.exportToFormat(g.getStructure(), "cxsmiles:+c"));
                } catch (IOException e1) {
                }
            }
        }
        // </CreateGroup>
    }

    public void setListType(String value) {
        String oldValue = listType;
        // Only the exact, case-sensitive strings custom and default are accepted; anything else
        // throws before any state changes or an event fires.
        if (PROPERTY_VALUE_CUSTOM.equals(value)) {
            listType = PROPERTY_VALUE_CUSTOM;
        } else if (PROPERTY_VALUE_DEFAULT.equals(value)) {
            listType = PROPERTY_VALUE_DEFAULT;
        } else {
            throw new IllegalArgumentException(
                    "Invalid List Type. Valid types are custom and " + "default");
        }
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_LIST_TYPE, oldValue, listType);
        // Validity depends on the list type, so it is recomputed after every switch.
        validate();
    }

    public String getListType() {
        return listType;
    }

    public List<GroupData> getGroupList() {
        return groupList;
    }

    public void addGroupData() {
        // Only opens the editor with an empty molecule; the list stays unchanged until accepted()
        // appends the result.
        selectedGroup = -1;
        setMolecule(new Molecule());
        setEditorMode("external");
    }

    public void addGroupData(String name, Molecule structure) {
        groupList.add(new GroupData(name, structure));
        // The old and new values false and true differ, so every call reports a change.
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_GROUPDATALISTCHANGED, false, true);
        validate();
    }

    public void editGroupMolecule(int group) {
        // The index is kept so accepted() replaces this group's structure rather than appending.
        selectedGroup = group;
        setMolecule(groupList.get(group).getStructure());
        setEditorMode("external");
    }

    public void setGroupData(int group, String name, Molecule structure) {
        groupList.get(group).setName(name);
        groupList.get(group).setStructure(structure);
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_GROUPDATALISTCHANGED, false, true);
        validate();
    }

    public void removeGroupData(int group) {
        groupList.remove(group);
        // Indices shift after removal, so a stale selectedGroup would make accepted() overwrite a
        // different group.
        selectedGroup = -1;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_GROUPDATALISTCHANGED, false, true);
        validate();
    }

    public void removeAllGroupData() {
        groupList.clear();
        selectedGroup = -1;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_GROUPDATALISTCHANGED, false, true);
        validate();
    }

    @Override
    protected void accepted(Molecule structure) {
        super.accepted(structure);
        if (selectedGroup == -1) {
            // New groups get the name Unnamed, which passes the blank-name check; the structure is
            // cloned so later editor changes do not alter the stored group.
            groupList.add(new GroupData("Unnamed", structure.cloneMolecule()));
        } else {
            groupList.get(selectedGroup).setStructure(structure.cloneMolecule());
        }
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_GROUPDATALISTCHANGED, false, true);
        validate();
    }

    @Override
    protected void canceled() {
        super.canceled();
        // Fires the list-changed event even though the list is unchanged, and does not rerun
        // validate().
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_GROUPDATALISTCHANGED, false, true);
    }

    @Override
    protected int getDefaultDispOpts() {
        return DEFAULT_DISPLAY_OPTS;
    }

}
