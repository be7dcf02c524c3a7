/*
 * Contract for computing a property value of one fixed structure part, given Markush-wide data.
 */
package beldetia.markush;

public interface PropertyCalculator<T> {
	public T calculate(CalculatorDataProvider fixedPart, MarkushDataProvider standardizedMarkush);
}
