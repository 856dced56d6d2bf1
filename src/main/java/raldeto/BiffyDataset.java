package raldeto;

import engine.Statik;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class reads in all the questionnaire and other data, 
 * calculates all scales, writes the full data to a speadsheet,
 * and gives a summary on the terminal how many questionnaries
 * are filled.
 * 
 * Uncertainties in the data are resolved as far as our knowledge
 * can resolve them.
 *
 */
public class BiffyDataset
{
  //this table contains some corrections to the triad codes
  Hashtable<String,String> wrongCodes;
  Hashtable<String,Vector<String> > triadCodeInformation; //stores further informations
  //stores all information about variables
  Hashtable<String,VariableProperty> variableProperties;
  //this hashtable contains a table for each triad, and that table contains
  //all values of all responses collected from the various questionnaires
  Hashtable<String,Hashtable<String,String> > fullDataSet;
  //stores all informations about the scales
  public Hashtable<String,ScaleProperty> scaleProperties;
  //this hashtable contains an array for each triad holding, per questionnaire,
  //the case numbers of the filled questionnaires
  Hashtable<String,String[]> filledQuestionaires;
  //contains all full dataset names, mapped to an integer used as their number
  Hashtable<String,Integer> fullDataColumnName;
  //number of columns in full dataset (index of last column +1)
  int anzFullDataColumns;
  //stores anonymisation codes
  public Hashtable<String,String> anonymisationCode;

