package beldetia.jchem.cartridge.oresident;

import beldetia.jchem.cartridge.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.rmi.JccSecurityException;
import beldetia.jchem.cartridge.rmi.KilledTaskException;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Turns errors from stored procedures into "code~message" strings stored in
 * jchem_core_pkg.lastError, or throws them again.
 */
public class JavaStoredProcExceptionHandler {

    //////////////
    // CONSTANT //
    //////////////

    /** Message logging object. */
    private static final JCartLogger logger
        = JCartLogger.getLogger(JavaStoredProcExceptionHandler.class);

    /** Logs the stack trace of each handled error when debugging is enabled. */
    private static final boolean doSessionTrace
        = logger.isDebugEnabled();

    /** Does nothing */
    private static final boolean backwardCompatible = false;

    ///////////////
    // ATTRIBUTE //
    ///////////////

    private static Boolean priorJdk14;

    /**
     * We could write 'catch (SQLException se) ...',
     * but that would resolve to an SQL exception that has just nested the real
     * exception. So, we have to maintain a list of all Exception classes are
     * supposed to be unwinded.
     *
     * ERROR CODES: Documenting the list of handled error codes:
     *
     *   Code   Meaning
     *   101    Structure Format
     *   102    Illegal Option
     *   103    Duplicate Structure
     *   104    Security
     *   105    Illegal Argument
     *   106    Security
     *   107    Task killed
     */
    public static final Class[] handledExceptions = {
        StructureFormatException.class,
        IllegalOptionException.class,
        DuplicateStructureException.class,
        JccSecurityException.class,
        IllegalArgumentException.class,
        SecurityException.class,
        KilledTaskException.class
    };

    ///////////////////////////
    // PUBLIC STATIC METHODS //
    ///////////////////////////

