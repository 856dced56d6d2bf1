package raldeto;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class stores all information about one scale: its
 * variables, the name of its sum score variable and its
 * Cronbach's alpha.
 *
 */
public class ScaleProperty
{
  //the data set this scale belongs to
  private BiffyDataset owner;
  private String scaleID;
  //the column names of the variables of this scale, in order
  public Vector<String> variables=new Vector<>();
  public String scaleVariableName;
  public double cronbachsAlpha;

/** creates a scale without variables
  *@param owner the data set this scale belongs to
  *@param scaleID ID string identifying the scale
  */
  public ScaleProperty(BiffyDataset owner,String scaleID)
  {
    this.owner=owner;
    this.scaleID=scaleID;
  }

/** tells if a triad has a non-missing value in any variable of this scale
  *@param triad the triad code
  */
  public boolean hasDataFromTriad(String triad)
  {
    // triad must be a key of fullDataSet; a variable missing from the row passes null to
    // isMissing.
    Hashtable<String,String> row=owner.fullDataSet.get(triad);
    for (String var:variables)
    {
      // One non-missing value is enough.
      if (!owner.isMissing(row.get(var))) return true;
    }
    return false;
  }

/** @return the sum of the absolute weights of all variables of this scale
  */
  public double getTotalWeight()
  {
    double totalWeight=0;
    for (String var:variables)
    {
      // Every variable needs a VariableProperty listing this scale. Reversed items count positive:
      // weights 1, -1 and 1 give 3.
      totalWeight+=Math.abs(owner.variableProperties.get(var).getWeight(scaleID));
    }
    return totalWeight;
  }

/** @return the number of variables of this scale
  */
  public int getAnzVariables()
  {
    return variables.size();
  }

/** @return the number of triads with data from this scale
  */
  public int getAnzTriads()
  {
    int anz=0;
    // Every call checks all variables of all triads.
    for (String triad:owner.fullDataSet.keySet())
    {
      if (hasDataFromTriad(triad)) anz++;
    }
    return anz;
  }
}