  //this is where all debug info goes
  PrintStream outstream=System.out;

/** this method considers the passed string, and tells
  if this is a missing value
  *@param value input string, might be null
  *@return true, if value counts as missing, false else
  */
  public boolean isMissing(String value)
  {
    // Empty text, "NaN", "-999" and "MISS" all count as missing, just like null.
    return(value==null || value.length()==0 || value.equals("NaN") || value.equals("-999") || value.equals("MISS"));
  }

/** this method adds content to the full data set.
    if the value is already present, it is not overwritten
    and a warning is printed
  *@param triad The triad code
  *@param columnName the name of the variable (full name, contains questionnaire code prefix)
  *@param value the actual content of the dataset
  */
public void addContent(String triad,String columnName,String value)
{
  addContent(triad,columnName,value,0);
}
/** this method adds content to the full data set.
  *@param triad The triad code
  *@param columnName the name of the variable (full name, contains questionnaire code prefix)
  *@param value the actual content of the dataset
  *@param overwrite overwrite code to be applied, 0 = none (warn), 1 = overwrite, -1 = retain existing content silently
  */
public void addContent(String triad,String columnName,String value,int overwrite)
{
  addContent(triad,columnName,value,null,overwrite);
}

/** this method adds content to the full data set.
    values are transformed according to the variable's transformations,
    missing values are not stored.
  *@param triad The triad code
  *@param columnName the name of the variable (full name, contains questionnaire code prefix)
  *@param value the actual content of the dataset
  *@param scaleCode scale code to be used, if given it overwrites the active/derived informations of the loaded variable
  *@param overwrite can be set to 1 for ovewriting or to -1 for retaining existing content silently, 0 retains and warns
  */
public void addContent(String triad,String columnName,String value,String scaleCode,int overwrite)
{
  if (value==null) return;
  //is this identifier new to us?
  if (!variableProperties.containsKey(columnName))
  {
    //yes, create empty property
    variableProperties.put(columnName,new VariableProperty(this));
  }
  VariableProperty varProp=variableProperties.get(columnName);
  // Whitespace is trimmed before the transformation lookup, so transformation keys must be trimmed
  // too.
  value=Statik.loescheRandWhitespaces(value);
  //does it have a transformation?
  if (varProp.transformations.containsKey(value))
  {
    value=varProp.transformations.get(value); //yep, do the transformation
  }
  //is this value missing?
  if (isMissing(value)) return; //great, we are done here, missing values do not take up any space
  //is there this column name yet?
  if (!fullDataColumnName.containsKey(columnName))
  {
    //no, but it should be there, create it
    fullDataColumnName.put(columnName,anzFullDataColumns++);
  }
  if (!fullDataSet.containsKey(triad))
    //no, create it
  {
    fullDataSet.put(triad,new Hashtable<String,String>());
  }
  boolean alreadyPresent=fullDataSet.get(triad).containsKey(columnName);
  // With overwrite -1 and a value already present, nothing happens and nothing is printed.
  if (alreadyPresent && overwrite==0)
  {
      outstream.println("!!! Triad "+triad+" column \""+columnName+"\" already set, no overwrite policy given, I won't overwrite");
  }
  else if (alreadyPresent && overwrite==1)
  {
      fullDataSet.get(triad).replace(columnName,value); //overwrite that!
  }
  else if (!alreadyPresent)
  {
    //directly safe it
    fullDataSet.get(triad).put(columnName,value);
  }
  //does this variable have a scale code?
  if (scaleCode!=null)
  {
    //yes! it might not exist yet
    variableProperties.get(columnName).readScaleCode(scaleCode,columnName);
  }
}

/** this procedure estimates the mean, variance and decides, whether this is all
  * numeric or all categorical, and updates the variableProperties accordingly
  */
public void computeAllVariableDescriptives()
{
  //allocate space for local numbers
  int anzTriads=fullDataSet.size();
  // Each triad contributes at most one value per variable, so the triad count bounds the array
  // size.
  double[] values=new double[anzTriads];

  //proceed variablewise to avoid expensive hashtable lookups
  for (String var:variableProperties.keySet())
  {
    VariableProperty prop=variableProperties.get(var);
    // The flag is reset on every run; a single unparsable value marks the variable as categorical.
    prop.isNumeric=true;
    double sum=0;
    double sumsqr=0;
    int total=0;
    //proceed triadwise to get correct entries
    for (String triad:fullDataSet.keySet())
    {
      Hashtable<String,String> row=fullDataSet.get(triad);
      String content=row.get(var);
      if (!isMissing(row.get(var)))
        //does not show nonexistence or missing
      {
        //read the value
        double val=Double.NaN;
        try
        {
          val=Double.parseDouble(content);
        }
        catch(Exception e)
        {
          //obviously not numeric
          prop.isNumeric=false;
        }
        //accumulate sum
        sum+=val;
        //accumulate squared sum
        sumsqr+=val*val;
        //remember value
        values[total++]=val;
      }
    }
    //write information to property
    if (prop.isNumeric && total>0)
    {
      double n=total;
      prop.mean=sum/n;
      // This is the sample variance, n/(n-1)*(mean of squares - squared mean). For values 2 and 4:
      // mean 3, mean of squares 10, 10-9=1, times 2/1 gives 2.
      prop.variance=n/(n-1)*(sumsqr/n-prop.mean*prop.mean);
      prop.total=total;
      //estimate median and quartiles
      for (int i=total;i<values.length;i++) values[i]=Double.MAX_VALUE;
      Arrays.sort(values);
      prop.min=values[0];
      prop.quartile1=values[total/4];
      prop.median=values[total/2];
      prop.quartile3=values[3*total/4];
      prop.max=values[total-1];
    }
  }
}

/** this procedure computes a Cronbachs alpha of the scale
  * entries, and writes the sum of these values to the
  * target variable
  *@param scaleID ID string identifying the Scale to be filled
  *@param targetVariable String identifying target variable
  */
public void fillScale(String scaleID,String targetVariable)
{
  ScaleProperty prop=scaleProperties.get(scaleID);
  prop.scaleVariableName=targetVariable;
  double sumScoreSum=0;
  double sumScoreSumSqr=0;
  double sumScoreTotal=0;
  //for each line from full data set containing this scale
  //the weights of the present entries are rescaled to the
  //total weight of the scale, if the data has missing values
  for (String triad:fullDataSet.keySet())
  {
    Hashtable<String,String> row=fullDataSet.get(triad);
    if (prop.hasDataFromTriad(triad))
    {
      double sum=0;
      double totalWeight=0;
      for (String var:prop.variables)
      {
        if (isMissing(row.get(var))) continue; //ignore variables that are missing in this dataset
        double val=Double.parseDouble(row.get(var));
        double weight=variableProperties.get(var).getWeight(scaleID);
        sum+=val*weight;
        totalWeight+=Math.abs(variableProperties.get(var).getWeight(scaleID));
      }
      // This rescales to the weight actually answered. For a scale of total weight 4 where three
      // items of weight 1 are present, the factor is 4/3, so missing items are filled in
      // proportionally.
      double factor=prop.getTotalWeight()/totalWeight;
      sum*=factor; //correct this so the weights sum to the scale's total weight even if some entries are missing
      sumScoreSum+=sum;
      sumScoreSumSqr+=sum*sum;
      sumScoreTotal++;
      // Sum scores use policy 0, so an existing target value is kept and a warning is printed.
      addContent(triad,targetVariable,sum+"", "DERIVED", 0);
    }
  }
  double n=sumScoreTotal;
  double mean=sumScoreSum/n;
  double variance=n/(n-1)*(sumScoreSumSqr/n-mean*mean);
  double k=prop.getAnzVariables();
  double cronbach=1;
  for (String variable:prop.variables)
  {
    VariableProperty vprop=variableProperties.get(variable);
    // Slot 1 of the variable's scale entry receives the item's share of the sum score variance.
    // Alpha is then k/(k-1)*(1 - sum of these shares).
    vprop.scales.get(scaleID)[1]=vprop.variance/variance;
    cronbach-=vprop.scales.get(scaleID)[1];
  }
  cronbach*=k/(k-1);
  prop.cronbachsAlpha=cronbach;
}

/** reads in all questionnaire data, performs most of
  * the cleaning and creates the overall dataset, computes
  * all the Scale Sumscores and writes the dataset
 */
public void createFullDataSet()
{
  Vector<String> emptyVector = new Vector<String>(10);
  for (int i=0;i<10;i++)
  {
    emptyVector.addElement("");
  }
  outstream.println("Starting Process.");
  //reading in information about triad codes
  Vector<Vector<String> > wrongCodesRaw;
  outstream.println("Reading in triad information.");
  wrongCodesRaw=Statik.loadDataMatrix("SingletonData/triadCodeCorrections.txt",'\t','"',false,null);
  wrongCodes=new Hashtable<String,String>();
  triadCodeInformation=new Hashtable<String,Vector<String> >();
  for (Vector<String> v:wrongCodesRaw)
  {
    if (v.elementAt(1).length()>0)
      wrongCodes.put(v.elementAt(0),v.elementAt(1));
    else
      triadCodeInformation.put(v.elementAt(0),v);
  }
  //reading in case processing information
  Vector<Vector<String> > caseProcessingInfoRaw;
  outstream.println("Reading in case processing information.");
  caseProcessingInfoRaw=Statik.loadDataMatrix("SingletonData/caseProcessingInformation.txt",'\t');
  Hashtable<Integer,String> caseProcessing = new Hashtable<>();
  for (Vector<String> v:caseProcessingInfoRaw)
  {
    caseProcessing.put(Integer.valueOf(v.elementAt(0)),v.elementAt(1));
  }
  outstream.println("Reading in column names.");

  Vector<Vector<String> > dat=Statik.loadDataMatrix("SingletonData/rawData.csv",'\t','"',false,"UTF-16");
  // The first header row sets how many raw columns are read from every data row.
  int anzRawColumnNames=dat.elementAt(0).size();
  //now create a hashtable from column name to an Integer
  //containing the column number
  Hashtable<String,Integer> columnNumbers=new Hashtable<String,Integer>();
  for (int k=0; k<anzRawColumnNames; k++)
  {
    //create column name
    String columnName=dat.elementAt(0).elementAt(k)+"/"+dat.elementAt(1).elementAt(k);
    //already saved before?
    if (columnNumbers.containsKey(columnName))
    {
      outstream.println("Doulbe column name: "+columnName+", I'll stop processing.");
      return;
    }
    //add new column number for that column name
    columnNumbers.put(columnName,k);
  }
  outstream.println(""+anzRawColumnNames+" different column names identified from raw data set, all numbered.");
  int anzTotalColumns =anzRawColumnNames; //counter for total columns, both raw and dynamically created
  //column numbers for variables that themself are not in the question list but derived later
  columnNumbers.put("T/Family_Previous_Code",anzTotalColumns++);
  columnNumbers.put("T/Mentor_Previous_Code",anzTotalColumns++);
  columnNumbers.put("T/Parent_Multiple_Mentoring_Code",anzTotalColumns++);
  columnNumbers.put("T/Child_Multiple_Mentoring_Code",anzTotalColumns++);
  columnNumbers.put("T/Mentor_Multiple_Mentoring_Code",anzTotalColumns++);
  //reverse naming of columns, build array, where index represents column number
  String[] columnNamesRaw=new String[columnNumbers.size()];
  // This inverts the map so the index is the column number. It relies on the numbers being 0 to
  // size-1 without gaps.
  for (String s:columnNumbers.keySet()) columnNamesRaw[columnNumbers.get(s)]=s;

  //read in column meta information
  //Format of file is NAME tab scale code tab transformation code
  outstream.println("Reading in column information.");
  Vector<Vector<String> > columnInformationRaw;
  scaleProperties = new Hashtable<>();
  columnInformationRaw=Statik.loadDataMatrix("SingletonData/columnInformation.txt",'\t','"',false,null);
  variableProperties=new Hashtable<>();
  for (Vector<String> vec:columnInformationRaw)
  {
    VariableProperty vp=new VariableProperty(this);
    vp.readScaleCode(vec.elementAt(1),vec.elementAt(0));
    vp.readTransformationCode(vec.elementAt(2));
    variableProperties.put(vec.elementAt(0),vp);
  }
  //add MPI scale
  scaleProperties.put("MPI",new ScaleProperty(this,"MPI"));

  //reading in all the data
  int casenumber;
  //this hashtable contains a table for each triad, and that table contains
  //all values of all responses collected from the various questionnaires
  fullDataSet=new Hashtable<>();
  //this hashtable contains an array for each triad holding, per questionnaire,
  //the case numbers of the filled questionnaires
  filledQuestionaires=new Hashtable<>();
  //contains all full dataset names, mapped to an integer used as their number
  fullDataColumnName=new Hashtable<>();
  //number of columns in full dataset (index of last column +1)
  anzFullDataColumns=0;
  // Rows 0 and 1 are the two header lines that were combined into column names above.
  for (int line=2; line<dat.size(); line++ )
  {
    Vector<String> datarow=dat.elementAt(line);
    //parse row to gain case number and questionnaire number
    casenumber=-1;
    try
    {
      casenumber=Integer.parseInt(datarow.elementAt(0));
    }
    catch(Exception e)
    {
      outstream.println("Non-integer case number found :"+datarow.elementAt(0)+", I'll stop processing.");
      return;
    }
    //check if this case nubmer is a priority case
    String processing = caseProcessing.get(casenumber);
    // Flags are matched as case-insensitive substrings of the processing text. "Code=" is
    // case-sensitive and is read up to the next ';' or the end.
    boolean highPriority=processing!=null && processing.toLowerCase().contains("priorityhigh");
    boolean lowPriority=processing!=null && processing.toLowerCase().contains("prioritylow");
    boolean ignoreDigitSymbol=processing!=null && processing.toLowerCase().contains("ignoreds");
    boolean ignoreRow=processing!=null && processing.toLowerCase().contains("ignoreall");
    String overwriteTriadcode=null;
    if (processing!=null && processing.contains("Code="))
    {
      int ix=processing.indexOf("Code=")+5;
      int end=processing.indexOf(";",ix)==-1?processing.length():processing.indexOf(";",ix);
      overwriteTriadcode=processing.substring(ix,end);
    }
    if (ignoreRow)
    {
      outstream.println("Ignoring case "+casenumber+" by command on case information.");
    }
    //cases below 350 are skipped, as are ignored rows
    if (casenumber<350 || ignoreRow) continue;
    int questionaire=-1;
    try
    {
      String questionaireCode=datarow.elementAt(3); //corresponding field starts with the questionnaire number
      //read questionaire code
      questionaire=Character.isDigit(questionaireCode.charAt(1))?
        Integer.parseInt(questionaireCode.substring(0,2)):
        Integer.parseInt(questionaireCode.substring(0,1));
    }
    catch(Exception e)
    {
      outstream.println("Non-readable questionaire name found in case "+casenumber+", which is:"+datarow.elementAt(3)+", I'll stop processing.");
      return;
    }
    //find out triad code
    String triad="";
    String questionaireTriadMember="U"; //determine variablename prefix
    // The prefix records which member filled the questionnaire; numbers outside these ranges keep
    // "U".
    if ((questionaire>=1 && questionaire<=3) || questionaire==9) questionaireTriadMember="P";
    if ((questionaire>=4 && questionaire<=5) || questionaire==10) questionaireTriadMember="C";
    if ((questionaire>=6 && questionaire<=7)) questionaireTriadMember="M";
    
    // Each questionnaire stores the triad code in a different raw column.
    if (questionaire==1 || questionaire==3) triad=datarow.elementAt(8);
    if (questionaire==2 || questionaire==9) triad=datarow.elementAt(10);
    if (questionaire==4 || questionaire==5 || questionaire==10) triad=datarow.elementAt(9);
    if (questionaire==6) triad=datarow.elementAt(6);
    if (questionaire==7) triad=datarow.elementAt(7);

    //convert difficult triad codes
    if (wrongCodes.containsKey(triad))
    {
      outstream.println("Replaced code "+triad+" by "+wrongCodes.get(triad));
      triad=wrongCodes.get(triad);
    }
    
    //here is the right place to overwrite some triad codes, e.g. to correct parsing errors
    if (overwriteTriadcode!=null)
    {
      triad=overwriteTriadcode;
    }
    //clean triad
    triad=Statik.loescheRandWhitespaces(triad);
    if (triad.length()>0 && !triad.equals("???"))
    {
      if (triad.length()!=9)
        outstream.println("!!! Triad code found which is not of length 9 in case "+casenumber+", which is: "+triad);
      //capitalize the first letter of each three-letter block of the triad code; a shorter code stays as it is
      if (triad.length()>=9)
        triad=triad.substring(0,1).toUpperCase()+triad.substring(1,3).toLowerCase()+triad.substring(3,4).toUpperCase()+triad.substring(4,6).toLowerCase()+triad.substring(6,7).toUpperCase()+triad.substring(7,9).toLowerCase();
      // The capitalising step turns a placeholder block into "Xxx", so it is restored to upper
      // case here.
      triad=triad.replaceAll("Xxx","XXX");
      outstream.println("Ready to work with triad "+triad+", questionaire "+questionaire+", case number "+casenumber);
      // The correction table is checked again because its keys may only match the normalised
      // spelling.
      if (wrongCodes.containsKey(triad))
      {
        outstream.println("After capitalizing correctly, replaced code "+triad+" by "+wrongCodes.get(triad));
        triad=wrongCodes.get(triad);
      }
      //save triad and questionnaire in list of filled responses
      String[] filledQuestionaire=filledQuestionaires.get(triad);
      if (filledQuestionaire==null)
      {
        //first entry for this triad, create array
        filledQuestionaire=new String[11];
        filledQuestionaires.put(triad,filledQuestionaire);
      }
      //if filledquestionaires[questionnaire]==null then fill with
      //case number
      //if there is already a value, add case to list
      filledQuestionaire[questionaire]=filledQuestionaire[questionaire]==null||filledQuestionaire[questionaire].length()==0?
        casenumber+"":
        filledQuestionaire[questionaire]+";"+casenumber;
      //safe these values into full data set under the correct column names
      Hashtable<String,String> row=fullDataSet.get(triad);
      if (row==null)
      {
        row=new Hashtable<String,String>();
        fullDataSet.put(triad,row);
      }
      Vector<String> triadCodeInfo=triadCodeInformation.containsKey(triad)?triadCodeInformation.get(triad):emptyVector;
      // -1 keeps the first value silently for every later questionnaire of the triad. For triads
      // without information, emptyVector supplies "" at indices 2 to 6, and those values are
      // dropped as missing.
      addContent(triad,"T/Family_Previous_Code",triadCodeInfo.elementAt(2),-1);
      addContent(triad,"T/Mentor_Previous_Code",triadCodeInfo.elementAt(3),-1);
      addContent(triad,"T/Parent_Multiple_Mentoring_Code",triadCodeInfo.elementAt(4),-1);
      addContent(triad,"T/Child_Multiple_Mentoring_Code",triadCodeInfo.elementAt(5),-1);
      addContent(triad,"T/Mentor_Multiple_Mentoring_Code",triadCodeInfo.elementAt(6),-1);
      for (int i=0; i<anzRawColumnNames; i++)
      {
        String fullDataColName=questionaireTriadMember+"/"+columnNamesRaw[i];
        //read this column's content
        String content=Statik.loescheRandWhitespaces(datarow.elementAt(i));
        //ignore Digit Symbol test data, if that is problematic
        if (ignoreDigitSymbol && fullDataColName.contains("Digit Symbol Test")) content="";
        //ignore missing
        if (content.length()>0) //write new value?
        {
          boolean existsAlready=row.containsKey(fullDataColName);
          if (existsAlready) //already filled, deserved warning?
          {
            String oldEntry=row.get(fullDataColName);
            // A differing value is only reported for cases without a priority flag.
            if (!oldEntry.equals(content) && !lowPriority && !highPriority)
            outstream.println("!!! Case "+casenumber+", found already filled, different data entry with priority assignment for "+triad+", questionaire "+questionaire+", column = "+fullDataColName+", now has \""+row.get(fullDataColName)+"\" instead of \""+content+"\".");
          }
          // High priority overwrites, low priority keeps the existing value silently, and no flag
          // keeps the existing value and warns.
          addContent(triad,fullDataColName,content,highPriority?1:lowPriority?-1:0);
        }
      }
    }
    else
    {
      if (triad.equals("???"))
        outstream.println("I skip ??? dyad code at case "+casenumber);
    }
  }


  //adding demographic information
  outstream.println("Adding demographic data.");
  Vector<Vector<String> > demoDat=Statik.loadDataMatrix("SingletonData/triadDemographics.txt",'\t','"',false,null);
  // Row 0 holds the demographic column names and column 0 holds the triad code.
  for (int i=1; i<demoDat.size(); i++)
  {
    String triad=demoDat.elementAt(i).elementAt(0);
    if (wrongCodes.containsKey(triad)) triad=wrongCodes.get(triad);
    //triad codes need to be of length 9, otherwise ignore!
    if (triad.length()==9)
    {
      //capitalize the first letter of each three-letter block of the triad code
      triad=triad.substring(0,1).toUpperCase()+triad.substring(1,3).toLowerCase()+triad.substring(3,4).toUpperCase()+triad.substring(4,6).toLowerCase()+triad.substring(6,7).toUpperCase()+triad.substring(7,9).toLowerCase();
      triad=triad.replaceAll("Xxx","XXX");
    if (wrongCodes.containsKey(triad)) triad=wrongCodes.get(triad);
    }
    // Only triads that already have questionnaire data receive demographics.
    if (triad.length()==9 && fullDataSet.containsKey(triad))
    {
      //add demographic information to full data set
      for (int j=1;j<demoDat.elementAt(i).size();j++)
      {
        String content=demoDat.elementAt(i).elementAt(j);
        if (content!=null && !isMissing(content))
        {
          String columnName="T/"+demoDat.elementAt(0).elementAt(j);
          // Demographic values overwrite any earlier value in the same column.
          addContent(triad,columnName,content,null,1);
        }
      }
    } //if(triad length==9 &&..)
    else
    {
      outstream.println("Ignoring triad "+triad+" in demographic informations.");
    }
  }

  //compute descriptives
  outstream.println("Computing variable meta information.");
  computeAllVariableDescriptives();

  //get ready for scaling
  outstream.println("Starting to compose scales.");
  //iterate over a copy of the scale IDs, since filling scales may add new scales
  String[] scaleNames=new String[scaleProperties.size()];
  scaleProperties.keySet().toArray(scaleNames);
  for (String scaleID:scaleNames)
  {
    ScaleProperty scaleProp=scaleProperties.get(scaleID);
    boolean isDigitSymbol=scaleID.endsWith("DS"); //is this digit symbol data?
    // These IDs get descriptives only and no sum score.
    boolean isNoScale=scaleID.endsWith("DE") || scaleID.endsWith("DS") || scaleID.equals("CAC") ||scaleID.equals("MAC") ||scaleID.equals("CHECK") ||scaleID.equals("NONE")||scaleID.equals("BK") || scaleID.equals("PGEE") || scaleID.equals("MPI");
    //compute summary statistics and scale values for any triad, but
    //only once for each scale
    for (String triad : fullDataSet.keySet())
    {
      Hashtable<String,String> row = fullDataSet.get(triad);
      if (row==null) continue;
      if (isDigitSymbol)
      {
        // The first character of the scale ID is the member prefix used in the derived column
        // names.
        Character member = scaleID.charAt(0); //remember member M, P or C
        //is digit symbol test, compute summary statistics, but not scale sums
        double sum=0,sumsqr=0;
        int correct=0,total=0;
        for (String columnName:scaleProp.variables)
        {
          String value=row.get(columnName);
          if (value!=null)
          {
            //this question was answered
            if (columnName.contains("[ms]"))
            {
              //this is not a category but a ms value
              double time=Double.parseDouble(value);
              sum+=time;
              sumsqr+=time*time;
            }
            else
            {
              //correct answer contained in variable name last digit
              int correctAnswer = Integer.parseInt(""+columnName.charAt(columnName.length()-1));
              if (correctAnswer==Integer.parseInt(value)) correct++;
              total++;
            }
          }
        }
        if (total>1) //only remove outliers, if more than 1 data point is left
        {
          //estimate mean and stdv to detect outliers
          double mean=sum/total;
          // This is the sample variance written as sumsqr/(n-1) - n*mean²/(n-1).
          double var=sumsqr/(total-1)-total*mean*mean/(total-1);
          double stdv=Math.sqrt(var);
          //compute summary statistics ignoring outliers
          //exclude all times <300ms and >3SD and their associated correct/incorrect results
          HashSet<String> deleteAnswer = new HashSet<>(); //stores the column name prefixes of the answers that should be removed afterwards
          for (String columnName:scaleProp.variables)
          {
            String value=row.get(columnName);
            if (value==null || !columnName.contains("[ms]")) continue;
            double time=Double.parseDouble(value);
            // A time is dropped when it is more than 3 SD above the mean or under 300 ms; fast
            // times are only caught by the 300 ms limit.
            if ((time-mean)/stdv>3 || time<300)
            {
              sum-=time;
              sumsqr-=time*time;
              // The prefix up to the '/' found from index 3 onward links a time column to its
              // answer column.
              deleteAnswer.add(columnName.substring(0,columnName.indexOf("/",3)));
            }
          }
          //delete to be deleted answers from correct/total
          for (String columnName:scaleProp.variables)
          {
            if (columnName.contains("[ms]")) continue;
            String value=row.get(columnName);
            String toBeDeleted=null;
            // The answer column matches a dropped time through this shared prefix.
            for (String s:deleteAnswer) if (columnName.startsWith(s)) toBeDeleted=s;
            if (toBeDeleted!=null)
            {
              // Removing the prefix means each dropped time removes at most one answer.
              deleteAnswer.remove(toBeDeleted);
              int correctAnswer = Integer.parseInt(""+columnName.charAt(columnName.length()-1));
              if (correctAnswer==Integer.parseInt(value)) correct--;
              total--;
            }
          }
          mean=sum/total;
          var=sumsqr/(total-1)-total*mean*mean/(total-1);
          double percentCorrect = (double) correct/total;
          // For example, 20 correct of 20 becomes 20/21 ≈ 0.952. The stored percent correct
          // further down still uses the unadjusted ratio.
          if (percentCorrect==1) percentCorrect = 1.0*correct / (total+1); //count one more answer to avoid a rate of exactly one
          //compute diffusion parameters and save them for this member
          double[] diffusionParameter=new double[3];
          // Milliseconds are converted to seconds, and the variance to seconds squared.
          Statik.ezDiffusionParameter(mean/1000,var/1e6,percentCorrect,0.1,diffusionParameter);
          addContent(triad,member+"/Digit Symbol Mean Reaction Time",mean+"","DERIVED",-1);
          addContent(triad,member+"/Digit Symbol Variance Reaction Time",var+"","DERIVED",-1);
          addContent(triad,member+"/Digit Symbol Percent Correct",(double)correct/total+"","DERIVED",-1);
          addContent(triad,member+"/Digit Symbol Drift Rate",diffusionParameter[0]+"","DERIVED",-1);
          addContent(triad,member+"/Digit Symbol Boundary Separation",diffusionParameter[1]+"","DERIVED",-1);
          addContent(triad,member+"/Digit Symbol Nondecision Time",diffusionParameter[2]+"","DERIVED",-1);
        }
        //end digit symbol separate handling
      }
    } //for all triads
    if (!isNoScale) //all scales but the disabled ones!
    {
      fillScale(scaleID,scaleID.charAt(0)+"/"+scaleID+" Scale Sumscore");
    } //not disabled scale
  } //for all scales

  //now that all the derived scales are added, recompute descriptive statistics
  computeAllVariableDescriptives();

  //calculate MPI
  double[] weights = {
    -0.06873,-0.37989, 0.08151, 0.02774, 0.32103, 0.26842,
     0.03116,-0.04385, 0.18078,-0.52374, 0.22490, 0.55496};
  double[] weights2= {
    -0.11599,-0.57262, 0.19138, 0.11796, 0.27027, 0.30369,
     0.13734, 0.25600,-0.03070,-0.58850, 0.10564};
  double[] centerForeign={0,0,0,0,0,0,0,0,0,0,0,0};
  double[] rangeForeign ={1,2,2,2,2,2,2,2,2,2,2,2};
  double[] centerOur={0,-3, 9, 6,  6,-6,-6,6,6,-6,0,0};
  double[] rangeOur={1,12,20,16,16,16,16,16,16,16,16,2};

  String[] cols={"M/DE31/Anzahl Kinder P+E","MEX","MOP","MCO","MNE","MAG","MCGEX","MCGOP","MCGCO","MCGNE","MCGAG","M/DE29/Sexuelle Orientierung PE"};
  // Entries 1 to 10 become sum score columns, for example "M/MEX Scale Sumscore".
  for (int c=1; c<11; c++) cols[c]="M/"+cols[c]+" Scale Sumscore";
  double weightsum=0;
  for (int w=0; w<weights.length; w++) weightsum+=Math.abs(weights[w]);
  double weightsum2=0;
  for (int w=0; w<weights2.length; w++) weightsum2+=Math.abs(weights2[w]);
  outstream.println("\r\n\t"+Statik.matrixToString(weights));
  for (String triad:fullDataSet.keySet())
  {
    Hashtable<String,String> row=fullDataSet.get(triad);
    if (row==null) continue;
    // With the last item present, all 12 weights and the first intercept apply; without it, the 11
    // values in weights2 and the second intercept apply.
    boolean hasLast=!isMissing(row.get(cols[cols.length-1]));
    outstream.print("\r\n"+triad+"\t");
    double score=0;
    double wsum=0;
    for (int col=0; col<(hasLast?cols.length:cols.length-1); col++)
    {
      String content=row.get(cols[col]);
      double value=isMissing(content)?Double.NaN:Double.parseDouble(content);
      if (cols[col].startsWith("M/DE29")) //recode the categories to -1, 0 or 1
      {
        if (isMissing(content) || value>5) value=Double.NaN;
        else if(value==2) value=-1;
        else if(value==1||value==5||value==4) value=1;
        else if(value==3) value=0;
      }
      else
      {
        //linearly transform the value into foreign range
        value=((value-centerOur[col])/rangeOur[col])*rangeForeign[col]+centerForeign[col];
      }
      if (!Double.isNaN(value))
      {
        score+=value*(hasLast?weights:weights2)[col];
        wsum+=Math.abs((hasLast?weights:weights2)[col]);
      }
      outstream.print(""+value+"\t");
    }
    if (!hasLast) outstream.print("\t");
    // This scales up to the full weight when some items are missing, as in fillScale.
    score=score*((hasLast?weightsum:weightsum2)/wsum);
    score+=(hasLast?-0.060779:-0.38435);
    outstream.print(""+score);
    addContent(triad,"M/MPI Score",score+"","DERIVED",-1);
  }

  outstream.println("\r\nComputing variable meta information, 2nd run for derived values.");
  computeAllVariableDescriptives();

  outstream.println("\r\nThe following scales/categories were used:");
  outstream.println("ID\tParticipants\tVariables\tCronbach's alpha");
  for (String scaleID:scaleProperties.keySet())
  {
    outstream.println(""+scaleID+"\t"+scaleProperties.get(scaleID).getAnzTriads()+"\t"+scaleProperties.get(scaleID).variables.size()+"\t"+scaleProperties.get(scaleID).cronbachsAlpha);
  }

  //writing dataset
  String[] fullDataColumnNameArray=new String[anzFullDataColumns];
  // The array is sorted by name, so output order does not follow the assigned column numbers;
  // those numbers only serve as a count here.
  fullDataColumnName.keySet().toArray(fullDataColumnNameArray);
  Arrays.sort(fullDataColumnNameArray); //only for easing handling of the data afterwords
  //print
  outstream.println("\r\nFull data set has "+anzFullDataColumns+" columns and "+fullDataSet.size()+" rows in total.");

  //print summary of overall data to terminal
  //that is easy, we have the filledquestionaires array!
  outstream.println("\r\n\r\nThe following questionaires have been started:\r\nTriad\t1_Parent\t2_Parten WL\t3_Parent Add\t4_Mentee\t5_Mentee WL\t6_Mentor\t7_Mentor WL\t8_unused\t9_Parent WL Add\t10_Child supplement");
  for (String triad:filledQuestionaires.keySet())
  {
    String[] filledQuestionaire = filledQuestionaires.get(triad);
    outstream.print(""+triad+"\t");
    for (int q=1;q<filledQuestionaire.length;q++)
    {
      outstream.print(""+(filledQuestionaire[q]==null?"":filledQuestionaire[q])+(q==filledQuestionaire.length-1?"\r\n":"\t"));
    }
  }

  //write and check anonymisation codes
  anonymisationCode=new Hashtable<>();
  HashSet<String> codes=new HashSet<>();
  try
  {
    Vector<Vector<String> > anonymisationRaw = Statik.loadDataMatrix("SingletonData/anonymisation.txt",'\t','"',false,null);
    for (Vector<String> vec:anonymisationRaw)
    {
      anonymisationCode.put(vec.elementAt(0),vec.elementAt(1));
      codes.add(vec.elementAt(1));
    }
  }
  catch(Exception e)
  {
    outstream.println("Error reading anonymisation.");
  }
  for (String triad:fullDataSet.keySet())
  {
    if (!anonymisationCode.containsKey(triad))
    {
      outstream.println("No anonymisation code for "+triad+", using trapdoor.");
      int code=0;
      // The fallback code is a character-weighted sum, each term below 1000, and is then shifted
      // into 1000 and above.
      for (int pos=0;pos<triad.length();pos++) code+=((7+pos)*triad.charAt(pos))%1000;
      code+=1000;
      while (codes.contains(""+code)) code=(((code+1)-1000)%1000)+1000;
      codes.add(""+code);
      anonymisationCode.put(triad,code+"");
    }
  }

  //write full data set
  outstream.println("\r\nWriting Dataset...");
  try
  {
    BufferedWriter w=new BufferedWriter(new FileWriter("SingletonData/fullDataSet.csv"));
    //write column names
    w.write("Triad\t");
    for (int col=0;col<anzFullDataColumns;col++)
    {
      w.write(fullDataColumnNameArray[col]+"\t");
    }
    w.write("\r\n");
    //write one row per triad, identified by its anonymous code
    for (String triad : fullDataSet.keySet())
    {
      //get new anonymous triad code
      String newTriad=anonymisationCode.get(triad);
      w.write(newTriad+"\t");
      Hashtable<String,String> row=fullDataSet.get(triad);
      for (int col=0;col<anzFullDataColumns;col++)
      {
        //get data
        String columnName=fullDataColumnNameArray[col];
        String content=row.get(columnName);
        // These columns hold triad codes and are replaced by anonymous codes. A field may hold
        // several 9-character codes joined together.
        if (content!=null && content.length()>0 && (columnName.contains("Code") || columnName.equals("T/Parent equals") || columnName.equals("T/Mentor equals") || columnName.equals("T/Child equals")))
        {
          //this variable contains triad codes, do conversion
          //clean triad codes field
          if (wrongCodes.containsKey(content))
          {
            content=wrongCodes.get(content);
          }
          content=Statik.loescheRandWhitespaces(content);
          // A length that is not a multiple of 9 becomes the placeholder "XXXXXXXXX", which is
          // then looked up like any other code.
          if (content.length()%9!=0)
            {outstream.println("!!! Triad code(s) found in saving data set, which lengths' are not divisible by 9, which is: "+content); content="XXXXXXXXX"; }
          //capitalize the first letter of each three-letter block of each triad code
          for (int j=0;j<content.length();j+=9)
            content=content.substring(0,j)+content.substring(j,j+1).toUpperCase()+content.substring(j+1,j+3).toLowerCase()+content.substring(j+3,j+4).toUpperCase()+content.substring(j+4,j+6).toLowerCase()+content.substring(j+6,j+7).toUpperCase()+content.substring(j+7,j+9).toLowerCase()+content.substring(j+9);
          content=content.replaceAll("Xxx","XXX");
          if (wrongCodes.containsKey(content))
          {
            outstream.println("After capitalizing correctly, replaced code "+content+" by "+wrongCodes.get(content));
            content=wrongCodes.get(content);
          }
          String newContent=""; //use this for gathering new data
          //lookup replacements in anonymous codes table
          for (int j=0;j<content.length()/9;j++)
          {
            String olds=content.substring(j*9,j*9+9);
            String news=anonymisationCode.get(olds);
            if (news==null) outstream.println("Code "+olds+" not identified.");
            // An unknown code appends the text "null" to the field.
            newContent+=news;
          }
          content=newContent;
        }
        content=content==null?"":content.replaceAll("\n"," / "); //multi-line is not readable, so replace line breaks by " / "
        content=content.replaceAll("\r",""); //multi-line is not readable, so delete
        content=content.replaceAll("\t"," "); //a tab would shift the following columns, so write a space
        w.write((content==null?"":content)+"\t");
      }
      w.write("\r\n");
    }
    w.flush();
    w.close();
  }
  catch(IOException e)
  {
    System.out.println("Error saving dataset: "+e);
  }

  //write big correlation matrix for all relevant variables
  outstream.println("Computing big correlation matrix.");
  ArrayList<String> vars = new ArrayList<>();
  vars.add("T/Distance[km]");
  vars.add("T/Duration [months]");
  vars.add("M/MPI Score");
  vars.add("C/DE16/Zufriedenheit Patenschaft K");
  String[] varsA = new String[vars.size()];
  vars.toArray(varsA);
  double[][] cor=correlationMatrix(varsA);
  outstream.println();
  for (String s:vars) outstream.print(s+"\t");
  outstream.println("\r\n"+Statik.matrixToString(cor));
  outstream.println("Finished.");
}

/** compute Pearson correlation matrix for all pairs of set variables
  */
public double[][] correlationMatrix(String[] variables)
{
  int anzVar=variables.length;
  double[][] mean1=new double[anzVar][anzVar];
  double[][] mean2=new double[anzVar][anzVar];
  double[][] var1=new double[anzVar][anzVar];
  double[][] var2=new double[anzVar][anzVar];
  double[][] cor=new double[anzVar][anzVar];
  double[][] totalPairs=new double[anzVar][anzVar];
  //compute statistics over all triads
  for (String triad:fullDataSet.keySet())
  {
    Hashtable<String,String> row=fullDataSet.get(triad);
    for (int i=0;i<anzVar;i++)
    {
      // This is pairwise deletion: each pair only uses triads where both variables are present.
      if (!row.containsKey(variables[i])) continue;
      for (int j=i+1;j<anzVar;j++)
      {
        if (!row.containsKey(variables[j])) continue;
        //add pair of values to the statitics
        double v1=Double.NaN;
        double v2=Double.NaN;
        try
        {
          v1=Double.parseDouble(row.get(variables[i]));
          v2=Double.parseDouble(row.get(variables[j]));
        }
        catch (Exception e)
        {
          outstream.println("Failed to parse number "+row.get(variables[i]));
          continue;
        }
        mean1[i][j]+=v1;
        mean2[i][j]+=v2;
        var1[i][j]+=v1*v1;
        var2[i][j]+=v2*v2;
        cor[i][j]+=v1*v2;
        totalPairs[i][j]+=1;
      }
    }
  }
  //compute true correlation from given statistics
  for (int i=0;i<anzVar;i++)
  {
    for (int j=i+1;j<anzVar;j++)
    {
      double n=totalPairs[i][j];
      mean1[i][j]/=n;
      mean2[i][j]/=n;
      // These are sample variances and covariance with the same n/(n-1) correction as in
      // computeAllVariableDescriptives.
      var1[i][j]=n/(n-1)*(var1[i][j]/n-mean1[i][j]*mean1[i][j]);
      var2[i][j]=n/(n-1)*(var2[i][j]/n-mean2[i][j]*mean2[i][j]);
      cor[i][j]=n/(n-1)*(cor[i][j]/n-mean1[i][j]*mean2[i][j]);
      cor[i][j]/=Math.sqrt(var1[i][j]*var2[i][j]);
    }
  }
  //fill diagonal to ensure (floating) 1.0
  for (int i=0;i<anzVar;i++) cor[i][i]=1.0;
  //fill lower triangle to simulate proper symmetry
  for (int i=0;i<anzVar;i++)
  {
    for (int j=i+1;j<anzVar;j++)
    {
      cor[j][i]=cor[i][j];
    }
  }
  return cor;
}

/**main method to start calculations
 */
public static void main(String[] args)
{
  BiffyDataset dataset = new BiffyDataset();
  dataset.createFullDataSet();
}
}
