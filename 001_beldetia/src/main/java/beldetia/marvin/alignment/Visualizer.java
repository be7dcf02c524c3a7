/*
 * Builds one display molecule from a list of alignment molecules and marks node pairs from
 * constraints and overlaps as type-0 bonds, then writes snapshots of the coordinates. init fuses
 * one molecule per alignment molecule and fills myNodes and crd in the same order as the atoms of
 * the fused molecule. A node's position in myNodes is therefore its atom index, and getAtomSeq
 * relies on this to turn constraint nodes into atoms. showSteps flattens crd and, with calcVolume,
 * serializes a volume-filled copy on each call; closeFile closes whichever output init opened.
 */
package beldetia.marvin.alignment;

import beldetia.core.util.BondTable;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

class Visualizer
{
    Molecule m2show;
    /**
     * Holds x, y, z of atom i at positions 3i, 3i+1 and 3i+2, so two atoms take six entries.
     */
    double[] crdOneDim;
    double[][] crd;
    BondTable btab;
    boolean ringsRestored = false;
    boolean showExtraNodes = false;
    boolean wantCenter = false;
    boolean writeMolStream = false;
    boolean calcVolume = false;
    boolean coloredVolume = false;
    boolean showSelectedNodes = true;
    boolean showProxy = false;
    boolean showMolCenter = false;

    MolExporter me;
    List<AlignmentMolecule> am;
    Molecule mvol;
    ObjectOutputStream oo;
    VolumeOverlapGrid vg;
    int step = 0;
    /**
     * Index i holds the node shown as atom i of m2show; init clears this list before rebuilding
     * it.
     */
    List<Node> myNodes = new ArrayList<Node>();
    VolumeOverlap vol;
    private boolean showAtomic = false;

    public void setVol(VolumeOverlap vol) {
        this.vol = vol;
    }

    public void setVg(VolumeOverlapGrid vg) {
        this.vg = vg;
    }

    public void setShowExtraNodes(boolean b) {
        showExtraNodes = b;
    }

    public void setShowRingCenter(boolean b) {
        showSelectedNodes = b;
    }

    /**
     * Linear search by equals; returns -1 when the node is absent. A node found at two indices
     * breaks the node-to-atom mapping, so the whole list is dumped to standard error and an
     * UnsupportedOperationException is thrown.
     */
    private int getAtomSeq(Node ai) {
        int ret = -1;
        for (int i = 0; i < myNodes.size(); i++) {
            if (ai.equals(myNodes.get(i))) {
                if (ret != -1) {
                    int p = 0;
                    for (Node node: myNodes) {
                        System.err.println(p + " " + node);
                        p++;
                    }
                    System.err.println("");
                    System.err.println("want:");
                    System.err.println(ai);
                    System.err.println("found: " + ret + " and " + i);

                    throw new UnsupportedOperationException();
                }
                ret = i;
            }
        }
        return ret;
    }

    public void setWriteMolStream(boolean writeMolStream) {
        this.writeMolStream = writeMolStream;
    }

    public void setCalcVolume(boolean calcVolume) {
        this.calcVolume = calcVolume;
    }

    /**
     * Adds nodes to myNodes in the order their atoms appear in the clone: real atoms, then
     * Gaussian products, then multicenter nodes, then the two center nodes. fillCrds must follow
     * the same order.
     */
    private Molecule createMolecule(AlignmentMolecule am) {
        Molecule ret = am.getMoleculeOrig().cloneMolecule();
        for (int i = 0; i < am.getAtomCount(); i++) {
            myNodes.add(am.getAtom(i));
        }
        if (showExtraNodes) {
            am.addGaussProducts(ret);
            NodeList n = am.nodes;
            if (n instanceof GaussianSum) {
                GaussianSum g = (GaussianSum) n;
                // Product nodes run from the real atom count up to the first multicenter node; for
                // example, 10 real atoms, size 16 and 2 multicenter nodes give indices 10 to 13.
                for (int i = g.getRealAtomCount(); i < g.size() - g.getMulticenterNodeCount(); i++) {
                    myNodes.add(g.get(i));
                }
            }
        }
        if (showSelectedNodes) {
            am.addRingCenterNodes(ret, false);
            NodeList n = am.nodes;
            if (n instanceof GaussianSum) {
                GaussianSum g = (GaussianSum) n;
                for (int i = g.size() - g.getMulticenterNodeCount(); i < g.size(); i++) {
                    myNodes.add(g.get(i));
                }
            }
        }

        if (showMolCenter) {
            am.addMolCenters(ret);
            if (am.center != null) {
                // Both center entries get the same index argument; only their coordinates differ
                // (center and centerActual).
                myNodes.add(new NodeSimple(am.molID, am.nodes.size(), am.center, 0, 0));
                myNodes.add(new NodeSimple(am.molID, am.nodes.size(), am.centerActual, 0, 0));
            }
        }
        return ret;
    }

