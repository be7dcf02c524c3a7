/*
 * Turns a binary skc sketch stream into a Molecule with its graphics, formatting, stereo groups
 * and sgroups. readSkcFile first drives parsePortal, a tag-by-tag reader that can recurse into
 * nested sections. It fills the instance's lists and maps: atoms, bond records whose ends are atom
 * indexes, arrows, R-groups, sgroup records, data sgroups and drawing objects. At each section
 * end, references held as positions in the section's object list are resolved into atoms and
 * bonds, and superatom abbreviations are folded into their expanded atoms. The collected pieces
 * then become a plain, R-group or reaction molecule, and graphics, bond and atom formats, absolute
 * stereo and sgroups are applied in that order; no collected list is ever cleared.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.marvin.io.formats.skc.utils.ChemUtil;
import beldetia.marvin.io.formats.skc.utils.ComponentHelp;
import beldetia.marvin.io.formats.skc.utils.Coordinate;
import beldetia.marvin.io.formats.skc.utils.MPolylineInfo;
import beldetia.marvin.io.formats.skc.utils.MTextBoxInfo;
import beldetia.marvin.io.formats.skc.utils.MolBondInfo;
import beldetia.marvin.io.formats.skc.utils.ObjectManager;
import beldetia.marvin.io.formats.skc.utils.ReactionArrowInfo;
import beldetia.marvin.io.formats.skc.utils.RgroupInfo;
import beldetia.marvin.io.formats.skc.utils.Segment;
import beldetia.marvin.io.formats.skc.utils.SgroupInfo;
import beldetia.marvin.io.formats.skc.utils.SgroupUtil;
import beldetia.marvin.io.formats.skc.utils.SuperatomSgroupUtil;
import beldetia.marvin.io.formats.skc.utils.text.TextBaseData;
import beldetia.marvin.io.formats.skc.utils.text.TextUtil;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MoleculeUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inherits the low-level parse, skip and parse-position calls that consume the stream; everything
 * here decides what the consumed values mean and where they go.
 */
public class SkcImportHelper extends SkcReaderHelper {
    /**
     * Side table keyed by parsed object that holds values with no field of their own, such as
     * fonts, colors and pending reference lists, until later passes read them back under the same
     * string keys.
     */
    private ObjectManager objectManager = new ObjectManager();
    /**
     * Every DataSgroup created while parsing, in creation order; processSgroup later decides for
     * each whether it becomes a real sgroup or only sets stereo group data on its first atom.
     */
    private List<DataSgroup> dataSgroups = new ArrayList<DataSgroup>();
    /**
     * Set once the coordinates of a type 19 object are parsed; processChiral then marks the whole
     * molecule as absolute stereo.
     */
    private boolean isAbsStereo = false;
    /**
     * An alias found in this list makes parseAtomAlias turn the atom into a pseudo atom.
     */
    private final List<String> beilsteinGenericsAtoms = ChemUtil.beilsteinGenericsAtoms;
    /**
     * A symbol in this list makes parseAtomSymol store a pseudo atom with the symbol as its alias
     * instead of an element number.
     */
    private final List<String> pseudoAtoms = ChemUtil.pseudoAtoms;

    /**
     * Divisor applied to the corner coordinate of a rounded rectangle to get its arc width and
     * height; a value of 576 gives an arc of 2.0.
     */
    private static final int ROUND_RECTANGLE_PROPORTION = 288;

    /**
     * Keys into mPolylineMap: lines, polygons, arcs and rounded rectangles go under the first key,
     * rectangles, ellipses and text boxes under the second.
     */
    private final String GENERALMPOLYLINE = "GeneralMPolyline";
    private final String MRECTANGLE = "MRECTANGLE";

    /**
     * All atoms of every section in parse order. Bond record atom numbers are indexes into this
     * list, so processSpecialSuperSgroup sets dropped atoms to null instead of removing them,
     * which keeps every later index valid.
     */
    private List<MolAtom> molAtoms = new ArrayList<MolAtom>();
    /**
     * Bond records of every section; each becomes a MolBond, resolved against molAtoms, only when
     * the molecule is built.
     */
    private List<MolBondInfo> molBondxes = new ArrayList<MolBondInfo>();
    /**
     * Arrow records; exactly one switches buildMolecule to reaction mode, while any other count
     * leaves every arrow as a plain two-point line.
     */
    private List<ReactionArrowInfo> reactionArrowInfos = new ArrayList<ReactionArrowInfo>();
    /**
     * R-group definitions in the order their objects were created.
     */
    private List<RgroupInfo> rgroupxes = new ArrayList<RgroupInfo>();
    /**
     * R-group logic read while no definition existed yet; processRlogic pairs these entries with
     * rgroupxes by list position, not by id.
     */
    private List<RgroupInfo> orderRgroupInfoList = new ArrayList<RgroupInfo>();
    /**
     * Drawing objects collected under the two string keys; as a HashMap it gives no fixed order in
     * which the two lists are visited.
     */
    private Map<String, List<Object>> mPolylineMap = new HashMap<String, List<Object>>();
    /**
     * Pen, fill and arrow settings for each drawn shape, created on demand by isMPolyline and
     * applied in processGraphics.
     */
    private Map<MPolyline, MPolylineInfo> mPolylineInfoMap = new HashMap<MPolyline, MPolylineInfo>();
    /**
     * Style state for each text box, created together with the box in createObjectByType and used
     * while its text runs are added.
     */
    private Map<MTextBox, MTextBoxInfo> mTextBoxInfoMap = new HashMap<MTextBox, MTextBoxInfo>();
    /**
     * Maps a dropped abbreviation atom to the first atom of its superatom record, so one-atom
     * sgroup records that name the dropped atom can be redirected.
     */
    private Map<MolAtom, MolAtom> molAtomMap = new HashMap<MolAtom, MolAtom>();

    /**
     * Objects of the section being parsed, in creation order; a position in this list is the
     * reference number that bonds, sgroups and data sgroups use for each other. Tag 2 creates it,
     * so it must come before any tag 3.
     */
    private List<Object> currentObjectList;
    /**
     * Last object created by tag 3; property tags apply to it. It is null after types that create
     * nothing, such as 19.
     */
    private Object currentObject;
    /**
     * Type code of currentObject; groups, type 21, bonds and atoms leave it at 0, so the code uses
     * instanceof checks for those.
     */
    private int currentObjectType;
    /**
     * Nesting depth of parsePortal; only at depth 0 must the first tag be 1.
     */
    private int objectCount;
    /**
     * Value of tag 1; processTextData uses it to decide whether parseSkip(14) runs before the
     * character data (below 3) or after it (4 and up).
     */
    private int version = 0;
    /**
     * Atom number kept from tag 26 until tag 63 copies it into the atom map of whichever atom is
     * current; it is not reset between atoms.
     */
    private int molAtomNumber = 0;
    /**
     * Every SgroupInfo created, across all sections, in creation order.
     */
    private List<SgroupInfo> sgroupInfoList = new ArrayList<SgroupInfo>();

    /**
     * Both tables are static and shared by all instances: dataSectionArray turns a tag into an
     * index pv, negative for unknown tags, and propertiesArray[pv + 2] gives the handler group 0
     * to 4 that parsePortal switches on.
     */
    private static int[] propertiesArray = ChemUtil.skcDataArray;
    private static int[] dataSectionArray = ChemUtil.getSkcDataSectionArray();
    /**
     * Tags at or beyond this length count as unknown.
     */
    private int dataSectionLength = dataSectionArray.length;

    /**
     * Reads the whole stream, then builds the result in a fixed order: the molecule must exist
     * before graphics, formats and sgroups are attached, and cleaning comes last so it sees the
     * final structure. The top-level Segment receives the atoms, bonds and sgroup records of the
     * outermost section.
     */
    public Molecule readSkcFile(DataInputStream dataInputStream) throws Exception {
        super.parseInitialization(dataInputStream);
        Segment segment = new Segment();
        parsePortal(segment);

        // Must follow parsing, since it reads the collected atoms, bonds, arrows and R-groups.
        Molecule cmol = buildMolecule();
        cmol.setDim(2);
        // The graphics, bond-set and atom-set formats added below are stored on this document.
        MDocument document = new MDocument(cmol);

        processGraphics(document);
        // Needs the bonds already in cmol, because crossing bonds are arranged only when the
        // molecule graph contains them.
        processBondThicknessAndColor(document, cmol);
        processFormatForAtomAndSupergroup(document);

        processChiral(cmol);

        // Runs after buildMolecule because it attaches sgroups to atoms that must already be in
        // cmol.
        processSgroup(cmol);
        cleanMolecule(cmol);

        return cmol;
    }

    /**
     * Picks the molecule kind from what was parsed: exactly one arrow gives a reaction, wrapped in
     * an RgMolecule when R-groups exist; otherwise any R-group definition gives an RgMolecule,
     * else a plain Molecule. Two arrows, for example, give a plain molecule with both arrows drawn
     * as lines.
     */
    private Molecule buildMolecule() {
        Molecule cmol = null;
        if(reactionArrowInfos.size() == 1) {//rxn chemistry
            cmol = processRxnMolecule();
        } else if(rgroupxes.size() > 0){//rgroup chemistry
            cmol = processRgMolecule();
        } else {
            cmol = processMolecule();
        }

        return cmol;
    }

    /**
     * Only ever turns absolute stereo on; a false flag leaves the molecule's setting alone.
     */
    private void processChiral(Molecule cmol) {
        if(isAbsStereo) {
            cmol.setAbsStereo(true);
        }

    }

    /**
     * A two-dimensional clean runs only when SuperatomSgroupUtil reports that the molecule needs
     * it, so coordinates from the stream are otherwise kept.
     */
    private void cleanMolecule(Molecule cmol) {
        SuperatomSgroupUtil ssu = new SuperatomSgroupUtil();
        if(ssu.isNeedCleanMolecule(cmol)) {
            cmol.clean(2, "");
        }
    }