    public static String handleTopLevelError(Throwable error) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("handleTopLevelError: handling "
                + JCartLogger.stackTrace(error)
            );
        }

        if (doSessionTrace) {
            logger.error(JCartLogger.stackTrace(error));
        }

        Throwable toHandle = null;

        int errNo = 0;

        Class eClass;
        // Array order sets the codes, and the first match stops the loop. Example:
        // IllegalArgumentException at index 4 gives errNo 5, so "105~msg". JccSecurityException
        // gives 104 and SecurityException gives 106.
        for (int i = 0; i < handledExceptions.length
                && toHandle == null; i++) {
            eClass = handledExceptions[i];
            toHandle = getFirstCauseOfType(
                error,
                eClass
            );
            errNo++;
        }

        if (toHandle == null) {
            // throwException always throws, so an error of an unlisted type propagates.
            throwException(error);

            return error.getMessage();
        }

        // Format is code, a tilde, then the message, e.g. "101~text".
        final String errorMessage
            = (errNo + 100) + "~" + toHandle.getMessage();

        // Stored in the package variable before the same string is returned.
        setLastError(errorMessage);

        if (logger.isDebugEnabled()) {
            logger.debug("Returning error message: " + errorMessage);
        }

        return errorMessage;
    }

    private static void throwException(Throwable error) throws Exception {
        // Exceptions are thrown again as they are; other Throwables are wrapped in a
        // RuntimeException, with the cause attached when that constructor exists.
        if (error instanceof Exception) {
            throw (Exception)error;
        }

        Constructor constr;

        try {
            constr = RuntimeException.class.getConstructor(
                new Class[] {Throwable.class}
            );
            throw (RuntimeException)constr.newInstance(
                new Object[] {error}
            );
        } catch (NoSuchMethodException nsme) {
            /* This happens before JDK1.4. They are limited as of causes for
             * RuntimeException. */

            /* Fall-through to throw a new wrapped RuntimeException. */
        }

        throw new RuntimeException(error.getMessage());
    }


    ///////////////////
    // STATIC HELPER //
    ///////////////////

    /**
     * Jdk 1.4.x and beyond provide e.getCause() method to extract the nested
     * exception. We do the same for 1.3.x.
     */
    public static Throwable getFirstCauseOfType(
            Throwable exception, Class cause
        ) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(
                "exception=" + exception.getClass().getName() + "[\""
                    + exception.getMessage() + "\"], cause=" + cause.getName()
            );
        }

        if (isJdkOlderThan14()) {
            return getFirstCauseOfTypePriorJdk14(exception, cause);
        } else {
            Throwable next = exception;

            while (next != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                        "Checking " + next.getClass().getName() + "[\""
                            + next.getMessage() + "\"]..."
                    );
                }

                // Exact class match only; subclasses of the listed type do not count.
                if (next.getClass().equals(cause)) {
                    return next;/* found the cause */
                }

                // Follows the getCause chain until it reaches null.
                next = getNextCause(next);
            }

            return null;    /* didn't find the cause */
        }
    }

    /**
     * Till Jdk 1.4, one has no way to get the real cause if that is a
     * nested exception other than by parsing the message of outer
     * exception's message, which must contain the full qualified class
     * name of the cause.
     */
    private static Throwable getFirstCauseOfTypePriorJdk14(
            Throwable exception, Class cause
        ) throws IllegalArgumentException, InstantiationException,
                 IllegalAccessException, InvocationTargetException {
        if (exception.getClass().equals(cause)) {   /* It IS the cause. */
            return exception;
        }

        final String message = exception.getMessage();

        final String causeName = cause.getName();

        final int causeNameStartPos = message.indexOf(causeName);
        if (logger.isDebugEnabled()) {
            logger.debug("causeNameStartPos=" + causeNameStartPos);
        }

        if (causeNameStartPos == - 1) {
            return null;/* didn't find the cause */
        }

        /* Re-create the cause from the message following its class name,
         * or as an empty instance if there is no message-only constructor. */
        final int causeMessageStartPos
            = causeNameStartPos + causeName.length() + 2;
        final String causeMessage = message.substring(causeMessageStartPos);

        Constructor c;

        try {
            c = cause.getConstructor(
                new Class[] {String.class}
            );

            return (Throwable)c.newInstance(
                new Object[] {causeMessage}
            );
        } catch (NoSuchMethodException nsme) {
            /* fall through */
        }

        // Used when the type has no String constructor; the message is lost.
        return (Throwable)cause.newInstance();
    }

    /**
     * Implements the "getCause()" by using reflection. Assumes that the
     * class of the argument object has "getCause()" method.
     */
    private static Throwable getNextCause(Throwable throwable)
            throws Exception {
        try {
            // getCause is called through reflection; if that fails, the throwable itself is
            // thrown.
            final Method getCauseMethod
                = Throwable.class.getMethod("getCause", (Class[])null);

            return (Throwable)getCauseMethod.invoke(throwable, (Object[])null);
        } catch (Exception e) {
            if (throwable instanceof Exception) {
                throw (Exception)throwable;
            } else {
                throw new Exception(throwable.getMessage());
            }
        }
    }

    private static boolean isJdkOlderThan14() {
        // Checked once, then the result is cached in priorJdk14.
        if (priorJdk14 == null) {
            try {
                Throwable.class.getMethod("getCause", (Class[])null);

                priorJdk14 = new Boolean(false);
            } catch (NoSuchMethodException nsme) {
                priorJdk14 = new Boolean(true);
            }
        }

        return priorJdk14.booleanValue();
    }

    /**
     * lastError is a variable defined in the jchem_core_pkg package. This
     * method sets it to the provided message.
     */
    public static void setLastError(String message) throws SQLException {
        // An anonymous PL/SQL block in the owner's schema; the message is bound as a parameter,
        // not joined into the SQL text.
        final String sql
            = "declare begin "
            + DbSessionBase.getCurrent().getJccOwner()
            + ".jchem_core_pkg.lastError := ?; end;";

        PreparedStatement pstmt = DbSessionBase.getCurrent().prepareStatement(sql);

        try {
            pstmt.setString(1, message);
            pstmt.execute();
        } finally {
            // The statement is closed even when execute fails.
            DbSessionBase.getCurrent().close(null, pstmt);
        }
    }

}
