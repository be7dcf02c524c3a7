package beldetia.descriptors;

import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes the molecular descriptors of structures into the descriptor tables of a structure
 * table (columns <code>cd_id</code> and <code>md_data</code>): new rows, or in update mode
 * changed rows.
 */
public class MDDBWriter {

    private final boolean indexTable;
    private ConnectionHandler conh;
    private String structureTable;
    private String[] mdNames;
    private boolean updateMode = false;
    private MolecularDescriptor[] descriptors;
    private PreparedStatement[] statements;

    public MDDBWriter() {
        this(false);
    }

    /**
     * @param indexTable whether the structure table is an index table (its properties are kept
     *                   as such)
     */
    public MDDBWriter(boolean indexTable) {
        this.indexTable = indexTable;
    }

    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    public void setStructureTable(String structureTable) {
        this.structureTable = structureTable;
    }

    /**
     * Sets the names of the descriptors written.
     */
    public void setMDNames(String[] mdNames) {
        this.mdNames = mdNames;
    }

    /**
     * Sets whether existing rows are updated (true; a missing row is inserted) or new rows
     * inserted (false).
     */
    public void setUpdateMode(boolean updateMode) {
        this.updateMode = updateMode;
    }

    private void init() throws MDWriterException {
        if (statements != null) {
            return;
        }
        if (conh == null || structureTable == null || mdNames == null) {
            throw new MDWriterException("Connection, structure table and descriptor names must be set.");
        }
        try {
            MDTableHandler mdth = new MDTableHandler(conh, structureTable, indexTable);
            descriptors = new MolecularDescriptor[mdNames.length];
            statements = new PreparedStatement[mdNames.length];
            for (int i = 0; i < mdNames.length; i++) {
                descriptors[i] = mdth.createMD(mdNames[i]);
                String table = MDTableHandler.getMDTableName(structureTable, mdNames[i]);
                statements[i] = conh.getConnection().prepareStatement(updateMode
                        ? "UPDATE " + table + " SET md_data=? WHERE cd_id=?"
                        : insertSql(table));
            }
        } catch (SQLException | IllegalArgumentException e) {
            if (statements != null) {
                for (PreparedStatement ps : statements) {
                    if (ps != null) {
                        try {
                            ps.close();
                        } catch (SQLException ignored) {
                            // the original error is reported
                        }
                    }
                }
                statements = null;
            }
            throw new MDWriterException("Cannot open descriptor tables of " + structureTable + ": "
                    + e.getMessage(), e);
        }
    }

    private static String insertSql(String table) {
        return "INSERT INTO " + table + " (md_data, cd_id) VALUES (?, ?)";
    }

    /**
     * Writes the descriptors of a structure (an empty molecule for null).
     *
     * @throws MDWriterException if a descriptor cannot be generated or written
     */
    public void put(Molecule mol, int id) throws MDWriterException {
        init();
        Molecule m = mol == null ? new Molecule() : mol;
        for (int i = 0; i < descriptors.length; i++) {
            try {
                descriptors[i].generate(m);
                byte[] data = descriptors[i].toData();
                statements[i].setBytes(1, data);
                statements[i].setInt(2, id);
                if (statements[i].executeUpdate() == 0 && updateMode) {
                    // a structure stored without this descriptor (not updated on insert) gets its row
                    PreparedStatement insert = conh.getConnection().prepareStatement(
                            insertSql(MDTableHandler.getMDTableName(structureTable, mdNames[i])));
                    try {
                        insert.setBytes(1, data);
                        insert.setInt(2, id);
                        insert.executeUpdate();
                    } finally {
                        insert.close();
                    }
                }
            } catch (MDGeneratorException | SQLException e) {
                throw new MDWriterException("Cannot write descriptor " + mdNames[i] + " of structure "
                        + id + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Writes the descriptors of a structure given in any format that can be imported.
     */
    public void put(String mol, int id) throws MDWriterException {
        Molecule m;
        try {
            m = beldetia.formats.MolImporter.importMol(mol);
        } catch (beldetia.formats.MolFormatException e) {
            throw new MDWriterException("Cannot read structure " + id + ": " + e.getMessage(), e);
        }
        put(m, id);
    }

    /**
     * Closes the statements.
     */
    public void close() throws MDWriterException {
        if (statements == null) {
            return;
        }
        try {
            for (PreparedStatement ps : statements) {
                ps.close();
            }
        } catch (SQLException e) {
            throw new MDWriterException(e.getMessage(), e);
        } finally {
            statements = null;
        }
    }
}