    /**
     * Adds every collected line, shape and text box to the document, first applying its
     * MPolylineInfo when it has one, then draws the arrows as plain lines when there is no single
     * reaction arrow.
     */
    private void processGraphics(MDocument mDocument) {
        for(List<Object> mPolylines : mPolylineMap.values()) {
            if(mPolylines != null) {//mPolyline or mRectangle or mTextBox
                for(Object mPolyline : mPolylines) {
                    // In reaction mode a text box holding only '+' is the plus sign between
                    // components, so it is not kept as a graphic.
                    if(reactionArrowInfos.size() == 1 && mPolyline instanceof MTextBox && ((MTextBox)mPolyline).getText().equals("+")) {
                        continue; //for rxn plus sign
                    }

                    // Each stored object is handled as an MPolyline; text boxes never get an
                    // MPolylineInfo, so they are added unchanged.
                    MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline)mPolyline);
                    MPolyline mpline = (MPolyline) mPolyline;
                    if(mPolylineInfo != null) {
                        mPolylineInfo.handleGraphicsGenericLines(mpline);
                    }

                    mDocument.addObject(mpline);
                }
            }
        }

        // Without a single arrow there is no reaction, so each arrow is drawn as a two-point line.
        if(reactionArrowInfos.size() != 1) {
            for(ReactionArrowInfo reactionArrowInfo : reactionArrowInfos) {
                MPoint mp1 = new MPoint(reactionArrowInfo.getReactionArrowStartPoint().x,
                        reactionArrowInfo.getReactionArrowStartPoint().y, 0);
                MPoint mp2 = new MPoint(reactionArrowInfo.getReactionArrowEndPoint().x,
                        reactionArrowInfo.getReactionArrowEndPoint().y, 0);
                mDocument.addObject(new MPolyline(mp1, mp2));
            }
        }
    }

    /**
     * Builds a plain molecule from all non-null atoms and every bond that can be resolved against
     * molAtoms. An atom whose alias starts with RGROUPATTACH_ gets an R-group attachment point
     * numbered from the text after the first underscore, so RGROUPATTACH_2 gives point 2, and the
     * alias is then cleared.
     */
    private Molecule processMolecule() {
        Molecule cmol = new Molecule();
        // The arrows are added as two-point lines to a document built around cmol.
        MDocument mDocument = new MDocument(cmol);

        for(int i = 0; i < reactionArrowInfos.size(); i++) {
            MPoint mp1 = new MPoint(reactionArrowInfos.get(i).getReactionArrowStartPoint().x,
                    reactionArrowInfos.get(i).getReactionArrowStartPoint().y, 0);
            MPoint mp2 = new MPoint(reactionArrowInfos.get(i).getReactionArrowEndPoint().x,
                    reactionArrowInfos.get(i).getReactionArrowEndPoint().y, 0);
            MPolyline mPolyline = new MPolyline(mp1, mp2);
            mDocument.addObject(mPolyline);
        }

        for(MolAtom molAtom : molAtoms) {
            if(molAtom != null) {
                cmol.add(molAtom);
                //generic attach position is same as core atom
                if(molAtom.getAliasstr() != null && molAtom.getAliasstr().startsWith("RGROUPATTACH_")) {
                    String alias = molAtom.getAliasstr();
                    // Parses whatever follows the first underscore, which tag 53 always writes as
                    // a number.
                    int attach = Integer.parseInt(alias.substring(alias.indexOf("_") + 1));
                    MolAtom attachAtom = molAtom.addRgroupAttachmentPoint(attach, 1);
                    // Places the new attachment atom where CleanUtil finds room around the core
                    // atom.
                    CleanUtil.setBestLigandPosition(molAtom, attachAtom);
                    molAtom.setAliasstr(null);
                }
            }
        }

        for(MolBondInfo molBondInfo : molBondxes) {
            try {
                // A null result is skipped; any exception is rethrown unchecked, which ends the
                // read.
                MolBond mb = molBondInfo.getMolBondByMolAtoms(molAtoms);
                if(mb != null) {
                    cmol.add(mb);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return cmol;
    }

    /**
     * Builds the root of an RgMolecule: R-group logic and member structures are attached first by
     * processRlogic, then every atom and bond not contained in any R-group molecule goes into the
     * root.
     */
    private Molecule processRgMolecule() {
        Molecule cmol = new RgMolecule();
        MDocument mDocument = new MDocument(cmol);

        for(int i = 0; i < reactionArrowInfos.size(); i++) {
            MPoint mp1 = new MPoint(reactionArrowInfos.get(i).getReactionArrowStartPoint().x,
                    reactionArrowInfos.get(i).getReactionArrowStartPoint().y, 0);
            MPoint mp2 = new MPoint(reactionArrowInfos.get(i).getReactionArrowEndPoint().x,
                    reactionArrowInfos.get(i).getReactionArrowEndPoint().y, 0);
            MPolyline mPolyline = new MPolyline(mp1, mp2);
            mDocument.addObject(mPolyline);
        }

        // Must run before the loops below, since it fills each R-group molecule with its bonds and
        // the membership tests below depend on that.
        processRlogic(cmol);

        for(MolAtom molAtom : molAtoms) {
            boolean flag = false;
            for(RgroupInfo rgroupInfo : rgroupxes) {
                if(rgroupInfo.getRmol().contains(molAtom)) {
                    flag = true;
                    break;
                }
            }
            // Atoms inside an R-group molecule and nulled slots of dropped abbreviation atoms both
            // stay out of the root.
            if(!flag && molAtom != null) {
                cmol.add(molAtom);
            }
        }

        for(MolBondInfo molBondInfo : molBondxes) {
            boolean flag = false;
            // Resolved from scratch here; the R-group molecules received their own resolved bonds
            // in processRlogic.
            MolBond molBond = molBondInfo.getMolBondByMolAtoms(molAtoms);
            for(RgroupInfo rgroupInfo : rgroupxes) {
                if(rgroupInfo.getRmol().contains(molBond)) {
                    flag = true;
                    break;
                }
            }

            if(!flag) {
                cmol.add(molBond);
            }

        }

        return cmol;
    }

    /**
     * Builds a reaction from atoms and bonds outside all R-group molecules. The arrow comes from
     * the single arrow record, then atoms are grouped into connected components, and each becomes
     * its own Molecule, added with the type ComponentHelp derives from the arrow's start and end
     * points. When R-groups exist the reaction is the root of an RgMolecule, which is what gets
     * returned.
     */
    private Molecule processRxnMolecule() {
        Molecule rxnMole = new RxnMolecule();
        Molecule cmol;
        if(rgroupxes.size() > 0) {
            cmol = new RgMolecule();
            ((RgMolecule)cmol).setRoot(rxnMole);
        } else {
            cmol = rxnMole;
        }
        // With no R-groups its loop never runs, so the RgMolecule cast inside is never reached for
        // a bare RxnMolecule.
        processRlogic(cmol);

        List<MolAtom> reactionMolAtoms = new ArrayList<MolAtom>();
        for(MolAtom molAtom : molAtoms) {
            boolean flag = false;
            for(RgroupInfo rgroupInfo : rgroupxes) {
                if(rgroupInfo.getRmol().contains(molAtom)) {
                    flag = true;
                    break;
                }
            }
            if(!flag) {
                reactionMolAtoms.add(molAtom);
            }
        }

        List<MolBond> reactionMolBonds = new ArrayList<MolBond>();
        for(MolBondInfo molBondInfo : molBondxes) {
            boolean flag = false;
            MolBond molBond = molBondInfo.getMolBondByMolAtoms(molAtoms);
            for(RgroupInfo rgroupInfo : rgroupxes) {
                if(rgroupInfo.getRmol().contains(molBond)) {
                    flag = true;
                    break;
                }
            }
            if(!flag) {
                reactionMolBonds.add(molBond);
            }
        }

        ((RxnMolecule)rxnMole).setReactionArrow(new DPoint3[] {reactionArrowInfos.get(0).getReactionArrowStartPoint(),
                reactionArrowInfos.get(0).getReactionArrowEndPoint()});


        // May swap the ends of the arrow just set and chooses the arrow type from its direction
        // and style.
        processReactionLine((RxnMolecule)rxnMole, reactionArrowInfos.get(0));

        Map<MolAtom, ComponentHelp> atomMap = new HashMap<MolAtom, ComponentHelp>();
        int atomCount = reactionMolAtoms.size();
        // Each atom not yet in a component seeds a new one; separateSameComponentAtom then pulls
        // in everything bonded to it, so later atoms of the same fragment are found by isExist and
        // skipped.
        for(int i = 0; i < atomCount; i++) {
            MolAtom molAtom = reactionMolAtoms.get(i);
            if (molAtom != null && !isExist(atomMap, molAtom)) {
                ComponentHelp component = new ComponentHelp(reactionArrowInfos.get(0).getReactionArrowStartPoint(),
                        reactionArrowInfos.get(0).getReactionArrowEndPoint(), molAtom);
                separateSameComponentAtom(component, molAtom);
                atomMap.put(molAtom, component);
            }
        }

        for(ComponentHelp c : atomMap.values()) {
            Molecule molecule = new Molecule();
            List<MolBond> existMolBond = new ArrayList<MolBond>();
            for(MolAtom molAtom : c.getAtomList()){
                molecule.add(molAtom);
                for(MolBond molBond : reactionMolBonds) {
                    // existMolBond stops a bond whose two ends are both in the component from
                    // being added twice.
                    if(!existMolBond.contains(molBond) && (molBond.getAtom1().equals(molAtom) || molBond.getAtom2().equals(molAtom))) {
                        molecule.add(molBond);
                        existMolBond.add(molBond);
                    }
                }
            }

            // Each component is marked two-dimensional before it is handed to the reaction.
            molecule.setDim(2);
            ((RxnMolecule) rxnMole).addComponent(molecule, c.getType());
        }

        return cmol;
    }

    /**
     * For each R-group definition, resolves its bond records into bonds of its molecule and
     * registers it on cmol with its logic. When logic was read before any definition,
     * orderRgroupInfoList entries are paired with definitions by position: the second definition
     * takes the second logic entry and hands over its molecule, whatever the ids are. cmol must be
     * an RgMolecule whenever rgroupxes is non-empty.
     */
    private void processRlogic(Molecule cmol) {
        int index = 0;
        for(RgroupInfo rgroupInfo : rgroupxes) {
            for(MolBondInfo molBondInfo : rgroupInfo.getMolBondxes()) {
                rgroupInfo.addMolBond(molBondInfo.getMolBondByMolAtoms(molAtoms));
            }

            RgroupInfo newRgroupInfo = null;
            if (!orderRgroupInfoList.isEmpty()) {
                // Needs at least as many logic entries as definitions, or get(index) throws.
                newRgroupInfo = orderRgroupInfoList.get(index);
                newRgroupInfo.setRmol(rgroupInfo.getRmol());
                rgroupInfo = newRgroupInfo;
            }

            rgroupInfo.getRmol().setDim(2);
            ((RgMolecule) cmol).addRgroup(rgroupInfo.getRgroupId(), rgroupInfo.getRmol());
            setRlogic((RgMolecule)cmol, rgroupInfo.getRgroupId(), rgroupInfo.getThenRstr(), rgroupInfo.getRestHstr(), rgroupInfo.getRange());
            index++;
        }
    }

    /**
     * First sorts data sgroups into plain data and stereo group markers, then builds real sgroups
     * from every SgroupInfo that has atoms and nests them by atom containment.
     */
    private void processSgroup(Molecule cmol) {
        for(DataSgroup dataSgroup : dataSgroups) {
            // Empty data means nothing to show, so the data sgroup is dropped.
            if(dataSgroup.getData().equals("")) {
                continue;
            }
            String fieldName = dataSgroup.getFieldName();

            // A marker counts only when found after the first character: indexOf returning 0 fails
            // the > 0 tests below just as -1 does, so such a field name is treated as plain data.
            int absType = fieldName.indexOf("STEABS");
            int orType = fieldName.indexOf("STEREL");
            int andType = fieldName.indexOf("STERAC");

            if(absType <= 0 && orType <= 0 && andType <= 0) {//nomal DataSgroup
                cmol.addSgroup(dataSgroup, true);

                MolAtom[] dataSgroupMolAtoms = dataSgroup.getAtomArray();
                for(int i = 0; i < dataSgroupMolAtoms.length; i++) {
                    cmol.setSgroupParent(dataSgroupMolAtoms[i], dataSgroup, true);
                }
                continue;
            }

            // Stereo markers need at least one atom; only the first one is changed.
            MolAtom molAtom = dataSgroup.getAtomArray()[0];
            int stereoGroupType = 1;

            if(orType <= 0 && andType <= 0) {

                if(dataSgroup.getData() == null && dataSgroup.getQueryOp() ==null && dataSgroup.getTag() == ' ') {
                    continue;
                }

                // A STEABS data sgroup whose data is not 'abs' is kept as an ordinary data sgroup;
                // with 'abs' its first atom only gets stereo group type 1.
                if(!dataSgroup.getData().equals("abs")) {

                    cmol.addSgroup(dataSgroup, true);

                    MolAtom[] dataSgroupMolAtoms = dataSgroup.getAtomArray();
                    for(int i = 0; i < dataSgroupMolAtoms.length; i++) {
                        cmol.setSgroupParent(dataSgroupMolAtoms[i], dataSgroup, true);
                    }

                    continue;
                }

                molAtom.setStereoGroupType(stereoGroupType);
                continue;

            }

            // STEREL wins when a name holds both STEREL and STERAC: type 2 for it, type 3
            // otherwise.
            if(orType > 0){
                stereoGroupType = 2;
            } else {
                stereoGroupType = 3;
            }

            if(stereoGroupType != 1) {
                // The group number is everything from six characters past the first 'STER'; for a
                // field name 'xSTEREL3' the index is 1, parsing starts at 7 and the group number
                // is 3.
                int startIndex = fieldName.indexOf("STER") + 6;
                int orValue =  Integer.valueOf(fieldName.substring(startIndex, fieldName.length()));

                molAtom.setStereoGroupNumber(orValue);
                molAtom.setStereoGroupType(stereoGroupType);
            }
        }

        // Without sgroup records there is nothing to build or nest.
        if(sgroupInfoList.isEmpty()) {
            return;
        }

        //this varible is used to save parent sgroups
        List<Sgroup> allTruthSgroupList = new ArrayList<Sgroup>();
        for(SgroupInfo sgroupInfo : sgroupInfoList) {
            // Records that collected no atoms are dropped.
            if(sgroupInfo.getMolAtoms() == null || sgroupInfo.getMolAtoms().isEmpty()) {
                continue;
            }
            int sgroupType = sgroupInfo.getSgroupType();

            //for superatomSgroup core
            replaceSgroupMolAtom(sgroupInfo);

            // Link nodes become atom properties, not sgroups, so they never join
            // allTruthSgroupList.
            if(sgroupType == 1000) {//link node
                MolAtom molAtom = sgroupInfo.getMolAtoms().get(0);
                // The maximum comes from tag 55 or 244 via getReturnLabelFlag; without it the cast
                // value is null.
                molAtom.setMaxRepetitions((Integer)sgroupInfo.getPropertyFromCarrier("skc_sgroup_link_node_max_value_key"));
                molAtom.setLinkNodeDefaultOuters();
            }

            if(sgroupType == 0) {//superatom
                SuperatomSgroup superAtomSgroup = new SuperatomSgroup(cmol);
                allTruthSgroupList.add(superAtomSgroup);
                populateDataForSuperatomSgroup(cmol, superAtomSgroup, sgroupInfo);
                superAtomSgroup.setSubscript(sgroupInfo.getSuperAtomSgroupText());
                // The expanded flag is set true by tag 54 for type code 2 and cleared by tag 61.
                superAtomSgroup.setXState(SgroupUtil.getMrvExpandedState(sgroupInfo.isExpandedFlag()));
            }

            if(sgroupType == 2) {//SRU Multi-bridge
                RepeatingUnitSgroup sruSgroup = new RepeatingUnitSgroup(cmol, sgroupInfo.getSgroupConnectivity(), 2);
                allTruthSgroupList.add(sruSgroup);//used to creat relation
                sruSgroup.setSubscript(sgroupInfo.getSubscript());
                populateDataForSgroup(cmol, sruSgroup, sgroupInfo);
            }

            if(sgroupType == 3) {//Monomer
                Sgroup monSgroup = new Sgroup(cmol, 3);
                allTruthSgroupList.add(monSgroup);
                populateDataForSgroup(cmol, monSgroup, sgroupInfo);
            }

            if(sgroupType == 4) {//Mer
                Sgroup merSgroup = new Sgroup(cmol, 4);
                allTruthSgroupList.add(merSgroup);
                populateDataForSgroup(cmol, merSgroup, sgroupInfo);
            }

            if(sgroupType == 5) {//COP
                RepeatingUnitSgroup copSgroup = new RepeatingUnitSgroup(cmol, sgroupInfo.getSgroupConnectivity(), 5);
                allTruthSgroupList.add(copSgroup);
                populateDataForSgroup(cmol, copSgroup, sgroupInfo);
            }

            if(sgroupType == 6) {//cross-link
                RepeatingUnitSgroup croSgroup = new RepeatingUnitSgroup(cmol, sgroupInfo.getSgroupConnectivity(), 6);
                allTruthSgroupList.add(croSgroup);
                populateDataForSgroup(cmol, croSgroup, sgroupInfo);
            }

            if(sgroupType == 15) {//graft
                RepeatingUnitSgroup graSgroup = new RepeatingUnitSgroup(cmol, sgroupInfo.getSgroupConnectivity(), 15);
                allTruthSgroupList.add(graSgroup);
                populateDataForSgroup(cmol, graSgroup, sgroupInfo);
            }

            if(sgroupType == 7) {//MOD
                RepeatingUnitSgroup modSgroup = new RepeatingUnitSgroup(cmol, sgroupInfo.getSgroupConnectivity(), 7);
                allTruthSgroupList.add(modSgroup);
                populateDataForSgroup(cmol, modSgroup, sgroupInfo);
            }

            if(sgroupType == 13) {//component
                Sgroup comSgroup = new Sgroup(cmol, 13);
                allTruthSgroupList.add(comSgroup);
                comSgroup.setSubscript(sgroupInfo.getSubscript());
                populateDataForSgroup(cmol, comSgroup, sgroupInfo);
            }

            if(sgroupType == 8) {//mixture
                Sgroup mixSgroup = new Sgroup(cmol, 8);
                allTruthSgroupList.add(mixSgroup);
                populateDataForSgroup(cmol, mixSgroup, sgroupInfo);
            }

            if(sgroupType == 9) {//formulation
                Sgroup forSgroup = new Sgroup(cmol, 9);
                allTruthSgroupList.add(forSgroup);
                populateDataForSgroup(cmol, forSgroup, sgroupInfo);
            }

            if(sgroupType == 12) {//GEN
                Sgroup genSgroup = new Sgroup(cmol, 12);
                allTruthSgroupList.add(genSgroup);
                populateDataForSgroup(cmol, genSgroup, sgroupInfo);
            }

            if(sgroupType == 1) {// multiple
                Sgroup mulSgroup = new MultipleSgroup(cmol, true);
                allTruthSgroupList.add(mulSgroup);
                mulSgroup.setXState(Sgroup.XSTATE_XC);
                ((MultipleSgroup)mulSgroup).setMultiplier((Integer)sgroupInfo.getPropertyFromCarrier("multiple_group_multiplier"));
                populateDataForSgroup(cmol, mulSgroup, sgroupInfo);
            }

            if(sgroupType == 11) {//ANY
                RepeatingUnitSgroup anySgroup = new RepeatingUnitSgroup(cmol, sgroupInfo.getSgroupConnectivity(), 11);
                allTruthSgroupList.add(anySgroup);
                populateDataForSgroup(cmol, anySgroup, sgroupInfo);
            }

        }

        // List order matters: getNearParentSgroup settles sgroups with equal atom sets by their
        // position in this list.
        creatRelationOfSgroup(cmol, allTruthSgroupList);

    }

    /**
     * Redirects a one-atom record whose atom was a dropped abbreviation atom to the first atom of
     * that abbreviation's superatom record, as stored in molAtomMap by processSpecialSuperSgroup.
     * The list is changed in place and must be, since processSgroup reads it right after.
     */
    private void replaceSgroupMolAtom(SgroupInfo sgroupInfo) {
        List<MolAtom> maList = sgroupInfo.getMolAtoms();
        // Only a group of exactly one atom, and that atom a key of molAtomMap, is changed.
        if(maList != null && maList.size() == 1 && !molAtomMap.isEmpty()) {
            MolAtom newMolAtom = molAtomMap.get(maList.get(0));
            if(newMolAtom != null) {
                maList.set(0, newMolAtom);
            }
        }

    }

    /**
     * Gives each sgroup the smallest other sgroup whose atoms contain all of its own as parent;
     * with fewer than two sgroups there is nothing to nest.
     */
    private void creatRelationOfSgroup(Molecule cmol, List<Sgroup> allTruthSgroupList) {
        if(allTruthSgroupList == null || allTruthSgroupList.isEmpty() || allTruthSgroupList.size() <= 1) {
            return;
        }

        for(Sgroup baseSgroup : allTruthSgroupList) {
            Sgroup parentSgroup = getParentSgroup(allTruthSgroupList, baseSgroup);
            if(parentSgroup == null || parentSgroup == baseSgroup) {
                continue;
            }
            parentSgroup.addChildSgroup(baseSgroup);
        }

    }

    /**
     * Collects every other sgroup that contains all atoms of baseSgroup and picks the one with the
     * fewest atoms. The map is keyed by atom count, so of two candidates with the same count the
     * later one in the list wins. When the smallest candidate has exactly base's atom count the
     * sets are equal, and getNearParentSgroup decides instead.
     */
    private Sgroup getParentSgroup(List<Sgroup> allTruthSgroupList, Sgroup baseSgroup) {
        Sgroup resultParentSgroup = null;

        List<Sgroup> parentSgroups = new ArrayList<Sgroup>();
        for(Sgroup parentSgroup : allTruthSgroupList) {
            if(baseSgroup == parentSgroup) {
                continue;
            }

            if(isParentSgroup(baseSgroup, parentSgroup)) {
                parentSgroups.add(parentSgroup);
            }
        }

        if(!parentSgroups.isEmpty()) {
            int parentSgroupCount = parentSgroups.size();
            int[] atomCountArray = new int[parentSgroupCount];
            Map<Integer, Sgroup> map = new HashMap<Integer, Sgroup>();
            int i =0 ;
            Sgroup tempResultParentSgroup = null;
            for(Sgroup parentSgroup : parentSgroups) {
                atomCountArray[i] = parentSgroup.getAtomCount();
                map.put(parentSgroup.getAtomCount(), parentSgroup);
                i++;
            }

            Arrays.sort(atomCountArray);

            int minCount = atomCountArray[0];
            resultParentSgroup = map.get(minCount);

            // Equal atom sets would otherwise make two sgroups each other's parent; the
            // later-in-list rule settles it.
            if(minCount == baseSgroup.getAtomCount()) {
                resultParentSgroup = tempResultParentSgroup;
                if(resultParentSgroup == null) {
                    resultParentSgroup = getNearParentSgroup(baseSgroup, parentSgroups, allTruthSgroupList);
                }
            }
        }

        return resultParentSgroup;
    }

    /**
     * Returns the first candidate placed after baseSgroup in allTruthSgroupList, or null if none
     * is. Example: A and B with the same atoms at positions 0 and 1 give A the parent B, while B
     * finds no candidate after it and stays top-level, so no cycle forms.
     */
    private Sgroup getNearParentSgroup(Sgroup baseSgroup, List<Sgroup> parentSgroups, List<Sgroup> allTruthSgroupList) {
        Sgroup nearParentSgroup = null;
        int[] indexArray = new int[parentSgroups.size()];

        for(int i = 0; i < parentSgroups.size(); i++) {
            indexArray[i] = allTruthSgroupList.indexOf(parentSgroups.get(i));
        }

        Arrays.sort(indexArray);

        int baseIndex = allTruthSgroupList.indexOf(baseSgroup);
        for(int i : indexArray) {
            if(i > baseIndex) {
                nearParentSgroup = allTruthSgroupList.get(i);
                break;
            }
        }

       return nearParentSgroup;
    }

    /**
     * True when baseSgroup has at least one atom and every one of them is among parentSgroup's
     * atoms; an empty base never has a parent.
     */
    private boolean isParentSgroup(Sgroup baseSgroup, Sgroup parentSgroup) {
        boolean isContainFlag = false;

        MolAtom[] baseSgroupAtoms = baseSgroup.getAtomArray();
        List<MolAtom> parentSgroupAtoms = Arrays.asList(parentSgroup.getAtomArray());

        int containedCount = 0;
        if(baseSgroupAtoms != null && parentSgroupAtoms != null) {
            for(MolAtom atom : baseSgroupAtoms) {
                if(parentSgroupAtoms.contains(atom)) {
                    containedCount++;
                }
            }

            if(containedCount != 0 && containedCount == baseSgroupAtoms.length && baseSgroupAtoms.length <= parentSgroupAtoms.size()) {
                isContainFlag = true;
            }
        }

        return isContainFlag;
    }

    /**
     * Copies the subtype and brackets into the sgroup and attaches it to each of its atoms still
     * present in molAtoms; null atoms and dropped ones are skipped. For a MultipleSgroup each
     * attached atom is also marked as part of the repeating unit.
     */
    private void populateDataForSgroup(Molecule cmol, Sgroup newSgroup, SgroupInfo sgroupInfo) {
        newSgroup.setSubType(sgroupInfo.getSubType());

        List<MBracket> brackets = getSgroupMBrackestList(sgroupInfo);
        List<MolAtom> sgroupMolAtoms = sgroupInfo.getMolAtoms();

        for(MBracket mb : brackets) {
            newSgroup.addBracket(mb);
        }

        // An sgroup with brackets but no atoms is added to the molecule directly.
        if(brackets != null && !brackets.isEmpty() && sgroupMolAtoms.isEmpty()) {
            cmol.addSgroup(newSgroup, true);
        }

        for(MolAtom ma : sgroupMolAtoms) {
            if(ma == null || !molAtoms.contains(ma)) {
                continue;
            }

            cmol.setSgroupParent(ma, newSgroup, true);
            if (newSgroup instanceof MultipleSgroup) {
                ((MultipleSgroup) newSgroup).setRepeatingUnitAtom(ma, true);
            }
        }
    }

    /**
     * Gathers bracket settings from the record's carrier, using 0, 0 and null when tags 5, 247 or
     * 7 never set them, and builds brackets from the two point lists written by tag 242.
     */
    private List<MBracket> getSgroupMBrackestList(SgroupInfo sgroupInfo) {
        int bracketPenWith =0;
        Object penWidth = sgroupInfo.getPropertyFromCarrier("skc_sgroup_bracket_pen_width_key");
        if(penWidth != null) {
            bracketPenWith = (Integer)penWidth;
        }
        int bracketStyle =0;
        Object style = sgroupInfo.getPropertyFromCarrier("skc_sgroup_bracket_style_key");
        if(style != null) {
            bracketStyle = (Integer)style;
        }
        Color bracketColor = null;
        Object color = sgroupInfo.getPropertyFromCarrier("skc_sgroup_bracket_color_key");
        if(color != null) {
            bracketColor = (Color)color;
        }
        List<Coordinate> bracketList1 = (List<Coordinate>)sgroupInfo.getPropertyFromCarrier("skc_sgroup_bracket_point3d_list1_key");
        List<Coordinate> bracketList2 = (List<Coordinate>)sgroupInfo.getPropertyFromCarrier("skc_sgroup_bracket_point3d_list2_key");
        return getMrvBrackets(bracketList1, bracketList2, bracketPenWith, bracketStyle, bracketColor);
    }

    /**
     * Adds the superatom sgroup to the molecule and makes it parent of each of its atoms still in
     * molAtoms.
     */
    private void populateDataForSuperatomSgroup(Molecule cmol, Sgroup newSgroup, SgroupInfo sgroupInfo) {
        List<MolAtom> sgroupMolAtoms = sgroupInfo.getMolAtoms();
        for(MolAtom ma : sgroupMolAtoms) {
            if(ma == null || !molAtoms.contains(ma)) {
                continue;
            }

            cmol.addSgroup(newSgroup, false);
            cmol.setSgroupParent(ma, newSgroup, true);
        }

    }

    /**
     * Folds the two parse flags into parsePortal's result: -4 when f1 is set by a nested section
     * that returned -4, else -1 when f2 stopped the loop early, else 0.
     */
    private int getParserFlag(boolean f1, boolean f2) {
        int state = 0;
        if(f1) {
            state = -4;
        } else if(f2) {
            state = -1;
        }

        return state;
    }

    /**
     * Reads tags until the stream ends, a section end (tag 20) or a stop condition, sending each
     * tag to a handler group from dataSectionArray and propertiesArray: 0 to baseParse, 1 to
     * atoms, 2 to bonds, 3 to sgroup data, 4 aborts with -1. object is the container for this
     * level, the top Segment or the object that opened a nested section, and receives new atoms,
     * bonds and sgroup records. Returns -3 when the stream has already ended.
     */
    private int parsePortal(Object object) throws Exception {
        /*process sections*/
        boolean flag = true;
        int n1 = 0;
        int n2 = 0;
        boolean f1 = false;
        boolean f2 = false;

        if(!isParseFileEnd()) {
            while(!isParseFileEnd() && !f2){
                int position = parseTypeOfData();
                switch(position) {
                    // -2 ends this level at once with 0, skipping section-end processing; -1 asks
                    // for the next tag.
                    case -2:
                        return 0;
                    case -1:
                        continue;
                    // Skips data and tags until a 20 or the end; that 20 is consumed here, so the
                    // current section does not end on it.
                    case 122:
                        //skip until the child section mark
                        do{
                            skipSomeDataForParsing();
                            position = parseTypeOfData();
                        } while(!isParseFileEnd() && position != 20 && !f2);
                        f2 = false;
                        continue;
                    default:
                        break;
                }

                // The first tag at the top level must be 1; anything else stops the parse with -1
                // before any object is read.
                if(objectCount == 0 && flag){
                    flag = false;
                    if(position != 1) {
                        f2 = true;
                        return getParserFlag(f1, f2);
                    }

                }

                switch(position){
                    case 20:
                        // Section end: references are resolved and this level returns.
                        return createNewRelationForAtomAndBond(object, f1, f2);
                    case 258:
                        // The value read first gives the size of the array read next.
                        parseByteArrayData(parseSingleCharacterData());//specail data 0xff
                        continue;
                    case 259:
                        continue;
                    default:
                        break;
                }


                int pv;
                if(position < dataSectionLength && (pv = dataSectionArray[position]) >= 0) {
                    n2 = propertiesArray[pv + 2];
                } else {
                    if (!isParseFileEnd()) {
                        // The first 101 unknown tags at this level are skipped; the 102nd sets f2
                        // and ends the loop, because n1 is compared before it increments.
                        if(n1++ > 100) {
                            f2 = true;
                        } else {
                            skipSomeDataForParsing();
                            f2 = false;
                        }
                    }

                    continue;
                }

                if(n2 == 0) {
                    int x = baseParse(object, position);
                    switch(x) {
                        // -4 from a nested section is remembered and reported when this level
                        // ends; -1 ends this level at once.
                        case -4:
                            f1 = true;
                            break;
                        case -1:
                            return -1;
                    }
                } else if(n2 == 1) {
                    // Atom properties apply only when the current object is an atom; otherwise the
                    // tag's data is not read here.
                    if(currentObject instanceof MolAtom){
                        parseMolAtomPropertis(object, (MolAtom) currentObject, position);
                    }

                } else if(n2 == 2){
                    if(currentObject instanceof MolBondInfo) {
                        parseMolBondPropertis(object, (MolBondInfo)currentObject, position);
                    }

                } else if(n2 == 3) {
                    // A true result, from an attach entry holding -1, ends this level's loop.
                    f2 = f2 || parseMoleculeProperties(object, position);
                } else if(n2 == 4) {
                    return -1;
                }

            }
        } else {
            return -3;
        }

        return getParserFlag(f1, f2);
    }

    /**
     * Bond ends read by tag 39 are positions in the section's object list; this rewrites them as
     * indexes into molAtoms, so references 0 and 2 that name atoms stored at molAtoms 5 and 7
     * become 5 and 7. It must come before processCurrentSectionData, which reads molAtoms through
     * these numbers. A position beyond the object list throws, and an object missing from molAtoms
     * gives -1.
     */
    private int createNewRelationForAtomAndBond(Object object, boolean f1, boolean f2) {

        for(Object chemobject : currentObjectList) {
            if(chemobject instanceof MolBondInfo) {
                MolBondInfo molBondInfo = (MolBondInfo)chemobject;
                molBondInfo.setAtom1Number(molAtoms.indexOf(currentObjectList.get(molBondInfo.getAtom1Number())));
                molBondInfo.setAtom2Number(molAtoms.indexOf(currentObjectList.get(molBondInfo.getAtom2Number())));
            }
        }

        processCurrentSectionData(object);

        return getParserFlag(f1, f2);
    }

    /**
     * Handles tags for sgroup records and data sgroups: up to 164 here, higher ones in
     * getParseFlagOfSgroup. The result is true only when a tag 164 attach entry holds -1, which
     * stops the section loop. With no current object nothing is read and false is returned; tags
     * 51, 52, 54 and 164 expect the current object to be an SgroupInfo.
     */
    private boolean parseMoleculeProperties(Object object, int currentPropertyType) {
        SgroupInfo sgroupInfo = null;
        if(currentObject instanceof SgroupInfo) {
            sgroupInfo = (SgroupInfo)currentObject;
        }


        boolean resultFlag = false;

        if(currentObject == null) return resultFlag;

        if(currentPropertyType <= 164) {
            switch(currentPropertyType) {
                case 51:
                    return parseSgroupSpecialAtachInfo(sgroupInfo, resultFlag);
                case 52:
                    sgroupInfo.setSuperAtomSgroupText(parseStringData());
                    return resultFlag;
                case 53:
                case 56:
                case 57:
                case 58:
                case 60:
                    return resultFlag;
                case 54:
                    return parseSgroupTypeInfo(sgroupInfo, resultFlag);
                case 55:
                    return getReturnLabelFlag(resultFlag, object, currentPropertyType);
                case 59:
                    parseByteTypeData();
                    return resultFlag;
                case 61:
                    if(currentObject instanceof SgroupInfo) {
                        // Tag 61 only collapses records whose type string is set, which tag 54
                        // does for codes 1 and 2, so 54 must come first.
                        String sgroupType = sgroupInfo.getSgroupTypeStr();
                        if(sgroupType != null) {
                            sgroupInfo.setExpandedFlag(false);
                        }
                    }
                    return resultFlag;
                case 164:
                    return parseSgroupAtachInfo(sgroupInfo, resultFlag);
                default:
                    break;
            }
        } else {
            resultFlag = getParseFlagOfSgroup(object, currentPropertyType, sgroupInfo, resultFlag);
        }


        return resultFlag;
    }

    /**
     * Reads pairs of object-list references, bond first then atom; the count value is halved, so 4
     * gives two pairs and 5 also gives two. The bond and atom references are also kept apart on
     * the carrier for reprocessCurrentMapingData to resolve at section end.
     */
    private boolean parseSgroupSpecialAtachInfo(SgroupInfo sgroupInfo, boolean resultFlag) {
        int capacity =this.parseByteTypeData() / 2;//read 1 byte
        List<Integer> newPropertyValue = new ArrayList<Integer>(capacity);
        List<Integer> bondAttachList = new ArrayList<Integer>(capacity);
        List<Integer> atomAttachList = new ArrayList<Integer>(capacity);

        for(int i = 0; i < capacity; i++) {
            int v1 = parseSingleCharacterData();
            int v2 = parseSingleCharacterData();

            bondAttachList.add(v1);
            newPropertyValue.add(v1);
            atomAttachList.add(v2);
            newPropertyValue.add(v2);
        }

        objectManager.addKeyAndValue(currentObject, "skc_need_process_child", newPropertyValue);
        sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_bond_attach", bondAttachList);
        sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_atom_attach", atomAttachList);

        return resultFlag;
    }

    /**
     * Reads countValue attach entries, each a bond reference, an atom reference, two ignored
     * values and a flag. A flag of 1 keeps only the atom reference, as a child reference;
     * otherwise both references become child references and also go to the bond and atom attach
     * lists. Any atom reference of -1 makes the result true.
     */
    private boolean parseSgroupAtachInfo(SgroupInfo sgroupInfo, boolean resultFlag) {//read byte
        int countValue = this.parseByteTypeData();
        this.parseByteTypeData();

        List<Integer> childRef = new ArrayList<Integer>(countValue);
        List<Integer> attachBonds = new ArrayList<Integer>(countValue);
        List<Integer> attachAtoms = new ArrayList<Integer>(countValue);

        for(int x = 0; x < countValue; x++) {
            int v1 = parseSingleCharacterData();
            int v2 = parseSingleCharacterData();
            if(v2 == -1) {
                resultFlag = true;
            }

            this.parseByteTypeData();
            this.parseByteTypeData();

            int v4 = this.parseByteTypeData();
            if(v4 == 1) {
                childRef.add(v2);
            } else {
                attachBonds.add(v1);
                childRef.add(v1);

                attachAtoms.add(v2);
                childRef.add(v2);
            }
        }

        sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_atom_attach", attachAtoms);
        sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_bond_attach", attachBonds);
        objectManager.addKeyAndValue(currentObject, "skc_need_process_child", childRef);

        return resultFlag;
    }

    /**
     * Maps the stream's type code to the sgroup type number processSgroup switches on, adding
     * connectivity and subtype where needed: codes 6 to 9 all give type 5, with 7, 8 and 9 adding
     * the ALT, RAN and BLO subtypes, code 1 gives link node 1000 and code 2 superatom 0. Unknown
     * codes leave the record unchanged.
     */
    private boolean parseSgroupTypeInfo(SgroupInfo sgroupInfo, boolean resultFlag){
        int groupType = parseByteTypeData();
        switch(groupType) {
            case 1:
                sgroupInfo.setSgroupTypeStr("LINKNODE");
                sgroupInfo.setSgroupType(1000);
                return resultFlag;
            case 2:
                sgroupInfo.setSgroupTypeStr("SUP");
                sgroupInfo.setSgroupType(0);
                sgroupInfo.setExpandedFlag(true);
                return resultFlag;
            case 3:
                sgroupInfo.setSgroupConnectivity("ht");//head to tail
                sgroupInfo.setSgroupType(2);
                return resultFlag;
            case 4:
                sgroupInfo.setSgroupType(3);
                return resultFlag;
            case 5:
                sgroupInfo.setSgroupType(4);
                return resultFlag;
            case 6:
                sgroupInfo.setSgroupConnectivity("ht");//head to tail
                sgroupInfo.setSgroupType(5);
                return resultFlag;
            case 7:
                sgroupInfo.setSgroupConnectivity("ht");//head to tail
                sgroupInfo.setSgroupType(5);
                sgroupInfo.setSubType(SgroupUtil.getMrvSgroupSubType("ALT"));
                return resultFlag;
            case 8:
                sgroupInfo.setSgroupConnectivity("ht");//head to tail
                sgroupInfo.setSgroupType(5);
                sgroupInfo.setSubType(SgroupUtil.getMrvSgroupSubType("RAN"));
                return resultFlag;
            case 9:
                sgroupInfo.setSgroupConnectivity("ht");//head to tail
                sgroupInfo.setSgroupType(5);
                sgroupInfo.setSubType(SgroupUtil.getMrvSgroupSubType("BLO"));
                return resultFlag;
            case 10:
                sgroupInfo.setSgroupConnectivity("ht");//head to tail
                sgroupInfo.setSgroupType(6);
                return resultFlag;
            case 11:
                sgroupInfo.setSgroupConnectivity("ht");//head to tail
                sgroupInfo.setSgroupType(15);
                return resultFlag;
            case 12:
                sgroupInfo.setSgroupConnectivity("ht");//head to tail
                sgroupInfo.setSgroupType(7);
                return resultFlag;
            case 13:
                sgroupInfo.setSgroupType(13);
                return resultFlag;
            case 14:
                sgroupInfo.setSgroupType(8);
                return resultFlag;
            case 15:
                sgroupInfo.setSgroupType(9);
                return resultFlag;
            case 16:
                sgroupInfo.setSgroupType(1);
                sgroupInfo.setExpandedFlag(true);
                return resultFlag;
            case 17:
                sgroupInfo.setSgroupType(12);
                return resultFlag;
            case 18:
                sgroupInfo.setSgroupConnectivity("ht");//head to tail
                sgroupInfo.setSgroupType(11);
                return resultFlag;
            default:
                return resultFlag;
        }
    }

    /**
     * Handles sgroup tags above 164. Some only consume their data; the others store connectivity,
     * brackets, subscripts, attachment or basis-object references on the record or in
     * objectManager. The incoming flag is returned unchanged in every case.
     */
    private boolean getParseFlagOfSgroup(Object object, int currentPropertyType, SgroupInfo sgroupInfo, boolean resultFlag) {
        switch(currentPropertyType) {
            case 202:
                parseStringData();
                return resultFlag;
            case 226:
                parseSingleCharacterData();
                return resultFlag;
            case 227:
            case 228:
            case 229:
            case 230:
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 238:
            case 239:
            case 240:
            case 243:
                return resultFlag;
            // Connectivity codes 0, 1 and 2 map to ht, hh and eu; any other code leaves the
            // connectivity as it was.
            case 241: {
                switch(parseByteTypeData()) {
                    case 0:
                        sgroupInfo.setSgroupConnectivity("ht");
                        return resultFlag;
                    case 1:
                        sgroupInfo.setSgroupConnectivity("hh");
                        return resultFlag;
                    case 2:
                        sgroupInfo.setSgroupConnectivity("eu");
                        return resultFlag;
                }

                return resultFlag;
            }
            case 242: {
                int bracketCount = parseByteTypeData();
                List<Coordinate> bracketList1 = new ArrayList<Coordinate>();
                List<Coordinate> bracketList2 = new ArrayList<Coordinate>();
                // The first coordinate of each pair goes to list2 and the second to list1;
                // getMrvBrackets reads them in that arrangement, and both lists end up the same
                // length.
                for(int i = 0; i < bracketCount; i++) {
                    Coordinate newItem = parseCoordinateTypeData();
                    bracketList2.add(newItem);
                    Coordinate pointd2 = parseCoordinateTypeData();
                    bracketList1.add(pointd2);
                }

                sgroupInfo.addPropertyToCarrier("skc_sgroup_bracket_point3d_list1_key", bracketList1);
                sgroupInfo.addPropertyToCarrier("skc_sgroup_bracket_point3d_list2_key", bracketList2);
                return resultFlag;
            }
            case 244:
                return getReturnLabelFlag(resultFlag, object, currentPropertyType);
            case 245: {
                // 0 gives the subscript 'c', any other n gives 'c' followed by n, so 2 gives 'c2'.
                int compValue = parseSingleCharacterData();
                if(compValue == 0) {
                    sgroupInfo.setSubscript("c");
                } else {
                    sgroupInfo.setSubscript("c" + compValue);
                }

                return resultFlag;
            }
            case 246: {
                List<Integer> list = new ArrayList<Integer>();
                this.parseByteTypeData();//read 1 byte
                // Each of the four values is stored one lower, so 1 becomes 0.
                int cv1 = this.parseByteTypeData() - 1;
                int cv2 = this.parseByteTypeData() - 1;
                int cv3 = this.parseByteTypeData() - 1;
                int cv4 = this.parseByteTypeData() - 1;

                list.add(cv1);
                list.add(cv2);
                list.add(cv3);
                list.add(cv4);

                sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_corres_attach", list);
                return resultFlag;
            }
            case 247: {
                // A style of 0 is not stored, so the default of 0 in getSgroupMBrackestList
                // applies instead.
                int bracketStyle = parseByteTypeData();
                if(bracketStyle != 0) {
                    sgroupInfo.addPropertyToCarrier("skc_sgroup_bracket_style_key", bracketStyle);
                }

                return resultFlag;
            }
            case 248:
                sgroupInfo.setSubscript(parseStringData());
                return resultFlag;
            case 249:
                parseSingleCharacterData();
                return resultFlag;
            case 250:
                // Count held until tag 251 reads that many references; a 251 without it reads
                // nothing.
                objectManager.addKeyAndValue(currentObject, "skc_need_process_basis_objs_num", parseSingleCharacterData());//one byte
                return resultFlag;
            case 251: {
                Object tempObject = objectManager.getValueByKey(currentObject, "skc_need_process_basis_objs_num");
                int integerProperty = 0;
                if(tempObject != null) {
                    integerProperty = (Integer) tempObject;
                }
                if(integerProperty <= 0) {
                    return resultFlag;
                }
                List<Integer> basicObjectList = new ArrayList<Integer>(integerProperty);
                for(int j = 0; j < integerProperty; j++) {
                    basicObjectList.add(parseSingleCharacterData());//one byte
                }

                objectManager.addKeyAndValue(currentObject, "skc_need_process_basis_objs", basicObjectList);

                // The count is removed once used, so a second 251 reads nothing.
                objectManager.removeValueByOutsideKeyAndInsideKey(currentObject, "skc_need_process_basis_objs_num");
                return resultFlag;
            }
            case 252: {
                String fieldDescription = parseStringData();
                if(currentObject instanceof DataSgroup) {
                    ((DataSgroup) currentObject).setFieldName(fieldDescription);
                }

                return resultFlag;
            }
            case 253:
                this.parseByteTypeData();
                return resultFlag;
            case 254:
                this.parseStringData();
                return resultFlag;
            case 255:
                this.parseByteTypeData();
                return resultFlag;
            case 256:
                this.parseSingleCharacterData();
                return resultFlag;
            default:
                return resultFlag;
        }
    }

    /**
     * Reads a value, single character for 244 and byte type otherwise, and stores it on the last
     * sgroup record of the container Segment: maximum repetitions for a link node, multiplier for
     * a multiple group, nothing for other types. The container must hold at least one record, or
     * the last-element lookup throws.
     */
    private boolean getReturnLabelFlag(boolean flag, Object obj, int currentProvertyType) {
        int value = 0;
        if(currentProvertyType == 244) {
            value = parseSingleCharacterData();
        } else {
            value = parseByteTypeData();
        }

        if(obj instanceof Segment) {
            List<SgroupInfo> sgroupList = ((Segment)obj).getSgroupInfoList();
            if(sgroupList != null) {
                SgroupInfo sgroupInfo = sgroupList.get(sgroupList.size() - 1);
                if(sgroupInfo.getSgroupType() == 1000) {
                    sgroupInfo.addPropertyToCarrier("skc_sgroup_link_node_max_value_key", value);
                } else if(sgroupInfo.getSgroupType() == 1) {
                    sgroupInfo.addPropertyToCarrier("multiple_group_multiplier", value);
                }
            }
        }

        return flag;
    }

    /**
     * Puts the smaller x and y in the first corner and the larger in the second, using the saved
     * first corner so no value is lost: corners (5,1) and (2,4) become (2,1) and (5,4). Already
     * ordered corners are left alone.
     */
    private void fixCoord(Coordinate[] a) {
        if(a[0].getX() > a[1].getX() || a[0].getY() > a[1].getY()) {
            double x = a[0].getX();
            double y = a[0].getY();
            a[0].setX(Math.min(a[0].getX(), a[1].getX()));
            a[0].setY(Math.min(a[0].getY(), a[1].getY()));
            a[1].setX(Math.max(a[1].getX(), x));
            a[1].setY(Math.max(a[1].getY(), y));
        }
    }

    /**
     * Handles general tags: version, object-list creation, new objects, nested sections, pen and
     * fill settings, coordinates, text and R-group data. Returns 0 except for tag 19, whose nested
     * parse result passes up to parsePortal.
     */
    private int baseParse(Object object, int currentPropertyType) throws Exception {
        Integer success = 0;

        switch(currentPropertyType) {
            case 1:
                version = parseByteTypeData();//one byte
                return success;
            case 2:
                // The value read only sets the list's initial capacity; the list starts empty and
                // tag 3 appends to it.
                currentObjectList = new ArrayList<Object>(parseSingleCharacterData());
                return success;
            case 3:
                createNewObject(object, success);
                return success;
            case 5: {
                int penWidth = parseByteTypeData();
                if(currentObject instanceof SgroupInfo) {
                    ((SgroupInfo)currentObject).addPropertyToCarrier("skc_sgroup_bracket_pen_width_key", penWidth);
                } else if(currentObject instanceof MolBondInfo) {
                    // Pen width 7 leaves bond thickness as it was; any other width is scaled and
                    // rounded to three places, so 14 gives 0.128.
                    if(penWidth != 7) {
                        double thickness = MolBondInfo.round((double)penWidth * 0.009142857142857144D, 3);
                        ((MolBondInfo)currentObject).setThicknuess(thickness);
                    }
                } else if(isMPolyline(currentObjectType)){//mRectangle,mPolyline,mRoundedRectangle,mEllipse
                    // isMPolyline has just created the entry if it was missing, so this lookup is
                    // not null.
                    MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline)currentObject);
                    mPolylineInfo.setThickness(penWidth);
                }

                return success;
            }
            case 6:
                parseByteTypeData();
                return success;
            case 7: {
                Color color = parseBracketColor();
                if(currentObject instanceof SgroupInfo) {
                    ((SgroupInfo)currentObject).addPropertyToCarrier("skc_sgroup_bracket_color_key", color);
                } else if(currentObject instanceof Sgroup) {//sgroup
                    objectManager.addKeyAndValue(currentObject,"skc_sgroup_bracket_color_key",color);
                }
                return success;
            }
            case 8:
                return success;
            case 9:
                parseByteTypeData();
                return success;
            case 11:
                parseFontProperty();
                return success;
            case 12:
                parseSingleCharacterData();
                return success;
            case 13:
                switch(currentObjectType) {
                    case 17:
                    case 19:
                    case 20:
                        parseRectangleData();
                        // A type 19 object only marks the molecule as absolute stereo; its
                        // rectangle is read and dropped.
                        if(currentObjectType == 19) isAbsStereo = true;
                        return success;
                    case 21:
                        parseCoordinateTypeData();
                        parseCoordinateTypeData();
                        return success;
                    case 35: {
                        Coordinate p3d1 = parseCoordinateTypeData();
                        Coordinate p3d2 = parseCoordinateTypeData();
                        // The data sgroup is placed at the first corner's x and two thirds of the
                        // way from the first corner's y to the second's: y values 0 and 30 give
                        // 20.
                        DPoint3 dpoint3 = new Coordinate(p3d1.getX(), (p3d1.getY() + 2 * p3d2.getY()) / 3).getMrvDPoint3();
                        ((DataSgroup)currentObject).setAbsoluteXY(dpoint3);
                        return success;
                    }
                    default: {
                        if(currentObjectType == 14) {//reaction arrow
                            Coordinate newPropertyValue = parseCoordinateTypeData();
                            // Arrow ends go through getXOfMrv and getYOfMrv like every other drawn
                            // point.
                            DPoint3 p1 = new DPoint3(Coordinate.getXOfMrv(newPropertyValue.getX()),
                                    Coordinate.getYOfMrv(newPropertyValue.getY()), newPropertyValue.getZ());
                            Coordinate pointd2 = parseCoordinateTypeData();
                            DPoint3 p2 = new DPoint3(Coordinate.getXOfMrv(pointd2.getX()),
                                    Coordinate.getYOfMrv(pointd2.getY()), pointd2.getZ());
                            ((ReactionArrowInfo)currentObject).setReactionArrowStartPoint(p1);
                            ((ReactionArrowInfo)currentObject).setReactionArrowEndPoint(p2);
                            return success;
                        }

                        // Types 9, 2 and 6 skip this block and reach the shared rectangle, ellipse
                        // and text box code below it.
                        if(currentObjectType != 9 && currentObjectType != 2 && currentObjectType != 6) {
                            if(currentObjectType == 4) {//line
                                List<Object> generalMPolylines = null;
                                if(mPolylineMap.get(GENERALMPOLYLINE) == null) {
                                    generalMPolylines = new ArrayList<Object>();
                                    mPolylineMap.put(GENERALMPOLYLINE, generalMPolylines);
                                } else {
                                    generalMPolylines = mPolylineMap.get(GENERALMPOLYLINE);
                                }

                                Coordinate start = parseCoordinateTypeData();
                                Coordinate end = parseCoordinateTypeData();
                                MPoint mp1 = new MPoint(Coordinate.getXOfMrv(start.getX()), Coordinate.getYOfMrv(start.getY()), 0);
                                MPoint mp2 = new MPoint(Coordinate.getXOfMrv(end.getX()), Coordinate.getYOfMrv(end.getY()), 0);
                                ((MPolyline)currentObject).setPoints(new MPoint[] {mp1, mp2});
                                if(!generalMPolylines.contains((MPolyline)currentObject)) {
                                    generalMPolylines.add((MPolyline)currentObject);
                                }
                                return success;
                            }

                            // Other objects read a rectangle, or two plain coordinates for
                            // sgroups, bonds and atoms; only types 24 and 3 continue below.
                            if(currentObjectType != 24 && currentObjectType != 3) {
                                if(!(currentObject instanceof Sgroup) && !(currentObject instanceof MolBond)
                                        && !(currentObject instanceof MolAtom)) {
                                    parseRectangleData();
                                    return success;
                                }

                                parseCoordinateTypeData();
                                parseCoordinateTypeData();
                                return success;
                            }

                            Coordinate start = parseCoordinateTypeData();
                            Coordinate end = parseCoordinateTypeData();
                            Coordinate[] p3ds = new Coordinate[] {start, end};
                            Coordinate pl = new Coordinate(Coordinate.getXOfMrv(p3ds[0].getX()), Coordinate.getYOfMrv(p3ds[0].getY()));
                            Coordinate pr = new Coordinate(Coordinate.getXOfMrv(p3ds[1].getX()), Coordinate.getYOfMrv(p3ds[1].getY()));
                            // Rounded rectangle corners go around from the first converted point:
                            // (l.x,l.y), (r.x,l.y), (r.x,r.y), (l.x,r.y); type 24 only consumes
                            // its two points.
                            if(currentObjectType == 3) {//MRoundedRectangle
                                MRoundedRectangle mRoundedRectangle = (MRoundedRectangle)currentObject;
                                MPoint[] points = new MPoint[4];
                                points[0] = new MPoint(pl.getX(), pl.getY(), 0);
                                points[1] = new MPoint(pr.getX(), pl.getY(), 0);
                                points[2] = new MPoint(pr.getX(), pr.getY(), 0);
                                points[3] = new MPoint(pl.getX(), pr.getY(), 0);
                                mRoundedRectangle.setPoints(points);
                            }

                            return success;
                        }

                        //rectangle, ellipse and text box
                        Coordinate[] p3ds = new Coordinate[] {parseCoordinateTypeData(), parseCoordinateTypeData()};
                        // Normalized before conversion so the first corner holds the smaller x and
                        // y.
                        fixCoord(p3ds);
                        List<Object> generalMRectangles = null;
                        if(mPolylineMap.get(MRECTANGLE) == null) {
                            generalMRectangles = new ArrayList<Object>();
                            mPolylineMap.put(MRECTANGLE, generalMRectangles);
                        } else {
                            generalMRectangles = mPolylineMap.get(MRECTANGLE);
                        }

                        // Type 2 and 6 objects are handled as MRectangle and get the same four
                        // corners in the same order; type 9 is the text box.
                        if(currentObjectType != 9) {//MRectangle
                            MRectangle mRectangle = (MRectangle)currentObject;
                            Coordinate pl = new Coordinate(Coordinate.getXOfMrv(p3ds[0].getX()), Coordinate.getYOfMrv(p3ds[0].getY()));
                            Coordinate pr = new Coordinate(Coordinate.getXOfMrv(p3ds[1].getX()), Coordinate.getYOfMrv(p3ds[1].getY()));
                            MPoint[] points = new MPoint[4];
                            points[0] = new MPoint(pl.getX(), pl.getY(), 0);
                            points[1] = new MPoint(pr.getX(), pl.getY(),  0);
                            points[2] = new MPoint(pr.getX(), pr.getY(), 0);
                            points[3] = new MPoint(pl.getX(), pr.getY(), 0);
                            mRectangle.setPoints(points);
                            if(!generalMRectangles.contains((MRectangle)currentObject)) {
                                generalMRectangles.add((MRectangle)currentObject);
                            }
                        } else {//MTextBox
                            MTextBox mTextBox = (MTextBox)currentObject;
                            MPoint top = new MPoint(Coordinate.getXOfMrv(p3ds[0].getX()),Coordinate.getYOfMrv(p3ds[0].getY()));
                            MPoint bottom = new MPoint(Coordinate.getXOfMrv(p3ds[1].getX()),Coordinate.getYOfMrv(p3ds[1].getY()));
                            mTextBox.setCorners(top, bottom);
                            if(!generalMRectangles.contains((MTextBox)currentObject)) {
                                generalMRectangles.add((MTextBox)currentObject);
                            }
                        }

                        return success;
                    }
                }
            case 15: {
                List<Object> generalMPolylines = null;
                if(mPolylineMap.get(GENERALMPOLYLINE) == null) {
                    generalMPolylines = new ArrayList<Object>();
                    mPolylineMap.put(GENERALMPOLYLINE, generalMPolylines);
                } else {
                    generalMPolylines = mPolylineMap.get(GENERALMPOLYLINE);
                }

                //MRoundedRectangle
                Coordinate pointd = parseCoordinateTypeData();
                // An sgroup record (type 34) consumes the coordinate but ignores it.
                if(currentObjectType != 34) {
                    MRoundedRectangle mRoundedRectangle = (MRoundedRectangle)currentObject;
                    // A corner of (576, 288) gives arc width 2.0 and arc height 1.0.
                    mRoundedRectangle.setArcHeight(pointd.getY() / (double)ROUND_RECTANGLE_PROPORTION);
                    mRoundedRectangle.setArcWidth(pointd.getX() / (double)ROUND_RECTANGLE_PROPORTION);
                    if(!generalMPolylines.contains(mRoundedRectangle)) {
                        generalMPolylines.add(mRoundedRectangle);
                    }
                }


                return success;
            }
            case 17: {
                List<Object> generalMPolylines = null;
                if(mPolylineMap.get(GENERALMPOLYLINE) == null) {
                    generalMPolylines = new ArrayList<Object>();
                    mPolylineMap.put(GENERALMPOLYLINE, generalMPolylines);
                } else {
                    generalMPolylines = mPolylineMap.get(GENERALMPOLYLINE);
                }

                Coordinate[] c  = getGraphicsPoint3dsArray();
                // Only polygon types 5 and 8 keep the points; type 5 is closed by repeating the
                // first point, so three points become four.
                if(currentObjectType == 8 || currentObjectType == 5) {
                    List<MPoint> points = new ArrayList<MPoint>();
                    for(int i = 0; i < c.length; i++) {
                        points.add(new MPoint(Coordinate.getXOfMrv(c[i].getX()), Coordinate.getYOfMrv(c[i].getY())));
                    }

                    //join the start point and last point
                    if(currentObjectType == 5) {
                        points.add(new MPoint(Coordinate.getXOfMrv(c[0].getX()), Coordinate.getYOfMrv(c[0].getY())));
                    }

                    ((MPolyline)currentObject).setPoints(points.toArray(new MPoint[points.size()]));

                    if(!generalMPolylines.contains((MPolyline)currentObject)) {
                        generalMPolylines.add((MPolyline)currentObject);
                    }
                }


                return success;
            }
            case 19: {
                // Nested section: the current object becomes the container for everything inside,
                // and the object list and current object are restored afterwards so the outer
                // section carries on with its own references.
                Object currentTempObject = currentObject;
                List<Object> objectMapping = currentObjectList;

                objectCount++;
                Object swapObject = null;
                swapObject = currentObject;
                // The nested result replaces success, so -4 and -1 reach the caller.
                success = parsePortal(swapObject);
                objectCount--;
                currentObjectList = objectMapping;
                currentObject = currentTempObject;
                currentTempObject = null;
                return success;
            }
            case 21:
                processTextData();
                return success;
            case 48:
                this.parseSingleCharacterData();
                this.parseSingleCharacterData();
                return success;
            case 49:
                parseRgroup();
                return success;
            case 50:
                parseRgroupLogic();
                return success;
            case 56: {
                int arrowDirection = this.parseByteTypeData();
                // Direction goes to the arrow record for type 14, or to the MPolylineInfo of a
                // drawn shape; tag 57 routes the style the same way.
                if(this.currentObjectType == 14) {//reaction
                    ((ReactionArrowInfo)this.currentObject).setArrowDir(arrowDirection);
                } else if(isMPolyline(currentObjectType)){
                    MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline)currentObject);
                    mPolylineInfo.setArrowDir(arrowDirection);
                }

                return success;
            }
            case 57: {
                int arrowStyle = this.parseByteTypeData();
                if(this.currentObjectType == 14) {//reaction
                    ((ReactionArrowInfo)this.currentObject).setArrowStyle(arrowStyle);
                } else if(isMPolyline(currentObjectType)){
                    MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline)currentObject);
                    mPolylineInfo.setArrowStyle(arrowStyle);
                }

                return success;
            }
            case 64:
                parseCommentData(80);
                return success;
            case 65:
                parseCommentData(80);
                return success;
            case 88: {
                Color color3 = parseColorData();
                // The pen color goes to the first matching holder: sgroup bracket, atom (kept in
                // objectManager for setAtomFormat), bond record, drawn shape or text box.
                if(currentObject instanceof SgroupInfo) {
                    ((SgroupInfo)currentObject).addPropertyToCarrier("skc_sgroup_bracket_color_key", color3);
                } else if(currentObject instanceof MolAtom) {
                    objectManager.addKeyAndValue(currentObject, "atom_color", color3);
                } else if(currentObject instanceof MolBondInfo) {
                    ((MolBondInfo)currentObject).setColor(color3);
                } else if(isMPolyline(currentObjectType)){
                    MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline)currentObject);
                    mPolylineInfo.setPenColor(color3);
                } else if(currentObject instanceof MTextBox) {
                    ((MTextBox)currentObject).setColor(color3);
                }

                return success;
            }
            case 89: {
                Color color6 = parseColorData();
                if(isMPolyline(currentObjectType)){
                    MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline)currentObject);
                    mPolylineInfo.setFillColor(color6);
                } else if(currentObject instanceof MTextBox) {
                    ((MTextBox)currentObject).setBackground(color6);
                }

                return success;
            }
            case 97:
                parseByteTypeData();
                return success;
            case 205: {//arc
                List<Object> generalMPolylines = null;
                if(mPolylineMap.get(GENERALMPOLYLINE) == null) {
                    generalMPolylines = new ArrayList<Object>();
                    mPolylineMap.put(GENERALMPOLYLINE, generalMPolylines);
                } else {
                    generalMPolylines = mPolylineMap.get(GENERALMPOLYLINE);
                }

                // Four coordinates arrive in the order end, start, point on the arc, center. The
                // line keeps start and end; the arc angle is the sum, in degrees, of the angles
                // center.getArcOrCircleAngle gives from start and from end to the point on the
                // arc.
                Coordinate[] p3ds = new Coordinate[] {parseCoordinateTypeData(),
                        parseCoordinateTypeData(),
                        parseCoordinateTypeData(),
                        parseCoordinateTypeData()};

                Coordinate start = p3ds[1];
                Coordinate end = p3ds[0];
                Coordinate midPointOnArc = p3ds[2];
                Coordinate center = p3ds[3];

                MPoint mpPoint1 = new MPoint(Coordinate.getXOfMrv(start.getX()), Coordinate.getYOfMrv(start.getY()), 0);
                MPoint mpPoint2 = new MPoint(Coordinate.getXOfMrv(end.getX()), Coordinate.getYOfMrv(end.getY()), 0);
                double angle = Math.toDegrees(center.getArcOrCircleAngle(start, midPointOnArc)) + Math.toDegrees(center.getArcOrCircleAngle(end, midPointOnArc));
                MPolyline mPolyline = (MPolyline)currentObject;
                mPolyline.setPoints(new MPoint[] {mpPoint1, mpPoint2});

                //the sign of the arc angle depends on the arc orientation
                boolean symbol = false;
                // When the point on the arc is at or above the center in converted y, the angle is
                // positive if start lies left of end, negative if right, and for equal x positive
                // only when the arc point lies left of the center. Below the center the rule
                // flips, and equal x stays negative.
                if(Coordinate.getYOfMrv(midPointOnArc.getY()) - Coordinate.getYOfMrv(center.getY()) >= 0) {
                    if((Coordinate.getXOfMrv(start.getX())  - Coordinate.getXOfMrv(end.getX())) < 0) {
                        symbol = true;
                    } else if((Coordinate.getXOfMrv(start.getX())  - Coordinate.getXOfMrv(end.getX())) > 0) {
                        symbol = false;
                    } else if((Coordinate.getXOfMrv(midPointOnArc.getX()) - Coordinate.getXOfMrv(center.getX())) < 0) {
                        symbol = true;
                    } else {
                        symbol = false;
                    }

                } else {
                    if((Coordinate.getXOfMrv(start.getX())  - Coordinate.getXOfMrv(end.getX())) < 0) {
                        symbol = false;
                    } else if((Coordinate.getXOfMrv(start.getX())  - Coordinate.getXOfMrv(end.getX())) > 0) {
                        symbol = true;
                    }

                }

                if(symbol) {
                    mPolyline.setArcAngle(angle);
                } else {
                    mPolyline.setArcAngle(-angle);
                }


                if(!generalMPolylines.contains((MPolyline)currentObject)) {
                    generalMPolylines.add((MPolyline)currentObject);
                }

                return success;
            }
            case 220: {
                int arrowType = parseByteTypeData();
                // Only an arrow type of 1 is stored, and only for a shape that already has an
                // MPolylineInfo.
                if(currentObject instanceof MPolyline && mPolylineInfoMap.containsKey((MPolyline)currentObject)) {
                    MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline)currentObject);
                    if(arrowType == 1) {
                        mPolylineInfo.setArrowDir(arrowType);
                    }
                }
                return success;
            }
            case 229: {
                int arrowLength = parseSingleCharacterData();
                int arrowWidth = parseSingleCharacterData();
                if(isMPolyline(currentObjectType)){
                    MPolylineInfo mPolylineInfo = mPolylineInfoMap.get((MPolyline)currentObject);
                    // Both values are stored in tenths, so 25 gives 2.5.
                    mPolylineInfo.setArrowLength(arrowLength * 0.1);
                    mPolylineInfo.setArrowWidth(arrowWidth * 0.1);
                }

                parseByteTypeData();
                parseByteTypeData();
                return success;
            }
            case 230: {
                // Shaft space in tenths; any nonzero value makes processReactionLine choose arrow
                // type 2 for directions 1 and 2.
                double v = praseFloatTypeData() * 0.1D;
                parseByteTypeData();
                if(currentObject instanceof ReactionArrowInfo) {
                    ((ReactionArrowInfo) currentObject).setArrowShaftSpace(v);
                }
                return success;
            }
            case 231:
                parseByteTypeData();
                return success;
            case 243:
                parseByteTypeData();
                return success;
            default:
                return success;
        }
    }

    /**
     * Reads font name, size and style bits; they are stored only for atoms but always consumed. A
     * size of 0 or less becomes 120, which setAtomFormat turns into 12, and the two low style bits
     * give style 1 or 2, or 3 when both are set.
     */
    private void parseFontProperty() {
        String  str = parseStringData();
        int atomSize = parseSingleCharacterData();
        if(atomSize <= 0){
            atomSize = 120;
        }
        int value = parseByteTypeData();

        if(currentObject instanceof MolAtom) {
            objectManager.addKeyAndValue(currentObject, "atom_font", str);
            objectManager.addKeyAndValue(currentObject, "atom_size", atomSize);

            //bit 1: bold, bit 2: italic
            if(((value & 1) != 0) && ((value & 2) != 0)) {
                objectManager.addKeyAndValue(currentObject, "atom_style", 3);
                return;
            } else {
                if((value & 1) != 0) {
                    objectManager.addKeyAndValue(currentObject, "atom_style", 1);
                }

                if((value & 2) != 0) {
                    objectManager.addKeyAndValue(currentObject, "atom_style", 2);
                }
            }
        }
    }


    /**
     * Creates the object for the type just read, links it to the container and appends it to
     * currentObjectList, so every object, even a null one, takes the next position that later
     * references use. The container gets atoms, child segments and sgroup records; an R-group
     * definition takes the atoms and bond records of the container's child segments that exist at
     * that moment.
     */
    private int createNewObject(Object object, Integer retValue) {
        int value = parseByteTypeData();
        createObjectByType(value);

        if(currentObject != null) {

            if(currentObject instanceof MolAtom && object instanceof Segment) {//molecule level
                ((Segment)object).addMolAtom((MolAtom)currentObject);
            }

            if(currentObject instanceof Segment && object instanceof Segment) {//group level
                ((Segment)object).addChildSegment((Segment)currentObject);
            }

            if(currentObjectType == 17) {//r group description
                RgroupInfo rgroupInfo = (RgroupInfo)currentObject;
                List<Segment> segments = null;
                if(object instanceof Segment) {
                    segments = ((Segment)object).getChildren();
                }

                if(segments != null) {
                    for(Segment rgroupSegment : segments) {
                        if(rgroupSegment != null) {
                            for(MolAtom molAtom : rgroupSegment.getMolAtoms()) {
                                rgroupInfo.addMolAtom(molAtom);
                            }

                            for(MolBondInfo molBondInfo : rgroupSegment.getMolBondxes()) {
                                rgroupInfo.addMolBondx(molBondInfo);
                            }
                        }
                    }
                }

                rgroupxes.add(rgroupInfo);
            }

            if(currentObject instanceof SgroupInfo && object instanceof Segment) {//sgroup
                ((Segment)object).addSgroupInfo((SgroupInfo)currentObject);
            }

            // An sgroup record created inside an atom's nested section is linked to that atom, so
            // processSpecialSuperSgroup and reprocessMolAtomsOfSgroup can find it from the atom.
            if(currentObject instanceof SgroupInfo && object instanceof MolAtom && currentObjectType != 35) {
                objectManager.createRelationOfMolAtomAndSupSgroup((MolAtom)object, (SgroupInfo)currentObject);
            }
        }

        // Appended even when no object was created, which keeps later reference numbers aligned
        // with the list.
        currentObjectList.add(currentObject);
        return value;
    }

    /**
     * Resets the current object and type, then creates the object for the stream's type code and
     * registers it where later passes look: arrows, sgroup records and data sgroups in their
     * lists, text boxes with a fresh MTextBoxInfo. Types 12, 21, 32 and 33 keep type 0, type 25
     * becomes a type 8 polyline, type 19 creates nothing, and unknown codes leave both reset.
     */
    private void createObjectByType(int type) {
        currentObjectType = 0;
        currentObject = null;
        switch(type) {
            case 2:
                currentObjectType = 2;
                currentObject = new MRectangle();//MRectangle
                break;
            case 3:
                currentObjectType = 3;
                currentObject = new MRoundedRectangle();//mRoundedRectangle

                break;
            case 4:
                currentObjectType = 4;
                currentObject = new MPolyline();

                break;
            case 5:
                currentObjectType = 5;
                currentObject = new MPolyline();

                break;
            case 6:
                currentObjectType = 6;
                currentObject = new MEllipse();//mEllipse

                break;
            case 8:
                currentObjectType = 8;
                currentObject = new MPolyline();//mPolyline

                break;
            case 9://text
                currentObjectType = 9;
                currentObject = new MTextBox();//mTextBox
                mTextBoxInfoMap.put((MTextBox)currentObject, new MTextBoxInfo());
                break;
            case 12:
                currentObject = new Segment();//group
                break;
            case 14:
                currentObjectType = 14;
                currentObject = new ReactionArrowInfo();
                reactionArrowInfos.add((ReactionArrowInfo)currentObject);
                break;
            case 17:
                currentObjectType = 17;
                currentObject = new RgroupInfo();

                break;
            case 19:
                currentObjectType = 19;
                break;
            case 21:
                currentObject = new Sgroup(new Molecule(), 0);
                break;
            case 24:
                currentObjectType = 24;
                currentObject = new MPolyline();
                break;
            case 25:
                currentObjectType = 8;
                currentObject = new MPolyline();
                break;
            case 32:
                currentObject =  MolBondInfo.createMolBond();//molBond
                break;
            case 33:
                currentObject = new MolAtom(0.0D, 0.0D);//molatom
                break;
            case 34:
                currentObjectType = 34;
                currentObject = new SgroupInfo(new Molecule(), -9999);
                sgroupInfoList.add((SgroupInfo)currentObject);
                break;
            case 35:
                currentObjectType = 35;

                currentObject = new DataSgroup(new Molecule());
                ((DataSgroup)currentObject).setUnitDisplayed(true);
                dataSgroups.add((DataSgroup)currentObject);
                break;
            default:
                break;
        }
    }

    /**
     * Registers the atom in molAtoms and in the container Segment the first time any of its
     * properties is seen, then applies one property tag; several tags only consume their data.
     */
    private void parseMolAtomPropertis(Object object, MolAtom molAtom, int type)  {

        if(molAtom != null) {
            if(!molAtoms.contains(molAtom)) {
                molAtoms.add(molAtom);
            }

            if(object instanceof Segment && !((Segment)object).getMolAtoms().contains(molAtom)) {
                ((Segment)object).addMolAtom(molAtom);
            }
            switch(type) {
                case 22:
                    parseAtomCoordinate(molAtom);
                    return;
                case 23:
                    parseAtomType(molAtom);
                    return;
                case 24:
                    parseAtomList(molAtom);
                    return;
                case 25:
                    parseAtomAlias(molAtom);
                    return;
                case 26:
                    // Kept in a field, so tag 63 on this or a later atom uses it; tag 26 must
                    // precede 63.
                    molAtomNumber = parseSingleCharacterData();
                    return;
                case 27:
                    // Charge is stored offset by 16: 17 gives +1 and 15 gives -1.
                    molAtom.setCharge(parseByteTypeData() - 16);
                    return;
                case 28:
                    parseAtomRadical(molAtom);
                    return;
                case 29:
                    parseAtomMassno(molAtom);
                    return;
                case 30:
                    setValence(parseByteTypeData(), molAtom);
                    return;
                case 31:
                    parseAtomQProp(molAtom);
                    return;
                case 32:
                    parseAtomSubstitution(molAtom);
                    return;
                case 33:
                    return;
                case 34:
                    molAtom.setQProp("h", 0);
                    return;
                case 35:
                    molAtom.setQProp("u", 1);
                    return;
                case 36:
                    parseAtomValue(molAtom);
                    return;
                case 37:
                    prase16HData();
                    return;
                case 38:
                    parseByteTypeData();
                    return;
                case 53: {
                    int attach = parseByteTypeData();
                    // A marker alias that processMolecule turns into an attachment point and then
                    // clears.
                    molAtom.setAliasstr("RGROUPATTACH_" + attach);
                    return;
                }
                case 60:
                    parseAtomAbbrevAtach(molAtom);
                    return;
                case 62:
                    parseByteTypeData();
                    return;
                case 63:
                    if(molAtomNumber != 0) {
                        molAtom.setAtomMap(molAtomNumber);
                    }
                    return;
                case 66:
                    parseByteTypeData();
                    return;
                case 78:
                    praseFloatTypeData();
                    return;
                case 79:
                    return;
                case 80: {
                    int stereo = parseByteTypeData();
                    if(stereo != 0) {
                        molAtom.setReactionStereo(stereo);
                    }
                    return;
                }
                case 90:
                    parseSingleCharacterData();
                    return;
                case 91:
                    return;
                case 96: {
                    int mapNo = parseSingleCharacterData();
                    setAtomAtomMappingNumber(mapNo, molAtom);
                    return;
                }
                case 98:
                    parseByteTypeData();
                    return;
                case 208:
                    parseSingleCharacterData();
                    return;
                case 223:
                    for(int i = 0; i < 3; i++) {
                        praseFloatTypeData();
                    }
                    return;
                case 224:
                    parseSingleCharacterData();
                    return;
                case 225:
                    parseSingleCharacterData();
                    return;
                case 232:
                    parseAtomSymol(molAtom);
                    return;
                case 233:
                    parseByteTypeData();
                    return;
                case 235:
                    return;
                case 257:
                    parseByteTypeData();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Converts through Coordinate.getMrvDPoint3 and keeps only x and y.
     */
    private void parseAtomCoordinate(MolAtom molAtom) {
        Coordinate p3d = parseCoordinateData();
        DPoint3 dp3 = new Coordinate(p3d).getMrvDPoint3();
        molAtom.setXY(dp3.x, dp3.y);
    }

    /**
     * Stores object-list references to the bonds of an abbreviation atom;
     * reprocessCurrentMapingData later swaps them for bond records under the same key.
     */
    private void parseAtomAbbrevAtach(MolAtom molAtom) {
        int size = this.parseByteTypeData();//read  byte
        List<Integer> list = new ArrayList<Integer>(size);
        for(int i = 0; i < size; i++) {
            list.add(parseSingleCharacterData());
        }

        objectManager.addKeyAndValue(molAtom, "skc_need_process_atom_abbrev_attach", list);
    }

    private void parseAtomValue(MolAtom molAtom) {
        String str = parseStringData();
        if(str != null && str.length() > 0) {
            molAtom.setExtraLabel(str);
        }
    }

    /**
     * Codes 1, 2 and 3 give RAD2, RAD1 and RAD2_TRIPLET; any other value leaves the radical unset.
     */
    private void parseAtomRadical(MolAtom molAtom) {
        int radical = parseByteTypeData();
        if(radical != 0) {
            if (radical == 1) {
                molAtom.setRadical(MolAtom.RAD2);
            }

            if(radical == 2) {
                molAtom.setRadical(MolAtom.RAD1);
            }

            if(radical == 3) {
                molAtom.setRadical(MolAtom.RAD2_TRIPLET);
            }
        }
    }

    /**
     * Reads size element type numbers, turns each into a symbol and back into an atom type through
     * ChemUtil, and stores the resulting array as the atom's list.
     */
    private void parseAtomList(MolAtom molAtom) {
        int size = parseByteTypeData();
        ArrayList<String> list = new ArrayList<String>(10);
        for(int i = 0; i < size; i++) {
            int v = parseSingleCharacterData();
            list.add(ChemUtil.getAtomSymbolByType(v));
        }

        if(list != null) {
            int[] ai = new int[list.size()];
            int i = 0;
            for(String string : list) {
                ai[i++] = ChemUtil.getAtomTypeBySymbol(string);
            }

            molAtom.setList(ai);
        }
    }

    /**
     * A generic alias from beilsteinGenericsAtoms also makes the atom a pseudo atom; any other
     * alias only sets the alias.
     */
    private void parseAtomAlias(MolAtom molAtom) {
        String alias = parseStringData();
        molAtom.setAliasstr(alias);

        if(beilsteinGenericsAtoms.contains(alias)) {
            molAtom.setAtno(MolAtom.PSEUDO);
        }
    }

    /**
     * Checked in order: LP, star (kept also as alias), A, Q, a known symbol not in pseudoAtoms, a
     * pseudo symbol (kept also as alias), and last an unknown symbol becomes the alias unless the
     * atom is already LIST or NOTLIST. Tag 23 must come first for that last test to see the list
     * type.
     */
    private void parseAtomSymol(MolAtom molAtom) {
        String symbol = parseStringData();
        int atomNo = ChemUtil.getAtomTypeBySymbol(symbol);
        if(symbol.equals("LP")) {
            molAtom.setAtno(MolAtom.LP);
        } else if(symbol.equals("*")) {
            molAtom.setAtno(MolAtom.STAR);
            molAtom.setAliasstr(symbol);
        } else if(symbol.equals("A")) {
            molAtom.setAtno(MolAtom.ANY);
        } else if(symbol.equals("Q")) {
            molAtom.setAtno(MolAtom.HETERO);
        } else if(atomNo != -1 && !pseudoAtoms.contains(symbol)) {
            molAtom.setAtno(atomNo);
        } else if(pseudoAtoms.contains(symbol)) {
            molAtom.setAtno(MolAtom.PSEUDO);
            molAtom.setAliasstr(symbol);
        } else if(atomNo == -1 && molAtom.getAtno() != MolAtom.NOTLIST && molAtom.getAtno() != MolAtom.LIST) {
            molAtom.setAliasstr(symbol);
        }

    }

    /**
     * Stored value minus 3: 0 sets nothing, -1 (raw 2) gives s 0, and raw 5 gives s 2.
     */
    private void parseAtomSubstitution(MolAtom molAtom) {
        int sub = parseByteTypeData() - 3;
        if(sub != 0) {
            if(sub == -1) {
                sub = 0;
            }

            molAtom.setQProp("s", sub);
        }
    }

    /**
     * Stored value minus 3 as ring bond count: raw 3 sets nothing, raw 2 gives 0, raw 255 gives -4
     * and raw 5 gives 2.
     */
    private void parseAtomQProp(MolAtom molAtom) {
        int qProp = parseByteTypeData() - 3;
        if(qProp != 0) {
            if(qProp == -1) {
                molAtom.setQProp("rb", 0);
            } else if(qProp == 252) {
                molAtom.setQProp("rb", -4);
            } else {
                molAtom.setQProp("rb", qProp);
            }

        }
    }

    /**
     * Mass is stored relative to twice the atomic number, so the element must be set first. Raw 0
     * gives exactly twice atno, raw 19 sets nothing, and any other value adds raw minus 19: carbon
     * (6) with raw 20 gets 13.
     */
    private void parseAtomMassno(MolAtom molAtom) {
        int massno = parseByteTypeData();
        if(massno != 0) {
            massno -= 19;
        } else {
            massno = 200;
        }

        if(massno != 0) {
            if(massno == 200) {
                molAtom.setMassno(molAtom.getAtno() * 2);
            } else {
                molAtom.setMassno(massno + molAtom.getAtno() * 2);
            }
        }

    }

    /**
     * 272 is only recorded in objectManager, marking an abbreviation atom for
     * processSpecialSuperSgroup. 271 and 270 set NOTLIST and LIST. 275 makes an R-group atom and
     * reads a count followed by that many R-group numbers; with several, the last one read is
     * kept.
     */
    private void parseAtomType(MolAtom molAtom) {
        int v = this.parseSingleCharacterData();

        if(v == 272) {
            objectManager.addKeyAndValue(molAtom, "molatom_type_number_key", v);
        }

        if(v == 271) {
            molAtom.setAtno(MolAtom.NOTLIST);
        } else if (v == 270) {
            molAtom.setAtno(MolAtom.LIST);
        }

        if (v != 272) {
            if(v == 275) {
                molAtom.setAtno(MolAtom.RGROUP);
            }
        }

        if(v == 275) {//rgroup
            v = this.parseSingleCharacterData();
            StringBuilder builder = new StringBuilder();
            int i=0;
            while(i < v) {
                int j = this.parseSingleCharacterData();
                builder.append("R" + j);
                i++;

                molAtom.setAtno(MolAtom.RGROUP);
                molAtom.setRgroup(j);
            }
        }
    }

    /**
     * Registers the bond record in molBondxes and the container Segment on first sight, then
     * applies one bond tag.
     */
    private void parseMolBondPropertis(Object object, MolBondInfo molBondInfo, int parseNumber) throws Exception {
        if(!molBondxes.contains(molBondInfo)) {
            molBondxes.add(molBondInfo);
        }

        if(object instanceof Segment && !((Segment)object).getMolBondxes().contains(molBondInfo)) {
            ((Segment)object).addMolBondx(molBondInfo);
        }

        int resultNumber;
        switch(parseNumber) {
            case 39: {
                // Both are positions in currentObjectList; createNewRelationForAtomAndBond turns
                // them into molAtoms indexes at section end.
                resultNumber = parseSingleCharacterData();
                int num2 = parseSingleCharacterData();

                molBondInfo.setAtom1Number(resultNumber);
                molBondInfo.setAtom2Number(num2);
                return;
            }
            case 40://0x28
                resultNumber = parseByteTypeData();
                molBondInfo.setType(resultNumber);
                return;
            case 41:
                resultNumber = parseByteTypeData();
                molBondInfo.setStereoType(resultNumber);
                return;
            case 42:
                resultNumber = parseByteTypeData();
                return;
            case 43:
                resultNumber = parseByteTypeData();
                molBondInfo.setQtopo(resultNumber);
                return;
            case 44:
                resultNumber = parseByteTypeData();
                // A reacting-center value of 15 is stored as -1.
                molBondInfo.setRxnCenter(resultNumber == 15 ? -1 : resultNumber);
                return;
            case 45:
                molBondInfo.setStereoCare(true); //"stereo care" property
                return;
            case 46:
                parseByteTypeData();
                return;
            case 47:
                parseByteTypeData();
                return;
            case 81:
                ((MolBondInfo)currentObject).setBondCrossed(true);
                return;
            case 82:
                resultNumber = parseByteTypeData();
                molBondInfo.setStereoBoldBondFlag(true);
                return;
            case 206:
                parseSingleCharacterData();
                return;
            case 207:
                parseSingleCharacterData();
                return;
            default:
                return;
        }

    }

    //domain value as:  >=,<=, <>, <, >,like,between,contains
    private boolean isDataGroupString(String sText, DataSgroup sgroup) {
        // Two-character operators are tested before '>' and '<', so '>= 5' gives operator >= with
        // data 5 rather than > with '= 5'. The data is what follows the operator, trimmed; false
        // means no operator prefix matched and nothing was set.
        if(sText.startsWith(">=")) {
            sgroup.setQueryOp(">=");
            sgroup.setData(sText.substring(2).trim());
        } else if(sText.startsWith("<=")) {
            sgroup.setQueryOp("<=");
            sgroup.setData(sText.substring(2).trim());
        } else if(sText.startsWith("<>")) {
            sgroup.setQueryOp("<>");
            sgroup.setData(sText.substring(2).trim());
        } else if(sText.startsWith(">")) {
            sgroup.setQueryOp(">");
            sgroup.setData(sText.substring(1).trim());
        } else if(sText.startsWith("<")) {
            sgroup.setQueryOp("<");
            sgroup.setData(sText.substring(1).trim());
        } else if(sText.startsWith("contains")) {
            sgroup.setQueryOp("contains");
            sgroup.setData(sText.substring(8).trim());
        } else if (sText.startsWith("like")) {
            sgroup.setQueryOp("like");
            sgroup.setData(sText.substring(4).trim());
        } else if (sText.startsWith("between")) {
            sgroup.setQueryOp("between");
            sgroup.setData(sText.substring(7).trim());
        } else {
            return false;
        }

        return true;
    }

    /**
     * Reads one text block: header counts, a typeflag and alignment, then name, attributes and
     * scale for each font, then character and style pairs. A '+' alone becomes the box's text, a
     * data sgroup gets parsed data, and other text goes to the current MTextBox as rich text.
     */
    private void processTextData(){
        long blockStart = getParsePoint();
        int blockLength = parseSingleCharacterData();//length

        // A length of 0 or less reads nothing more and leaves the read position where it is.
        if(blockLength > 0) {
            parseSkip(12);

            int charCount = parseSingleCharacterData();
            parseSingleCharacterData();
            int fontCount = parseSingleCharacterData();
            parseSingleCharacterData();
            int typeFlag = parseLongTypeData();//typeflag
            int alignment = parseSingleCharacterData();//alignment

            String[] fontFaces = new String[fontCount];
            int[] fontAttributes = new int[fontCount];
            int[] fontScales = new int[fontCount];
            for (int i = 0; i < fontCount; i++) {
                byte[] buffer = parseByteArrayData(32);
                String strValue = "";
                if(buffer != null) {
                    strValue = new String(buffer);
                }
                // The fixed-size face name ends at its first NUL; with none the whole buffer is
                // kept.
                int nulIndex = strValue.indexOf("\0");
                fontFaces[i] = nulIndex >= 0 ? strValue.substring(0, nulIndex) : strValue;//fontface
                fontAttributes[i] = parseByteTypeData();//fontattribute
                fontScales[i] = parseSingleCharacterData();//fontscale
            }

            byte[] textBytes = new byte[charCount];
            char[] styleIndexes = new char[charCount];
            // Below version 3 the skip comes before the characters, from version 4 after them, and
            // version 3 has neither.
            if(version < 3) {
                parseSkip(14);
            }

            for (int i = 0; i < charCount; i++) {
                textBytes[i] = (byte) parseByteTypeData();
                styleIndexes[i] = (char) parseByteTypeData();
            }

            if(version >= 4) {
                parseSkip(14);
            }

            // Jumps to the block start plus its length plus 2, so anything inside the block that
            // was not read is passed over.
            setParsePoint((int) (blockStart + blockLength + 2));
            // Decoded with the platform default charset; braces are then escaped with a backslash.
            String text = new String(textBytes).trim();
            //process "{"and "}"
            text = text.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}");

            String plus = "+";
            if(plus.equals(text) && currentObject instanceof MTextBox) {//for reaction sign
                ((MTextBox)currentObject).setText(plus);
                return;
            }

            if(currentObject instanceof DataSgroup) {
                processDataSgroupText(text);
                return;
            }

            //deal with txt
            String rtfText = processTextContent(charCount, fontCount, fontFaces, fontAttributes, fontScales, textBytes, styleIndexes);
            //set text style
            populateMTextBoxData(rtfText);
            // Both alignment setters cast the current object to MTextBox, as does
            // populateMTextBoxData.
            populateTextHorizontalValue(alignment);//textbox of horizontal

            populateTextVerticalValue(alignment);//textbox of vertical value

            //the property of textbox "width"
            if(typeFlag == 8192) {
                if(currentObject instanceof  MTextBox) {
                    ((MTextBox)currentObject).setAutoSize(false); // means that is fixed, width must be set
                }
                return;
            }

            //textbox of grow_width
            if(currentObject instanceof  MTextBox) {
                ((MTextBox)currentObject).setAutoSize(true); // means that is free, width no need to be set
            }
        }

    }

    /**
     * Bits 0x70 of the alignment: 0x10, 0x20 and 0x40 give 0, 1 and 2, and any other combination
     * gives 0.
     */
    private void populateTextVerticalValue(int vertical) {
        //textbox of vertical value
        int verticalAlign = 0;
        switch(vertical & 0x70) {
            case 0x10:
                verticalAlign = 0;
                break;
            case 0x20:
                verticalAlign = 1;
                break;
            case 0x40:
                verticalAlign = 2;
                break;
        }

        ((MTextBox)currentObject).setVerticalAlignment(verticalAlign);

    }

    /**
     * Low four bits: 0x01, 0x02 and 0x04 give 0, 1 and 2, others 0; alignment 0x22 gives
     * horizontal 1 and vertical 1.
     */
    private void populateTextHorizontalValue(int horizontal) {
        int horizontalAlign = 0;
        switch(horizontal & 0xf) {
            case 0x01:
                horizontalAlign = 0;
                break;
            case 0x02:
                horizontalAlign = 1;
                break;
            case 0x04:
                horizontalAlign = 2;
                break;
        }

        ((MTextBox)currentObject).setHorizontalAlignment(horizontalAlign);


    }

    /**
     * Splits the rich text into runs with TextUtil and adds each to the current text box with
     * attributes from its MTextBoxInfo. While the box has no text document a run sets the text and
     * current attributes; once one exists, each later run is appended with its own attributes.
     */
    private void populateMTextBoxData(String txtValue) {
        TextUtil textUtil = new TextUtil();

        textUtil.parseTextContent(txtValue);

        for(TextBaseData textBaseData : textUtil.getTextBaseDataList()) {
            MTextBoxInfo mTextBoxInfo = mTextBoxInfoMap.get((MTextBox)currentObject);
            mTextBoxInfo.setStyleAndStateInfo(textBaseData.getTextStyleMark());

            MTextAttributes attributes = mTextBoxInfo.handleTextBox((MTextBox)currentObject);

            if(((MTextBox)currentObject).getTextDocument() == null) {
                ((MTextBox)currentObject).setCurrentTextAttributes(attributes);
                ((MTextBox)currentObject).setText(TextUtil.replaceSignWithSpecialCharacter(textBaseData.getTextContent()));
            } else {
                ((MTextBox)currentObject).getTextDocument().append(TextUtil.replaceSignWithSpecialCharacter(textBaseData.getTextContent()), attributes);
            }
        }
    }

    /**
     * Builds rich text from the raw characters: a font table whose charset is chosen from the face
     * name, a \plain group with font, size and flags whenever the style index changes, then the
     * escaped characters. It works from the raw bytes, not the brace-escaped string.
     */
    private String processTextContent(int charCount, int fontCount, String[] fontFaces, int[] fontAttributes, int[] fontScales, byte[] textBytes, char[] styleIndexes) {
        StringBuilder textBuffer = new StringBuilder();
        //rtf1 Start :
        textBuffer.append("{\\rtf1\\defformat\\pc \n");
        //rtf1 font index :
        textBuffer.append("{\\fonttbl \n");

        for(int k = 0; k < fontCount; k++) {
            textBuffer.append("   {\\f" + k);

            if(fontFaces[k].equals("Symbol")){
                textBuffer.append("\\fcharset2 ");
            } else if(fontFaces[k].contains("Greek")) {
                textBuffer.append("\\fcharset161 ");
            } else if(fontFaces[k].contains("CYR")) {
                textBuffer.append("\\fcharset204 ");
            } else {
                textBuffer.append("\\fcharset0 ");
            }

            textBuffer.append(fontFaces[k] + ";}\n");
        }


        textBuffer.append("}");

        int intValue1 = -1;
        int currentStyle = -1;
        for(int i = 0; i < charCount; ++i) {
            if(currentStyle != styleIndexes[i]) {
                // The low six bits of a style index pick the font; an index beyond the font table
                // gets only \plain.
                int fontIndex = styleIndexes[i] & 63;

                ((MTextBox) currentObject).setFontScale(10.0);
                textBuffer.append("\n\\plain \n");

                if(fontIndex < fontCount) {
                    // Size is the font scale divided by 5 with integer division, so 60 gives
                    // \fs12.
                    textBuffer.append("\\f" + (fontIndex) + "\\fs" + fontScales[fontIndex] / 5);
                    textBuffer.append((fontAttributes[fontIndex] & 1) != 0 ? "\\b " : "");
                    textBuffer.append((fontAttributes[fontIndex] & 2) != 0 ? "\\i " : "");
                    textBuffer.append((fontAttributes[fontIndex] & 8) != 0 ? "\\super " : "");
                    textBuffer.append((fontAttributes[fontIndex] & 16) != 0 ? "\\sub " : "");
                    textBuffer.append((fontAttributes[fontIndex] & 4) != 0 ? "\\ul " : "");
                    if((fontAttributes[fontIndex] & 32) != 0) {
                        if(intValue1 == -1) {
                            intValue1 = 1;
                        }
                    } else {
                        intValue1 = 0;
                    }

                    // A lone space ends the control word when the attributes are all zero.
                    textBuffer.append(fontAttributes[fontIndex] == 0 ? " " : "");
                }

                currentStyle = styleIndexes[i];
            }

            // Newline becomes \par, backslash and braces are escaped, bytes 0x80 and up become \'
            // plus hex (0xE9 gives \'e9), others are copied.
            if(textBytes[i] == 10) {
                textBuffer.append("\\par\n");
            } else if(textBytes[i] == 92 || textBytes[i] == 123 || textBytes[i] == 125) {
                textBuffer.append("\\" + (char)textBytes[i]);
            } else if((textBytes[i] & 0xff) >= 0x80) {
                textBuffer.append("\\'" + Integer.toHexString(textBytes[i] & 0xff));
            } else {
                textBuffer.append((char)textBytes[i]);
            }
        }

        textBuffer.append("\n}");

        return TextUtil.replaceSignWithSpecialCharacter(textBuffer.toString());
    }

    /**
     * Without an operator prefix, text of the form 'x = value' takes its one-character left part
     * as the tag and parses the right part again, so 'x = >= 5' gives tag x, operator >= and data
     * 5. A longer left part such as 'ab=3' sets nothing; text with no '=' or starting with '='
     * becomes the data whole.
     */
    private void processDataSgroupText(String textValue){
        DataSgroup sgroup = (DataSgroup)currentObject;
        textValue = textValue.trim();
        if(!isDataGroupString(textValue, sgroup)) {
            int equalsIndex = textValue.indexOf("=");
            if(equalsIndex > 0) {
                String tempStr = textValue.substring(0, equalsIndex).trim();
                if(tempStr.length() == 1) {
                    sgroup.setTag(tempStr.charAt(0));
                    textValue = textValue.substring(equalsIndex + 1).trim();
                    if(!isDataGroupString(textValue, sgroup)) {
                        sgroup.setData(textValue);
                    }
                }
            } else {
                sgroup.setData(textValue);
            }
        }

    }


    /**
     * Resolves the reference numbers stored during the section into objects of currentObjectList,
     * skipping any out of range: basis references add atoms to data sgroups, abbreviation attach
     * references become bond records, sgroup attach lists become atoms and bonds, and child
     * references add atoms or bonds to sgroup records. The abbreviation, atom and bond attach
     * lists are all resolved from the end, so they keep the same relative order that
     * processSpecialSuperSgroup pairs by index.
     */
    private void reprocessCurrentMapingData() {

        if(currentObjectList == null) {
            return;
        }

        for(int i = 0; i < currentObjectList.size(); i++) {//object
            Object tpObject = currentObjectList.get(i);
            if(tpObject == null) {
                continue;
            }

            Object object = objectManager.getValueByKey(tpObject, "skc_need_process_basis_objs");
            if(object != null) {
                List<Integer> dataSgroupMolAtoms = (List<Integer>)object;
                for(Integer integer : dataSgroupMolAtoms) {
                    int molAtomNum = integer;
                    if(molAtomNum < 0 || molAtomNum >= currentObjectList.size()) {
                        continue;
                    }
                    Object chemObject = currentObjectList.get(molAtomNum);

                    if(tpObject instanceof DataSgroup) {
                        DataSgroup dataSgroup = (DataSgroup)tpObject;
                        if(chemObject instanceof MolAtom) {
                            dataSgroup.add((MolAtom)chemObject);
                        }
                    }
                }
            }

            if(tpObject instanceof MolAtom) {
                List<Integer> tpAtomList = (List<Integer>)objectManager.getValueByKey(tpObject, "skc_need_process_atom_abbrev_attach");
                if(tpAtomList != null && !tpAtomList.isEmpty()) {
                    List<MolBondInfo> molBondxList = new ArrayList<MolBondInfo>();
                    for(int k = tpAtomList.size() - 1; k >= 0; k--) {
                        int vk = tpAtomList.get(k);
                        if(vk < 0 || vk >= currentObjectList.size()) {
                            continue;
                        }
                        Object bondObject = currentObjectList.get(vk);
                        if(bondObject instanceof MolBondInfo) {
                            molBondxList.add((MolBondInfo) bondObject);
                        }
                    }

                    // The integer list is replaced by the bond records under the same key.
                    objectManager.addKeyAndValue(tpObject, "skc_need_process_atom_abbrev_attach", molBondxList);
                }
            }

            //for sgroup
            if(tpObject instanceof SgroupInfo) {
                SgroupInfo sgroupInfo = (SgroupInfo)tpObject;
                List tpSgroupAtomAtachList = (List)sgroupInfo.getPropertyFromCarrier("skc_need_process_sgroup_atom_attach");
                if(tpSgroupAtomAtachList != null) {
                    List<MolAtom> molAtomList = new ArrayList<MolAtom>();
                    List<MolAtom> molAtomListTemp = new ArrayList<MolAtom>();

                    for(int m = tpSgroupAtomAtachList.size() - 1; m >= 0; m--) {
                        int vm = (Integer) tpSgroupAtomAtachList.get(m);
                        if(vm >= 0 && vm < currentObjectList.size()) {
                            Object tempObject = currentObjectList.get(vm);
                            if(tempObject instanceof MolAtom) {
                                MolAtom molAtom = (MolAtom)tempObject;
                                molAtomListTemp.add(molAtom);
                                molAtomList.add(molAtom);
                            }
                        }
                    }

                    // Only superatom records (type 0) take the attach atoms as members here.
                    if(sgroupInfo.getSgroupType() == 0){
                        sgroupInfo.addMolAtomsToSgroup(molAtomList);
                    }

                    sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_atom_attach", molAtomListTemp);
                }


                List tpSgroupBondAtachList = (List)sgroupInfo.getPropertyFromCarrier("skc_need_process_sgroup_bond_attach");
                List<MolBondInfo> molBondxList = null;
                if(tpSgroupBondAtachList != null) {
                    molBondxList = new ArrayList<MolBondInfo>();
                    for(int n = tpSgroupBondAtachList.size() - 1; n >= 0; n--) {
                        int vn = (Integer)tpSgroupBondAtachList.get(n);
                        if(vn >= 0 && vn < currentObjectList.size()) {
                            Object tempObject = currentObjectList.get(vn);
                            if(tempObject instanceof  MolBondInfo) {
                                MolBondInfo molBondInfo = (MolBondInfo) tempObject;
                                molBondxList.add(molBondInfo);
                                // Superatom records also take the attach bonds as their own bond
                                // records.
                                if(sgroupInfo.getSgroupType() == 0){//exist bonds for superatom sgroup
                                    sgroupInfo.addMolBondInfoToSgroupInfo(molBondInfo);
                                }
                            }
                        }
                    }

                    sgroupInfo.addPropertyToCarrier("skc_need_process_sgroup_bond_attach", molBondxList);
                }

            }

            List tpSpecialObjectList = (List)objectManager.getValueByKey(tpObject, "skc_need_process_child");
            if(tpSpecialObjectList != null) {
                for (int tps = 0; tps < tpSpecialObjectList.size(); tps++) {
                    int tpsValue = (Integer)tpSpecialObjectList.get(tps);
                    if (tpsValue < 0 || tpsValue >= currentObjectList.size()) {
                        continue;
                    }

                    Object parent = currentObjectList.get(tpsValue);

                    if(parent instanceof Segment){
                        if(tpObject instanceof SgroupInfo) {

                            SgroupInfo sgroupInfo = (SgroupInfo)tpObject;
                            Segment seg = (Segment)parent;
                            List<MolAtom> segmentAtomList = seg.getMolAtoms();
                            // A child segment gives its own atoms, or when it has none, the atoms
                            // of its sgroup records.
                            if(segmentAtomList != null && !segmentAtomList.isEmpty()) {
                                sgroupInfo.addMolAtomsToSgroup(segmentAtomList);
                            } else {
                                List<SgroupInfo> sgroupInfoList = seg.getSgroupInfoList();
                                if(sgroupInfoList != null) {
                                    for(SgroupInfo sgroup : sgroupInfoList) {
                                        sgroupInfo.addMolAtomsToSgroup(sgroup.getMolAtoms());
                                    }
                                }
                            }

                        }
                    } else if(parent instanceof MolBond) {
                        if(tpObject instanceof SgroupInfo) {
                            SgroupInfo sgInfo = (SgroupInfo)tpObject;
                            sgInfo.addMolBondInfoToSgroupInfo((MolBondInfo)parent);
                        }
                    } else if(parent instanceof MolAtom) {//for attach point of sgroup
                        if(tpObject instanceof SgroupInfo) {
                            addMolAtomToSgroupInfo((SgroupInfo)tpObject, (MolAtom)parent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records of type 10 take no attach atoms from child references.
     */
    private void addMolAtomToSgroupInfo(SgroupInfo sgroupInfo, MolAtom molAtom) {
        int type = sgroupInfo.getSgroupType();
        if(type != 10) {
            sgroupInfo.addMolAtomToSgroup(molAtom);
        }
    }

    /**
     * True when the segment has no sgroup records of its own while the global list holds a
     * superatom; every record read so far is then collected again.
     */
    private boolean isNeedFinalCollection(List<SgroupInfo> segmentSgroups) {
        boolean f1 = false;
        boolean f2 = false;

        if(segmentSgroups == null || segmentSgroups.isEmpty()) {
            f1 = true;
        }

        if(sgroupInfoList == null || sgroupInfoList.isEmpty()) {
            return false;
        }

        for(SgroupInfo sgroup :  sgroupInfoList) {
            if(sgroup.getSgroupType() == 0) {
                f2 = true;
                break;
            }
        }

        return f1 && f2;
    }

    /**
     * Grows each sgroup record's atom set from its seed atoms: superatoms flood through the
     * section's bonds, the other listed types through all bonds up to their own listed bonds. In
     * an atom's nested section only the superatom record linked to that atom is processed.
     */
    private void reprocessMolAtomsOfSgroup(Object object) {
        Segment segment = null;
        if(object instanceof Segment) {
            segment = (Segment) object;
            List<SgroupInfo> sgroups = segment.getSgroupInfoList();

            if(isNeedFinalCollection(sgroups)) {
                sgroups = sgroupInfoList;
            }

            if(sgroups == null || sgroups.isEmpty()) return;

            for(SgroupInfo sgroupInfo : sgroups) {
                int type = sgroupInfo.getSgroupType();
                switch(type) {
                    case 0://superatom
                        collectAllMolAtomsOfSupSgroup(sgroupInfo);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        collectAllMolAtomsOfSgroup(sgroupInfo);
                        break;
                    default:
                        break;
                }
            }
        } else if(object instanceof MolAtom) {//for superatom sgroup
            SgroupInfo superSgroup = objectManager.getSupSgroupByMolAtom((MolAtom)object);
            if(superSgroup != null)
                collectAllMolAtomsOfSupSgroup(superSgroup);
        }


    }

    /**
     * For each member atom, walks to neighbours over bonds of this section whose ends are both
     * section atoms, never crossing bonds already listed on the record. The loop reads the list
     * size on every pass, so atoms added by the walk are visited too.
     */
    private void collectAllMolAtomsOfSupSgroup(SgroupInfo sgroupInfo) {
        List<MolAtom> molAtomList = sgroupInfo.getMolAtoms();
        if(molAtomList == null || molAtomList.isEmpty()) {
            return;
        }

        for(int i = 0; i < molAtomList.size(); i++) {
            MolAtom ma = molAtomList.get(i);
            if(ma == null) {
                continue;
            }

            List<MolBondInfo> bonds = getSupSgroupMolBondInfoesByMolAtom(ma, sgroupInfo);
            if(bonds != null) {
                for(int j = 0; j < bonds.size(); j++) {
                    MolBondInfo mb = bonds.get(j);
                    if(sgroupInfo.getMolBondInfoes().contains(mb)) {
                        continue;
                    }

                    MolAtom a1 = molAtoms.get(mb.getAtom1Number());
                    MolAtom a2 = molAtoms.get(mb.getAtom2Number());

                    if(a1 == ma) {
                        findMolAtomsOfSupSgroup(a2, sgroupInfo);
                    } else {
                        findMolAtomsOfSupSgroup(a1, sgroupInfo);
                    }
                }
            }
        }
    }

    /**
     * Scans the whole current object list on every call to find section bonds that touch molAtom
     * and have both ends among the section's atoms.
     */
    private List<MolBondInfo> getSupSgroupMolBondInfoesByMolAtom(MolAtom molAtom, SgroupInfo sgroupInfo) {
        List<MolBondInfo> bonds = new ArrayList<MolBondInfo>();
        List<MolBondInfo> molMondInfoList = new ArrayList<MolBondInfo>();
        List<MolAtom> molAtomList = new ArrayList<MolAtom>();

        for(Object object : currentObjectList) {
            if(object instanceof MolBondInfo) {
                molMondInfoList.add(((MolBondInfo)object));
            } else if(object instanceof MolAtom) {
                molAtomList.add((MolAtom)object);
            }
        }

        for(MolBondInfo molBondInfo : molMondInfoList) {
            if(isSupSgroupMolBond(molAtomList, molAtom, molBondInfo)) {
                bonds.add(molBondInfo);
            }
        }

        return bonds;
    }

    /**
     * Bond ends are read from molAtoms, so they must already be remapped; a nulled slot makes the
     * test false.
     */
    private boolean isSupSgroupMolBond(List<MolAtom> molAtomsOfSupSgroup, MolAtom molAtom, MolBondInfo molBondInfo) {
        boolean flag =  false;

        MolAtom ma1 = molAtoms.get(molBondInfo.getAtom1Number());
        MolAtom ma2 = molAtoms.get(molBondInfo.getAtom2Number());

        if(ma1 != null && ma2!= null
            && molAtomsOfSupSgroup.contains(ma1)&& molAtomsOfSupSgroup.contains(ma2)//molbond of sgroup
            && (ma1 == molAtom  || ma2  == molAtom)) {
            return true;
        }

        return flag;
    }

    /**
     * Depth-first walk; an atom already in the record stops it, which also ends cycles.
     */
    private void findMolAtomsOfSupSgroup(MolAtom currentAtom, SgroupInfo sgroupInfo) {
        if(sgroupInfo.getMolAtoms().contains(currentAtom)) {
            return;
        }

        sgroupInfo.addMolAtomToSgroup(currentAtom);//push into sgroup
        List<MolBondInfo> bonds = getSupSgroupMolBondInfoesByMolAtom(currentAtom, sgroupInfo);
        if(bonds == null || bonds.isEmpty()) {
            return;
        }

        for(int i = 0; i < bonds.size(); i++) {
            MolBondInfo mb = bonds.get(i);
            if(sgroupInfo.getMolBondInfoes().contains(mb)) {
                continue;
            }

            MolAtom a1 = molAtoms.get(mb.getAtom1Number());
            MolAtom a2 = molAtoms.get(mb.getAtom2Number());

            if(a1 == currentAtom) {
                findMolAtomsOfSupSgroup(a2, sgroupInfo);
            } else {
                findMolAtomsOfSupSgroup(a1, sgroupInfo);
            }
        }

    }

    /**
     * Floods out from each member atom over all bond records, treating the record's own bonds as
     * already crossed so the walk stops at them; working on a copy leaves the record's list
     * unchanged. Example: chain A-B-C-D with member B and listed bonds A-B and C-D yields B and C.
     */
    private void collectAllMolAtomsOfSgroup(SgroupInfo sgroupInfo) {

        List<MolAtom> allSgroupAtomsList = new ArrayList<MolAtom>();
        List<MolBondInfo> crossBondList = sgroupInfo.getMolBondInfoes();
        if(crossBondList == null) {
            return;
        }

        List<MolBondInfo> mbList = new ArrayList<MolBondInfo>();

        for(int i = 0; i < crossBondList.size(); i++) {
            mbList.add(crossBondList.get(i));
        }

        List<MolAtom> molAtoms = sgroupInfo.getMolAtoms();
        for(MolAtom molAtom : molAtoms) {
            findAllMolAtomsOfSgroupInfo(mbList, allSgroupAtomsList, molAtom);
        }

        if(!allSgroupAtomsList.isEmpty()) {
            sgroupInfo.addMolAtomsToSgroup(allSgroupAtomsList);
        }

    }

    /**
     * Adds baseMolAtom, then follows every unvisited bond to its other end; crossBondList doubles
     * as the set of visited bonds.
     */
    private void findAllMolAtomsOfSgroupInfo(List<MolBondInfo> crossBondList, List<MolAtom> allSgroupAtomsList, MolAtom baseMolAtom) {
        if(!allSgroupAtomsList.contains(baseMolAtom)) {
            allSgroupAtomsList.add(baseMolAtom);
        }

        List<MolBondInfo> molBonds = getMolBondInfoListByMolAtom(baseMolAtom);
        for(int i = 0; i < molBonds.size(); i++) {
            MolBondInfo mb = molBonds.get(i);
            if(mb == null || crossBondList.contains(mb)) {
                continue;
            }

            crossBondList.add(mb);
            MolAtom anotherAtom = getOtherMolAtom(mb, baseMolAtom);

            if(!allSgroupAtomsList.contains(anotherAtom)) {
                allSgroupAtomsList.add(anotherAtom);
                findAllMolAtomsOfSgroupInfo(crossBondList, allSgroupAtomsList, anotherAtom);
            }
        }
    }

    /**
     * Compares molAtoms indexes, so the bond's numbers must already be molAtoms indexes.
     */
    private MolAtom getOtherMolAtom(MolBondInfo mb, MolAtom currentMolAtom) {
        int maIndex = molAtoms.indexOf(currentMolAtom);
        int mbIndex1 = mb.getAtom1Number();
        int mbIndex2 = mb.getAtom2Number();
        if(mbIndex1 == maIndex) {
            return molAtoms.get(mbIndex2);
        }

        return molAtoms.get(mbIndex1);
    }

    /**
     * An atom missing from molAtoms has no bonds.
     */
    private List<MolBondInfo> getMolBondInfoListByMolAtom(MolAtom molAtom) {
        List<MolBondInfo> molBondInfoList = new ArrayList<MolBondInfo>();

        int maIndex = molAtoms.indexOf(molAtom);
        if(maIndex == -1) {
            return molBondInfoList;
        }

        for(int i = 0; i < molBondxes.size(); i++) {
            MolBondInfo mb = molBondxes.get(i);
            if(mb.getAtom1Number() == maIndex || mb.getAtom2Number() == maIndex) {
                molBondInfoList.add(mb);
            }
        }

        return molBondInfoList;
    }

    /**
     * Order matters: references must be objects before sgroup atoms are collected, and collection
     * must finish before abbreviations are folded.
     */
    private void processCurrentSectionData(Object object) {
        reprocessCurrentMapingData();
        reprocessMolAtomsOfSgroup(object);
        processSpecialSuperSgroup(object);

    }

    //superatom sgroup
    private void processSpecialSuperSgroup(Object object) {
        // For each section atom marked 272 with a linked superatom record, folds the abbreviation
        // into its expanded atoms. With no outer bonds the atom is mapped to the record's first
        // atom and nulled. Otherwise, for each attach point j, outer bond j is re-pointed from the
        // abbreviation atom to core atom j and replaces inner bond j in the record, and the inner
        // bond and its far atom are dropped: outer X–S with inner C–P becomes X–C, and P goes.
        // Slots are nulled, never removed, so bond indexes stay valid.
        if(object instanceof Segment) {
            Segment segment = (Segment)object;
            List<MolAtom> molAtomsList = segment.getMolAtoms();

            for(int i = molAtomsList.size() - 1; i >= 0; i--) {
                MolAtom specialAtom = molAtomsList.get(i);
                if(isSuperatomSgroupNeedToProcess(specialAtom)) {
                    SgroupInfo ssg = objectManager.getSupSgroupByMolAtom(specialAtom);
                    if(ssg == null) {
                        continue;
                    }

                    List<MolBondInfo> abbrevAttachBondList = (List<MolBondInfo>)objectManager.getValueByKey(specialAtom, "skc_need_process_atom_abbrev_attach");
                    if(abbrevAttachBondList == null || abbrevAttachBondList.isEmpty()) {
                        molAtomMap.put(specialAtom, ssg.getMolAtoms().get(0));
                        molAtoms.set(molAtoms.indexOf(specialAtom), null);
                    } else {
                        List<MolBondInfo> sgroupMolBondxes = ssg.getMolBondInfoes();
                        List<MolBondInfo> sgroupBondAttachList = (List<MolBondInfo>)ssg.getPropertyFromCarrier("skc_need_process_sgroup_bond_attach");
                        List<MolAtom> sgroupAtomAtachList = (List<MolAtom>)ssg.getPropertyFromCarrier("skc_need_process_sgroup_atom_attach");
                        List<MolAtom> sgroupMolAtoms = ssg.getMolAtoms();

                        // The three lists are read with the same index j; a missing outer or inner
                        // bond skips that attach point.
                        for(int j = sgroupAtomAtachList.size() - 1; j >= 0; j--) {
                            MolAtom coreAtom = sgroupAtomAtachList.get(j);
                            MolBondInfo tempCoreBond =  sgroupBondAttachList.get(j);
                            MolBondInfo coreBond = j < abbrevAttachBondList.size() ? abbrevAttachBondList.get(j) : null;
                            if(coreBond == null || tempCoreBond == null) {
                                continue;
                            }

                            int indexOfSpecialAtom = molAtoms.indexOf(specialAtom);
                            int indexOfCoreAtom = molAtoms.indexOf(coreAtom);

                            int bi1 = coreBond.getAtom1Number();
                            int bi2 = coreBond.getAtom2Number();

                            if(bi1 == indexOfSpecialAtom) {
                                coreBond.setAtom1Number(indexOfCoreAtom);
                            } else if(bi2 == indexOfSpecialAtom) {
                                coreBond.setAtom2Number(indexOfCoreAtom);
                            }

                            int bondxIndexValue = sgroupMolBondxes.indexOf(tempCoreBond);

                            //replace abbreviation_core_bond
                            if(bondxIndexValue != -1) {
                                sgroupMolBondxes.set(bondxIndexValue, coreBond);
                            }

                            //replace abbreviation_core_atom
                            int oi = sgroupMolAtoms.indexOf(specialAtom);
                            if(oi != -1) {
                                sgroupMolAtoms.set(oi, coreAtom);
                            }

                            MolAtom tempMolAtom = null;
                            int estIndex1 = tempCoreBond.getAtom1Number();
                            int estIndex2 = tempCoreBond.getAtom2Number();
                            // The far end is the inner bond's end that is not the core atom; if
                            // neither or both ends are the core atom nothing is dropped.
                            if(estIndex1 != indexOfCoreAtom && estIndex2 == indexOfCoreAtom) {
                                tempMolAtom = molAtoms.get(estIndex1);
                            }
                            if (estIndex1 == indexOfCoreAtom && estIndex2 != indexOfCoreAtom) {
                                tempMolAtom = molAtoms.get(estIndex2);
                            }

                            if(tempMolAtom != null) {
                                molAtoms.set(molAtoms.indexOf(tempMolAtom), null);
                            }

                            if(sgroupMolAtoms.indexOf(specialAtom) != -1) {
                                sgroupMolAtoms.set(sgroupMolAtoms.indexOf(specialAtom), coreAtom);
                            }
                            sgroupMolAtoms.remove(tempMolAtom);
                            molBondxes.remove(tempCoreBond);
                        }

                        molAtoms.set(molAtoms.indexOf(specialAtom), null);
                    }
                }
            }
        }
    }

    /**
     * True only for atoms whose type tag was 272.
     */
    private boolean isSuperatomSgroupNeedToProcess(MolAtom molAtom) {
        boolean flag = false;
        Object object = objectManager.getValueByKey(molAtom, "molatom_type_number_key");
        if(object != null) {
            int typeNumber = (Integer)object;
            if(typeNumber == 272) {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Consumes the id for every object but stores it only on an R-group definition.
     */
    protected final void parseRgroup() {
        int propertyVal = this.parseByteTypeData();

        if(currentObjectType == 17) {//rgroup
            ((RgroupInfo)currentObject).setRgroupId(propertyVal);
        }

    }

    /**
     * Each entry holds an R-group number, an occurrence range, a rest-H value and an if-then
     * number. Once definitions exist an entry updates the one with the same id and is dropped when
     * none matches; before any exist it is kept in orderRgroupInfoList for processRlogic to pair
     * by position.
     */
    private void parseRgroupLogic(){
        int num = this.parseByteTypeData();

        for(int i = 0; i < num; i++) {
            int rgroupNumber = parseByteTypeData();
            String occurence = this.parseStringData();
            int restH = this.parseByteTypeData();
            int ifThenRgroupNumber = this.parseByteTypeData();

            String thenRstr = String.valueOf(ifThenRgroupNumber);
            String restHstr = String.valueOf(restH);
            String range = occurence;

            if(!rgroupxes.isEmpty()) {
                for(RgroupInfo rgroupInfo : rgroupxes) {
                    if(rgroupNumber == rgroupInfo.getRgroupId()) {
                        rgroupInfo.setThenRstr(thenRstr);
                        rgroupInfo.setRestHstr(restHstr);
                        rgroupInfo.setRange(range);
                        break;
                    }
                }
            } else {
                RgroupInfo rgroupInfo = new RgroupInfo();
                rgroupInfo.setRgroupId(rgroupNumber);
                rgroupInfo.setThenRstr(thenRstr);
                rgroupInfo.setRestHstr(restHstr);
                rgroupInfo.setRange(range);

                orderRgroupInfoList.add(rgroupInfo);
            }
        }
    }

    /**
     * Linear in the number of components, since each one is asked in turn.
     */
    private boolean isExist(Map<MolAtom, ComponentHelp> atomMap, MolAtom molAtom) {
        for(ComponentHelp c : atomMap.values()) {
            if(c.contains(molAtom)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Adds every atom reachable from molAtom to the component, using the atom's own bonds plus
     * bonds resolved from all records that touch it, and recurses into each newly added atom.
     */
    private void separateSameComponentAtom(ComponentHelp component, MolAtom molAtom) {
        List<MolBond> bonds = new ArrayList<MolBond>();
        for(int i = 0; i < molAtom.getBondCount(); i++) {
            bonds.add(molAtom.getBond(i));
        }

        for(MolBondInfo molBondInfo : molBondxes) {
            MolBond molBond = molBondInfo.getMolBondByMolAtoms(molAtoms);
            if(molBond.getAtom1().equals(molAtom) || molBond.getAtom2().equals(molAtom)) {
                bonds.add(molBond);
            }
        }

        int bondCount = bonds.size();
        for(int i = 0; i < bondCount; i++) {
            MolBond bond = bonds.get(i);
            for(int j = 0; j < 2; j++) {
                MolAtom tempAtom = null;
                if(j == 0) {
                    tempAtom = bond.getAtom1();
                } else {
                    tempAtom = bond.getAtom2();
                }

                if(tempAtom == null || component.contains(tempAtom)) {
                    continue;
                }

                component.addAtom(tempAtom);
                if(tempAtom != molAtom) {
                    separateSameComponentAtom(component, tempAtom);
                }
            }
        }
    }

    /**
     * A value of 0 means no valence was given and sets nothing.
     */
    private void setValence(int valence, MolAtom molAtom){
        if(valence != 0) {
            if(valence == 15) {//15 stands for valence 0
                valence = 0;
            }

            molAtom.setValenceProp(valence);
        }
    }


    private void setAtomAtomMappingNumber(int mapNo, MolAtom molAtom) {
        if(mapNo != 0) {
            molAtom.setAtomMap(mapNo);
        }
    }

    /**
     * Packs R-group logic into one int: the id in the low 15 bits, bit 31 when rest-H is on, 1 or
     * true, and when a then-R is given, bit 15 plus the then-R id in bits 16 to 30. Example: id 1,
     * then-R 2 and rest-H 1 give 0x80028001. A then-R of 0 still sets bit 15, and the range is set
     * only when present.
     */
    private void setRlogic(RgMolecule m, int r1, String thenRstr, String restHstr, String range) {
        r1 &= 0x7FFF;
        int r2 = -1;
        if (thenRstr != null) {
            try {
                r2 = Integer.parseInt(thenRstr);
            } catch (NumberFormatException e) {
                throw new RuntimeException("invalid thenR value");
            }
        }

        int restH = 0;
        if (restHstr != null) {
            if (restHstr.equalsIgnoreCase("on") ||
                    restHstr.equals("1") ||
                    restHstr.equalsIgnoreCase("true")) {
                restH = 0x80000000;
            }
        }

        int f = r1 | restH;
        if (r2 >= 0) {
            f |= 0x8000 | ((r2 & 0x7FFF) << 16);
        }

        int i = m.findRgroupIndex(r1);
        m.setRlogic(i, f);
        if (range != null) {
            m.setRlogicRange(i, range);
        }
    }

    /**
     * Sets the arrow type from direction and style: direction 1 gives type 2 for styles 15, 16, 17
     * or any shaft space, else 0; direction 2 does the same after swapping the arrow ends; 3 gives
     * 1; 4 and 5 give 3; other directions leave the type alone.
     */
    private void processReactionLine(RxnMolecule rxn, ReactionArrowInfo raw) {
        int ad = raw.getArrowDir();
        int as = raw.getArrowStyle();

        if(ad == 1) {
            if((as == 17 || as == 15 || as == 16) || raw.getArrowShaftSpace() != 0) {
                rxn.setReactionArrowType(2);
            } else {
                rxn.setReactionArrowType(0);
            }
            return;
        }

        if (ad==2) {
            DPoint3 p1 = raw.getReactionArrowStartPoint();
            DPoint3 p2 = raw.getReactionArrowEndPoint();
            rxn.setReactionArrow(new DPoint3[] { p2, p1});

            if((as == 17 || as == 15 || as == 16) || raw.getArrowShaftSpace() != 0) {
                rxn.setReactionArrowType(2);
            } else {
                rxn.setReactionArrowType(0);
            }

            return;
        }

        if(ad == 3) {
            rxn.setReactionArrowType(1);
            return;
        }

        if(ad == 4 || ad == 5) {
            rxn.setReactionArrowType(3);
        }
    }

    /**
     * Groups bonds of equal thickness and color into bond sets numbered from 1 and handles
     * crossing bonds. A bond with any format opens the next set and every later bond with the same
     * format joins it; unformatted bonds and their matches take no set. Example: red, plain, red
     * gives set 1 to the first and third bonds and none to the second.
     */
    private void processBondThicknessAndColor(MDocument document, Molecule cmol) {
        List<MolBondInfo> unprocessedBonds = new ArrayList<MolBondInfo>(molBondxes);

        int bondSetCount = 0;
        while (unprocessedBonds.size() > 0) {
            MolBondInfo molBondInfo = unprocessedBonds.remove(0);
            if(molBondInfo == null) {
                continue;
            }

            MolBond molBond = molBondInfo.getMolBondByMolAtoms(molAtoms);
            if (molBond == null) {
                continue;
            }

            processCrossingBond(cmol, molBondInfo, molBond);

            // Once 63 sets exist, each remaining bond only gets crossing handling, one at a time.
            if (bondSetCount == 63) {
                continue;
            }

            boolean isSet = setBondFormat(molBond, molBondInfo, document, bondSetCount + 1);
            if (isSet) {
                bondSetCount++;
            }

            for (int j = unprocessedBonds.size() - 1; j >= 0; j--) {
                MolBondInfo comparedBondInfo = unprocessedBonds.get(j);
                MolBond comparedBond = comparedBondInfo.getMolBondByMolAtoms(molAtoms);
                if (comparedBondInfo == null || !isSameFormat(molBondInfo, comparedBondInfo)) {
                    continue;
                }

                unprocessedBonds.remove(j);
                processCrossingBond(cmol, comparedBondInfo, comparedBond);
                if (!isSet) {
                    continue;
                }

                comparedBond.setSetSeq(bondSetCount);
            }
        }
    }

    /**
     * Applies thickness and color to bond set bondSetIndex and tags the bond; with thickness but
     * no color the set gets color mode 2. Returns false when neither is present, leaving the index
     * free for the next bond.
     */
    private boolean setBondFormat(MolBond molBond, MolBondInfo molBondInfo, MDocument document, int bondSetIndex) {
        double bondThickness = molBondInfo.getThicknuess();
        Color color = molBondInfo.getColor();

        boolean formatSet = false;

        if(bondThickness != 0) {
            molBond.setSetSeq(bondSetIndex);
            document.setBondSetThickness(bondSetIndex, bondThickness);
            formatSet = true;
        }

        if(color != null) {
            if(!formatSet) {
                molBond.setSetSeq(bondSetIndex);
            }

            document.setBondSetRGB(bondSetIndex, color.getRGB());
            formatSet = true;
        } else if(formatSet) {
            document.setBondSetColorMode(bondSetIndex, 2);
        }

        return formatSet;
    }

    /**
     * Only bonds flagged crossed by tag 81 and present in the molecule graph are rearranged.
     */
    private void processCrossingBond(Molecule cmol, MolBondInfo molBondInfo, MolBond molBond) {
        if(molBondInfo.isBondCrossed()) {
            MoleculeGraph moleculegraph = cmol.getGraphUnion();
            int bondIndex = moleculegraph.indexOf(molBond);
            if(bondIndex >= 0) {
                MoleculeUtil.arrangeCrossingBonds(molBond, cmol, false);
            }
        }
    }

    /**
     * Same format means exactly equal thickness and colors that are both null or equal.
     */
    private boolean isSameFormat(MolBondInfo bond1, MolBondInfo bond2) {
        boolean flag = false;
        if(bond1 != null && bond2 != null) {
            if(bond1.getThicknuess() == bond2.getThicknuess()) {
                if(bond1.getColor() != null && bond2.getColor() != null) {

                    if(bond1.getColor().equals(bond2.getColor())) {
                        flag = true;
                    }

                } else if(bond1.getColor() == null && bond2.getColor() == null) {
                    flag = true;
                }
            }
        }

        return flag;
    }

    /**
     * Groups atoms with the same font, style, size and color into atom sets numbered from 1, as
     * for bonds, but stops altogether at 63 sets, leaving later atoms untagged.
     */
    private void processFormatForAtomAndSupergroup(MDocument document) {
        if(molAtoms == null) {
            return;
        }

        ArrayList<MolAtom> unprocessedAtoms = new ArrayList<MolAtom>();
        unprocessedAtoms.addAll(molAtoms);

        int atomSetCount = 0;
        while(unprocessedAtoms.size() > 0 && atomSetCount < 63) {
            MolAtom actAtom = unprocessedAtoms.remove(0);

            boolean isSet = setAtomFormat(actAtom, document, atomSetCount + 1);
            if(isSet) {
                atomSetCount++;
            }

            for(int j = unprocessedAtoms.size() - 1; j >= 0; j--) {
                MolAtom comparedAtom = unprocessedAtoms.get(j);
                if((comparedAtom == null) || !isSameFormat(actAtom, comparedAtom)) {
                    continue;
                }

                unprocessedAtoms.remove(j);
                if(isSet) {
                    comparedAtom.setSetSeq(atomSetCount);
                }
            }

        }
    }

    /**
     * Builds an atom set from the values stored by parseFontProperty and tag 88. Missing font
     * fields default to Arial, style 0 and size 12, but a font is set only when at least one was
     * stored; stored size is divided by 10, so 120 gives 12 and 95 gives 9. A font without a color
     * gives color mode 2.
     */
    private boolean setAtomFormat(MolAtom atom, MDocument document, int atomSetIndex) {
        boolean formatSet = false;

        //font
        String type = "Arial";
        String storedType = (String)objectManager.getValueByKey(atom, "atom_font");
        if(storedType != null) {
            type = storedType;
            formatSet = true;
        }

        int style = 0;
        Integer storedStyle = (Integer) objectManager.getValueByKey(atom, "atom_style");
        if(storedStyle != null) {
            style = storedStyle;
            formatSet = true;
        }

        //font size
        int size = 12;
        Integer storedSize = (Integer)objectManager.getValueByKey(atom, "atom_size");
        if(storedSize != null) {
            size = storedSize / 10;
            formatSet = true;
        }

        if(formatSet) {
            atom.setSetSeq(atomSetIndex);
            MFont mFont = new MFont(type, style, size);
            document.setAtomSetFont(atomSetIndex, mFont);
        }


        //color
        Color color = (Color)objectManager.getValueByKey(atom, "atom_color");
        if(color != null) {
            if(!formatSet) {
                atom.setSetSeq(atomSetIndex);
            }

            formatSet = true;
            document.setAtomSetRGB(atomSetIndex, color.getRGB());
        } else if(formatSet) {
            document.setAtomSetColorMode(atomSetIndex, 2);
        }

        return formatSet;
    }

    /**
     * Atoms match when color, font, style and size are each equal or each missing on both.
     */
    private boolean isSameFormat(MolAtom molAtom1, MolAtom molAtom2) {
        return molAtom1 != null &&
                molAtom2 != null &&
                checkMolAtomColor(molAtom1, molAtom2) &&
                checkMolAtomFont(molAtom1, molAtom2) &&
                checkMolAtomStyle(molAtom1, molAtom2) &&
                checkMolAtomSize(molAtom1, molAtom2);
    }

    private boolean checkMolAtomSize(MolAtom molAtom1, MolAtom molAtom2) {
        Integer size1 = (Integer)objectManager.getValueByKey(molAtom1, "atom_size");
        Integer size2 = (Integer)objectManager.getValueByKey(molAtom2, "atom_size");
        return (size1 != null && size1.equals(size2)) || (size1 == null && size2 ==null);
    }

    private boolean checkMolAtomStyle(MolAtom molAtom1, MolAtom molAtom2) {
        Integer style1 = (Integer)objectManager.getValueByKey(molAtom1, "atom_style");
        Integer style2 = (Integer)objectManager.getValueByKey(molAtom2, "atom_style");
        return (style1 != null && style1.equals(style2)) || (style1 == null && style2 ==null);
    }

    private  boolean checkMolAtomFont(MolAtom molAtom1, MolAtom molAtom2) {
        String font1 = (String)objectManager.getValueByKey(molAtom1, "atom_font");
        String font2 = (String)objectManager.getValueByKey(molAtom2, "atom_font");
        return (font1 != null && font1.equals(font2)) || (font1 == null && font2 ==null);
    }

    private boolean checkMolAtomColor(MolAtom molAtom1, MolAtom molAtom2) {
        Color color1 = (Color)objectManager.getValueByKey(molAtom1, "atom_color");
        Color color2 = (Color)objectManager.getValueByKey(molAtom2, "atom_color");
        return (color1 != null && color1.equals(color2)) || (color1 == null && color2 ==null);
    }

    /**
     * Builds one bracket per two points of list2, rounding up, so three points give two brackets.
     * A full bracket uses list2[j], list1[j+1], list2[j+1], list1[j]; an odd last one uses
     * list2[j] then list1[j] three times. Style 0 gives type 1 and any other 0. Pen width is
     * scaled, rounded to two places and used only above 0.064: 14 gives 0.13, while 7 gives 0.06
     * and is dropped.
     */
    private List<MBracket> getMrvBrackets(List<Coordinate> bracketList1, List<Coordinate> bracketList2, int bracketPenWith, int bracketStyle, Color bracketColor) {
        ArrayList<MBracket> brackets = new ArrayList<MBracket>();
        int j = 0;
        if(bracketList2 != null) {
            int bracketList2Size = bracketList2.size();
            for(int i=0; i < bracketList2Size / 2 + bracketList2Size % 2; i++) {
                MBracket mBracket = new MBracket();
                mBracket.setType(bracketStyle == 0 ? 1 : 0);
                mBracket.setBracketOrientation(5);
                double thickness = MolBondInfo.round(bracketPenWith * 0.009142857142857144D, 2);
                if(thickness > 0.064){
                    mBracket.setThickness(thickness);
                }

                mBracket.setLineColor(bracketColor);

                MPoint[] points  = new MPoint[4];
                if(i == bracketList2Size / 2 + bracketList2Size % 2 -1 && bracketList2Size % 2 != 0) {
                    points[0] = new MPoint(Coordinate.getXOfMrv(bracketList2.get(j).getX()),
                            Coordinate.getYOfMrv(bracketList2.get(j).getY()), 0);
                    points[1] = new MPoint(Coordinate.getXOfMrv(bracketList1.get(j).getX()),
                            Coordinate.getYOfMrv(bracketList1.get(j).getY()), 0);
                    points[2] = new MPoint(Coordinate.getXOfMrv(bracketList1.get(j).getX()),
                            Coordinate.getYOfMrv(bracketList1.get(j).getY()), 0);
                    points[3] = new MPoint(Coordinate.getXOfMrv(bracketList1.get(j).getX()),
                            Coordinate.getYOfMrv(bracketList1.get(j).getY()), 0);
                } else {
                    points[0] = new MPoint(Coordinate.getXOfMrv(bracketList2.get(j).getX()),
                            Coordinate.getYOfMrv(bracketList2.get(j).getY()), 0);
                    points[1] = new MPoint(Coordinate.getXOfMrv(bracketList1.get(j + 1).getX()),
                            Coordinate.getYOfMrv(bracketList1.get(j + 1).getY()), 0);
                    points[2] = new MPoint(Coordinate.getXOfMrv(bracketList2.get(j + 1).getX()),
                            Coordinate.getYOfMrv(bracketList2.get(j + 1).getY()), 0);
                    points[3] = new MPoint(Coordinate.getXOfMrv(bracketList1.get(j).getX()),
                            Coordinate.getYOfMrv(bracketList1.get(j).getY()), 0);
                    j+=2;
                }

                mBracket.setPoints(points);
                brackets.add(mBracket);
            }
        }

        return brackets;
    }

    /**
     * True for the drawn-shape types; on first call for an object it also creates its
     * MPolylineInfo, which the lookups after it in baseParse depend on.
     */
    private boolean isMPolyline(int typeNumber) {
        boolean isGenericMPolyline = false;

        switch(typeNumber) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 24:
            case 25:
                if(!mPolylineInfoMap.containsKey((MPolyline)currentObject)) {
                    mPolylineInfoMap.put((MPolyline)currentObject, new MPolylineInfo());
                }
                isGenericMPolyline = true;
                break;
            default:
                break;
        }

        return isGenericMPolyline;
    }

}
