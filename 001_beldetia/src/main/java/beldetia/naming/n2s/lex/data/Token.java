package beldetia.naming.n2s.lex.data;

/**
 * A piece of a lexed name: a structure word, a locant list, a separator, a bracket... Its name is
 * the text it stands for (or a marker such as "[LocantList]"); its type is a class-specific code.
 */
public class Token implements Part, Cloneable {

    protected String name;

    public Token() {
    }

    public Token(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The data of the token; the name for plain tokens.
     */
    public String getValue() {
        return name;
    }

    public void setValue(String value) {
        this.name = value;
    }

    public boolean endsWith(String text) {
        return name != null && name.endsWith(text);
    }

    /**
     * True if the token has the given locant; plain tokens have none.
     */
    public boolean hasLocant(Locant l) {
        return false;
    }

    /**
     * True for tokens that can only be substituents.
     */
    public boolean cannotBeParent() {
        return false;
    }

    /**
     * Writes the token for debugging, after the prefix.
     */
    public void display(String prefix, StringBuilder res) {
        res.append(prefix).append(this);
    }

    public int getType() {
        return 0;
    }

    public String getTypeInString() {
        return Integer.toString(getType());
    }

    /**
     * True if the name of the token is the given text.
     */
    public boolean is(String text) {
        return name != null && name.equals(text);
    }

    @Override
    public Token clone() {
        try {
            return (Token) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
