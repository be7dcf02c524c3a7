package beldetia.sss.screen.handler;

/**
 * Creates the screen handler used after the enumeration of queries; implementations are
 * services (<code>META-INF/services</code>).
 */
public interface AfterEnumSHCreator {

    ScreenHandler constructScreenHandler();
}
