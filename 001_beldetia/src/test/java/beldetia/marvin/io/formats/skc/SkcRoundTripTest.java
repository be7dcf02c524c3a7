package beldetia.marvin.io.formats.skc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * Molecules written as skc through the exporter and read back through the importer.
 */
public class SkcRoundTripTest {

    static byte[] write(Molecule m) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(os, "skc");
        ex.write(m);
        ex.close();
        return os.toByteArray();
    }

    static Molecule read(byte[] b) throws Exception {
        MolImporter im = new MolImporter(new ByteArrayInputStream(b), "skc");
        Molecule m = im.read();
        im.close();
        return m;
    }

    private static MolAtom atom(Molecule m, int atno, double x, double y) {
        MolAtom a = new MolAtom(atno, x, y);
        m.add(a);
        return a;
    }

    private static <T> T find(MDocument doc, Class<T> c) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            if (doc.getObject(i).getClass() == c) {
                return c.cast(doc.getObject(i));
            }
        }
        return null;
    }

    @Test
    public void moleculeAndGraphicsReadBackTheSame() throws Exception {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, 0, 0);
        MolAtom n = atom(m, 7, 1.54, -0.5);
        MolAtom o = atom(m, 8, -1.2, 0.8);
        n.setCharge(1);
        o.setCharge(-1);
        o.setMassno(18);
        c.setRadical(MolAtom.RAD1);
        c.setAtomMap(3);
        m.add(new MolBond(c, n, MolBond.DOUBLE));
        MolBond wedge = new MolBond(c, o, MolBond.SINGLE | MolBond.UP);
        m.add(wedge);
        MDocument doc = new MDocument(m);
        MPolyline arrow = new MPolyline(new MPoint(3, 0), new MPoint(5, 1));
        arrow.setArrowLength(MPolyline.HEAD, 0.5);
        arrow.setArrowWidth(MPolyline.HEAD, 0.3);
        arrow.setColor(Color.red);
        arrow.setThickness(0.2);
        doc.addObject(arrow);
        MRectangle box = new MRectangle(new MPoint(-2, 2), new MPoint(-1, 1));
        box.setBackground(Color.yellow);
        doc.addObject(box);
        MTextBox text = new MTextBox();
        text.setCorners(new MPoint(5, 5), new MPoint(8, 4));
        MTextAttributes bold = new MTextAttributes();
        bold.setFont(new MFont("Times", Font.BOLD, 14));
        text.setCurrentTextAttributes(bold);
        text.setText("H");
        MTextAttributes sub = new MTextAttributes();
        sub.setFont(new MFont("Arial", Font.PLAIN, 10));
        sub.setSubscript(true);
        text.getTextDocument().append("2", sub);
        text.setHorizontalAlignment(MTextBox.ALIGN_CENTER);
        text.setAutoSize(false);
        doc.addObject(text);

        Molecule r = read(write(m));

        assertEquals(3, r.getAtomCount());
        for (int i = 0; i < 3; i++) {
            MolAtom e = m.getAtom(i);
            MolAtom a = r.getAtom(i);
            assertEquals(e.getAtno(), a.getAtno());
            assertEquals(e.getCharge(), a.getCharge());
            assertEquals(e.getMassno(), a.getMassno());
            assertEquals(e.getRadical(), a.getRadical());
            assertEquals(e.getAtomMap(), a.getAtomMap());
            assertEquals(e.getX(), a.getX(), 1e-4);
            assertEquals(e.getY(), a.getY(), 1e-4);
        }
        assertEquals(2, r.getBondCount());
        assertEquals(MolBond.DOUBLE, r.getBond(0).getType());
        assertEquals(wedge.getFlags(), r.getBond(1).getFlags());
        assertSame(r.getAtom(0), r.getBond(1).getAtom1());

        MPolyline line = find(r.getDocument(), MPolyline.class);
        assertEquals(5, line.getPoint(1).getX(), 0.01);
        assertEquals(1, line.getPoint(1).getY(), 0.01);
        assertEquals(0.5, line.getArrowLength(MPolyline.HEAD), 0.01);
        assertEquals(0.3, line.getArrowWidth(MPolyline.HEAD), 0.01);
        assertEquals(0, line.getArrowLength(MPolyline.TAIL), 0);
        assertEquals(Color.red, line.getColor());
        assertEquals(0.2, line.getThickness(), 0.01);
        MRectangle rect = find(r.getDocument(), MRectangle.class);
        assertEquals(Color.yellow, rect.getBackground());
        assertEquals(1, rect.getWidth(), 0.01);
        MTextBox t = find(r.getDocument(), MTextBox.class);
        assertEquals("H2", t.getText());
        assertEquals(2, t.getTextDocument().getRunCount());
        MTextAttributes a0 = t.getTextDocument().getRunAttributes(0);
        MTextAttributes a1 = t.getTextDocument().getRunAttributes(1);
        assertEquals("Times", a0.getFont().getFamily());
        assertTrue(a0.getFont().isBold());
        assertEquals(14, a0.getFont().getSize(), 0);
        assertTrue(a1.isSubscript());
        assertEquals(10, a1.getFont().getSize(), 0);
        assertEquals(MTextBox.ALIGN_CENTER, t.getHorizontalAlignment());
        assertEquals(false, t.isAutoSize());
    }

    @Test
    public void reactionComponentsFollowTheArrow() throws Exception {
        for (int type = 0; type < 4; type++) {
            RxnMolecule rx = new RxnMolecule();
            Molecule reactant = new Molecule();
            reactant.add(new MolBond(atom(reactant, 6, -4, 0), atom(reactant, 8, -3, 0), 2));
            Molecule agent = new Molecule();
            atom(agent, 7, 0, 1);
            Molecule product = new Molecule();
            product.add(new MolBond(atom(product, 6, 3, 0), atom(product, 8, 4, 0)));
            rx.addComponent(reactant, RxnMolecule.REACTANTS);
            rx.addComponent(agent, RxnMolecule.AGENTS);
            rx.addComponent(product, RxnMolecule.PRODUCTS);
            rx.setReactionArrow(new DPoint3(-1, 0, 0), new DPoint3(1, 0, 0));
            rx.setReactionArrowType(type);
            new MDocument(rx);

            RxnMolecule r = (RxnMolecule) read(write(rx));

            assertEquals(1, r.getReactantCount());
            assertEquals(1, r.getAgentCount());
            assertEquals(1, r.getProductCount());
            assertEquals(2, r.getReactant(0).getAtomCount());
            assertEquals(MolBond.DOUBLE, r.getReactant(0).getBond(0).getType());
            assertEquals(7, r.getAgent(0).getAtom(0).getAtno());
            assertEquals(4, r.getProduct(0).getAtom(1).getX(), 1e-4);
            assertEquals(type, r.getReactionArrowType());
            assertEquals(1, r.getReactionArrow()[1].x, 0.01);
        }
    }

    @Test
    public void rgroupMembersAndLogicReadBack() throws Exception {
        RgMolecule rg = new RgMolecule();
        MolAtom c = atom(rg, 6, 0, 0);
        MolAtom r1 = atom(rg, MolAtom.RGROUP, 1, 0);
        r1.setRgroup(1);
        rg.add(new MolBond(c, r1));
        Molecule cl = new Molecule();
        atom(cl, 17, 3, 0);
        Molecule oh = new Molecule();
        oh.add(new MolBond(atom(oh, 8, 3, 2), atom(oh, 6, 4, 2)));
        rg.addRgroup(1, cl);
        rg.addRgroup(1, oh);
        rg.setRlogic(0, 1 | 0x80000000);
        rg.setRlogicRange(0, "1-2");
        new MDocument(rg);

        RgMolecule r = (RgMolecule) read(write(rg));

        assertEquals(2, r.getRoot().getAtomCount());
        assertEquals(1, r.getRoot().getAtom(1).getRgroup());
        assertEquals(1, r.getRgroupCount());
        assertEquals(2, r.getRgroupMemberCount(0));
        assertEquals(17, r.getRgroupMember(0, 0).getAtom(0).getAtno());
        assertEquals(1, r.getRgroupMember(0, 1).getBondCount());
        assertEquals("1-2", r.getRlogicRange(0));
        assertTrue((r.getRlogic(0) & 0x80000000) != 0);
    }

    @Test
    public void sgroupsKeepTheirAtomsDataAndNesting() throws Exception {
        Molecule m = new Molecule();
        MolAtom a1 = atom(m, 6, 0, 0);
        MolAtom a2 = atom(m, 6, 1, 0);
        MolAtom a3 = atom(m, 6, 2, 0);
        MolAtom a4 = atom(m, 8, 3, 0);
        MolAtom a5 = atom(m, 7, 4, 0);
        m.add(new MolBond(a1, a2));
        m.add(new MolBond(a2, a3));
        m.add(new MolBond(a3, a4));
        m.add(new MolBond(a4, a5));
        RepeatingUnitSgroup sru = new RepeatingUnitSgroup(m, "hh", Sgroup.ST_SRU);
        sru.setSubscript("n");
        sru.add(a2);
        sru.add(a3);
        m.addSgroup(sru, false);
        SuperatomSgroup sup = new SuperatomSgroup(m, true);
        sup.setSubscript("NO");
        sup.add(a4);
        sup.add(a5);
        m.addSgroup(sup, false);
        Sgroup mix = new Sgroup(m, Sgroup.ST_MIXTURE);
        for (MolAtom a : new MolAtom[] {a1, a2, a3, a4, a5}) {
            mix.add(a);
        }
        m.addSgroup(mix, false);
        DataSgroup data = new DataSgroup(m);
        data.setFieldName("pKa");
        data.setTag('a');
        data.setQueryOp(">=");
        data.setData("3");
        data.add(a4);
        m.addSgroup(data, false);
        a1.setStereoGroupType(MolAtom.STGRP_OR);
        a1.setStereoGroupNumber(2);
        new MDocument(m);

        Molecule r = read(write(m));

        assertEquals(5, r.getAtomCount());
        assertEquals(4, r.getSgroupCount());
        DataSgroup d = (DataSgroup) r.getSgroup(0);
        assertEquals("pKa", d.getFieldName());
        assertEquals('a', d.getTag());
        assertEquals(">=", d.getQueryOp());
        assertEquals("3", d.getData());
        assertSame(r.getAtom(3), d.getAtom(0));
        RepeatingUnitSgroup s = (RepeatingUnitSgroup) r.getSgroup(1);
        assertEquals(2, s.getAtomCount());
        assertTrue(s.contains(r.getAtom(1)) && s.contains(r.getAtom(2)));
        assertEquals("hh", s.getConnectivity());
        assertEquals("n", s.getSubscript());
        SuperatomSgroup a = (SuperatomSgroup) r.getSgroup(2);
        assertEquals(2, a.getAtomCount());
        assertEquals("NO", a.getSubscript());
        assertEquals(Sgroup.XSTATE_C, a.getXState());
        Sgroup x = r.getSgroup(3);
        assertEquals(Sgroup.ST_MIXTURE, x.getType());
        assertEquals(5, x.getAtomCount());
        assertSame(x, s.getParentSgroup());
        assertNull(x.getParentSgroup());
        assertEquals(MolAtom.STGRP_OR, r.getAtom(0).getStereoGroupType());
        assertEquals(2, r.getAtom(0).getStereoGroupNumber());
    }

    @Test
    public void wedgesGiveStereoAndTheStreamIsRecognised() throws Exception {
        Molecule d = MolImporter.importMol("N[C@H](C)C(=O)O", "smiles");
        d.clean(2, null);
        MolImporter im = new MolImporter(new ByteArrayInputStream(write(d)));
        Molecule r = im.read();
        im.close();
        assertEquals("skc", r.getInputFormat());
        assertEquals(16, r.getChirality(1));
    }

    /**
     * A gzipped file tells only a byte or so as available at a time; the whole file is read
     * all the same.
     */
    @Test
    public void aCompressedStreamIsReadWhole() throws Exception {
        Molecule d = MolImporter.importMol("CCCCCCCCCC(=O)O", "smiles");
        d.clean(2, null);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream zo = new GZIPOutputStream(gz);
        zo.write(write(d));
        zo.close();
        MolImporter im = new MolImporter(new GZIPInputStream(new ByteArrayInputStream(gz.toByteArray())), "skc");
        Molecule r = im.read();
        im.close();
        assertEquals(12, r.getAtomCount());
        assertEquals(11, r.getBondCount());
    }

    @Test
    public void seekingBackToTheFirstRecordReadsItAgain() throws Exception {
        Molecule d = MolImporter.importMol("CCO", "smiles");
        d.clean(2, null);
        MolImporter im = new MolImporter(new ByteArrayInputStream(write(d)), "skc");
        assertEquals(3, im.read().getAtomCount());
        im.seekRecord(0);
        Molecule r = im.read();
        im.close();
        assertEquals(3, r.getAtomCount());
    }

    @Test
    public void arcsKeepTheSideTheyBulgeTo() throws Exception {
        for (double angle : new double[] {-120, 90, 250}) {
            Molecule m = new Molecule();
            atom(m, 6, 0, 0);
            MDocument doc = new MDocument(m);
            MPolyline arc = new MPolyline(new MPoint(0, 0), new MPoint(2, 1));
            arc.setArcAngle(angle);
            doc.addObject(arc);

            MPolyline r = find(read(write(m)).getDocument(), MPolyline.class);

            assertEquals(angle, r.getArcAngle(), 0.5);
            assertEquals(2, r.getPoint(1).getX(), 0.01);
        }
    }
}
