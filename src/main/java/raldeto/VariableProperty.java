package raldeto;

import engine.Statik;

import java.util.Hashtable;

/**
 * This class stores all information about one variable of the
 * full data set: its transformations, its descriptive statistics
 * and the scales it belongs to.
 *
 */
public class VariableProperty
{
  //the data set this variable belongs to
  private BiffyDataset owner;
  //maps a raw value to the value stored instead
  public Hashtable<String,String> transformations=new Hashtable<>();
  //descriptive statistics, set by BiffyDataset.computeAllVariableDescriptives
  public boolean isNumeric;
  public double mean,variance,min,quartile1,median,quartile3,max;
  public int total;
  //maps each scale ID to {weight, share of the sum score variance}
  public Hashtable<String,double[]> scales=new Hashtable<>();

/** creates an empty property
  *@param owner the data set this variable belongs to
  */
  public VariableProperty(BiffyDataset owner)
  {
    this.owner=owner;
  }

/** gives the weight of this variable in a scale
  *@param scaleID ID of a scale this variable belongs to
  *@return 1, or -1 for a reversed item
  */
  public double getWeight(String scaleID)
  {
    // A scale this variable doesn't belong to gives a NullPointerException.
    return scales.get(scaleID)[0];
  }

/** reads the scales this variable belongs to. The code holds scale IDs
  * separated by ',', a reversed item is written -ID. Each named scale is
  * registered in the owner, created when missing, and gets this variable,
  * once only.
  *@param scaleCode the scale code, empty for none
  *@param columnName the name of this variable
  */
  public void readScaleCode(String scaleCode,String columnName)
  {
    // A null code throws.
    if (scaleCode.length()==0) return;
    for (String entry:scaleCode.split(","))
    {
      // Entries are trimmed, so "A, -B" gives A with weight 1 and B with -1.
      String scaleID=Statik.loescheRandWhitespaces(entry);
      double weight=1;
      if (scaleID.startsWith("-"))
      {
        //reversed item
        weight=-1;
        // Only the minus is removed: "- B" leaves the ID " B".
        scaleID=scaleID.substring(1);
      }
      // The first entry of a scale wins, so "A,-A" keeps weight 1 and adds the column once.
      if (scales.containsKey(scaleID)) continue; //already registered
      scales.put(scaleID,new double[]{weight,0});
      if (!owner.scaleProperties.containsKey(scaleID))
      {
        owner.scaleProperties.put(scaleID,new ScaleProperty(owner,scaleID));
      }
      owner.scaleProperties.get(scaleID).variables.add(columnName);
    }
  }

/** reads the transformations of this variable, from=to pairs separated
  * by ';'. Both sides are trimmed, as the values looked up are.
  *@param code the transformation code, empty for none
  */
  public void readTransformationCode(String code)
  {
    if (code.length()==0) return;
    // Each pair must hold '=', otherwise substring throws; split drops only trailing empty pairs.
    for (String pair:code.split(";"))
    {
      // The first '=' splits the pair, so "a=b=c" maps a to "b=c".
      int ix=pair.indexOf("=");
      // A later pair with the same raw value overwrites the earlier one.
      transformations.put(Statik.loescheRandWhitespaces(pair.substring(0,ix)),Statik.loescheRandWhitespaces(pair.substring(ix+1)));
    }
  }
}
