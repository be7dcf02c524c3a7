package beldetia.calculator;

/**
 * Reports a calculation that cannot give a result for the current molecule or settings; the
 * calculator logger writes it as a warning with its message only.
 */
public class CalculatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public CalculatorException(String message) {
		super(message);
	}

	public CalculatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
