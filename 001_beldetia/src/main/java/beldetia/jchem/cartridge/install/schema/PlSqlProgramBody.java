package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;

/**
 * The body of a PL/SQL package or object type. It is compiled together
 * with its specification.
 */
class PlSqlProgramBody extends PlSqlProgram {

    public PlSqlProgramBody(Schema schema, String type, String name) throws SQLException {
        super(schema, type, name);
    }
}
