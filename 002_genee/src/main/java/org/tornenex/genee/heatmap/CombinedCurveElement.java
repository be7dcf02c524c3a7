/*
 * Also serves as a one-series curve list that returns itself for any index, so a difference of two
 * curves can be used wherever a list of curves is expected.
 */
package org.tornenex.genee.heatmap;

/**
 * Represents a curve element which is the difference of two curve elements.
 */
public class CombinedCurveElement implements CurveElement, CurveElementList
{
  private CurveElement element1;
  private CurveElement element2;
  
  public CombinedCurveElement(CurveElement element1, CurveElement element2)
  {
    this.element1 = element1;
    this.element2 = element2;
  }
  
  public boolean containsFit()
  {
    return element1.containsFit();
  }

  public float evaluate(float x)
  {
    return element1.evaluate(x) - element2.evaluate(x);
  }

  public CurveElement get(int index)
  {
    return this;
  }

  public int getSeriesCount()
  {
    return 1;
  }

  public float getSpecialX()
  {
    return element1.getSpecialX() - element2.getSpecialX();
  }

  /**
   * X positions, size and containsFit come from element1 alone; element2 is read at the same
   * indices i.
   */
  public float getX(int i)
  {
    return element1.getX(i);
  }

  public float getY(int i)
  {
    return element1.getY(i) - element2.getY(i);
  }
  
  public float getYError(int i)
  {
    float e1 = element1.getYError(i);
    float e2 = element2.getYError(i);
    // Errors of the two elements are added in quadrature, e.g. errors 3 and 4 give 5.
    return (float) Math.sqrt(e1 * e1 + e2 * e2);
  }

  public int size()
  {
    return element1.size();
  }
  
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    
    sb.append(element1.toString());
    sb.append("<br>");
    sb.append(element2.toString());
    
    return sb.toString();
  }
}