    /**
     * Writes the coordinate arrays of one molecule's shown nodes into crd from start and returns
     * the next free position, which becomes the start for the next molecule. Its count per
     * molecule must equal what createMolecule added, or coordinates land on the wrong atoms.
     */
    private int fillCrds(AlignmentMolecule am, int start) {
        int pos = start;
        for (int i = 0; i < am.getAtomCount(); i++) {
            crd[pos++] = am.getAtom(i).getCrd();
        }
        if (showExtraNodes) {
            for (int i = am.getAtomCount(); i < am.getNodeCount(); i++) {
                Node n = am.nodes.get(i);
                if (n instanceof MolecularGaussianProduct) {
                    crd[pos++] = n.getCrd();
                }
            }
        }

        if (showSelectedNodes) {
            for (int i = am.getAtomCount(); i < am.getNodeCount(); i++) {
                Node n = am.nodes.get(i);
                if (n instanceof MultiCenterGaussian) {
                    crd[pos++] = n.getCrd();
                }
            }
        }

        if (showMolCenter) {
            if (am.center != null) {
                crd[pos++] = am.center;
                crd[pos++] = am.centerActual;
            }
        }
        return pos;
    }

    /**
     * Must run before showSteps and closeFile, since it creates m2show, btab, crd and the output
     * streams.
     */
    public void init(List<AlignmentMolecule> am, List<? extends Interaction> external) {
        myNodes.clear();
        this.am = am;
        m2show = createMolecule(am.get(0));

        for (int i = 1; i < am.size(); i++) {
            m2show.fuse(createMolecule(am.get(i)));
        }

        btab = m2show.getBondTable();
        // One slot per atom of the fused molecule; fillCrds is expected to fill every slot.
        crd = new double[m2show.getAtomCount()][];
        int pos = 0;
        for (int i = 0; i < am.size(); i++) {
            int pos2 = fillCrds(am.get(i), pos);
            pos = pos2;
        }
        crdOneDim = new double[crd.length * 3];
        MolGeom.putCoordinates(m2show, crd);
        
        for (AlignmentMolecule m : am) {
            // Only flexible molecules carry ring constraints and wishes, hence the cast.
            if (!m.isRigid()) {
                FlexibleMolecule f = (FlexibleMolecule) m;
                for (MolecularConstraint rc: f.getRingConstraints()) {
                    int atom1 = getAtomSeq(rc.getNode1());
                    int atom2 = getAtomSeq(rc.getNode2());
                    addInternalConstraint(atom1, atom2);
                }
                if (f.getWishes() != null) {
                    for (MolecularConstraint il: f.getWishes()) {
                        int atom1 = getAtomSeq(il.getNode1());
                        int atom2 = getAtomSeq(il.getNode2());
                        addInternalConstraint(atom1, atom2);
                    }
                }
                
                if (showProxy) {
                    Node[][] n = f.getProximityEnabledNodes();
                    for (int i = 0; i < n.length; i++) {
                        // Only proximity pairs with at least one multicenter end are drawn.
                        if (n[i][0] instanceof MultiCenterGaussian || n[i][1] instanceof MultiCenterGaussian) {
                            int atom1 = getAtomSeq(n[i][0]);
                            int atom2 = getAtomSeq(n[i][1]);
                            addInternalConstraint(atom1, atom2);
                        }
                    }
                }
            }

        }
        if (external != null && !calcVolume) {
            System.err.println("ex: " + external.size());
            for (Interaction el : external) {
                int atom1 = -1, atom2 = -1;
                atom1 = getAtomSeq(el.getNode1());
                atom2 = getAtomSeq(el.getNode2());
            }
        }


        // Each overlap group is drawn only under the same flag that added its nodes in
        // createMolecule; atomic overlaps also skip disabled constraints.
        if (vol != null) {
            if (showAtomic) {
                for (int i = 0; i < vol.atomicOverlaps.size(); i++) {
                    VolumeOverlapConstraint v = vol.atomicOverlaps.get(i);
                    if (!v.isDisabled()) {
                        int atom1 = getAtomSeq(v.getNode1());
                        int atom2 = getAtomSeq(v.getNode2());
                        addInternalConstraint(atom1, atom2);
                    }
                }
            }

            if (showExtraNodes) {
                for (int i = 0; i < vol.productOverlaps.size(); i++) {
                    VolumeOverlapConstraint v = vol.productOverlaps.get(i);
                    int atom1 = getAtomSeq(v.getNode1());
                    int atom2 = getAtomSeq(v.getNode2());
                    addInternalConstraint(atom1, atom2);
                }
            }
            if (showSelectedNodes) {
                for (int i = 0; i < vol.selectedNodeOverlaps.size(); i++) {
                    VolumeOverlapConstraint v = vol.selectedNodeOverlaps.get(i);
                    int atom1 = getAtomSeq(v.getNode1());
                    int atom2 = getAtomSeq(v.getNode2());
                    addInternalConstraint(atom1, atom2);
                }
            }
        }

        if (wantCenter) {
            MolGeom.center(crd);
        }
        int t = 0;
        for (int i = 0; i < crd.length; i++) {
            crdOneDim[t++] = crd[i][0];
            crdOneDim[t++] = crd[i][1];
            crdOneDim[t++] = crd[i][2];
        }

        // The two outputs exclude each other, so with both flags set neither stream is opened. A
        // failed open is only printed and leaves the stream null, which closeFile checks.
        if (writeMolStream && !calcVolume) {
            String fname = "" + System.currentTimeMillis() + ".sdf";
            System.err.println("write stream to: " + fname);
            try {
                me = new MolExporter(new FileOutputStream(fname), "sdf");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (calcVolume && !writeMolStream) {
            String file = "2strucSingleCol_2.ser";
            try {
                oo = new ObjectOutputStream(new FileOutputStream(file));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void addInternalConstraint(int atom1, int atom2) {
        // A pair with no bond gets a new bond. An existing chemical bond between the two atoms is
        // retyped to 0 instead, so it is drawn the same way as a constraint.
        if (btab.getBondIndex(atom1, atom2) == -1) {
            MolAtom a1 = m2show.getAtom(atom1);
            MolAtom a2 = m2show.getAtom(atom2);
            MolBond mb = new MolBond(a1, a2);
            mb.setType(0);
            m2show.add(mb);
        } else {
            MolBond mb = m2show.getBond(btab.getBondIndex(atom1, atom2));
            mb.setType(0);
        }
    }

    public void showSteps() {
        int t = 0;
        for (int i = 0; i < crd.length; i++) {
            crdOneDim[t++] = crd[i][0];
            crdOneDim[t++] = crd[i][1];
            crdOneDim[t++] = crd[i][2];
        }

        // Each call writes a new file, vol_0.ser, vol_1.ser and so on, by incrementing step; any
        // failure prints the trace and ends the JVM.
        if (calcVolume) {
            mvol = m2show.cloneMolecule();
            MolGeom.putCoordinates(mvol, crd);
            try {
                vg.update();
                vg.fillVolData(mvol);
                String s = "vol_" + (step++) + ".ser";
                ObjectOutput out = new ObjectOutputStream(new FileOutputStream(s));
                out.writeObject(mvol);
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.exit(0);
            }
        }
    }

    /**
     * Closes only the stream that matches the flags; a failing close ends the JVM with exit status
     * 0.
     */
    public void closeFile() {
        if (writeMolStream && me != null) {
            try {
                me.close();
            } catch (MolExportException ex) {
                ex.printStackTrace();
                System.exit(0);
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(0);
            }
        }
        if (calcVolume && oo != null) {
            try {
                oo.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(0);
            }
        }
    }
    double scale = 10.;
}
