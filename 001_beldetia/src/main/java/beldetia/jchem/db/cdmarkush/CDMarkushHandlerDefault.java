package beldetia.jchem.db.cdmarkush;

/**
 * Marks the {@link CDMarkushHandler} that writes new records. Exactly one
 * implementation may be registered.
 */
public interface CDMarkushHandlerDefault extends CDMarkushHandler {
}
