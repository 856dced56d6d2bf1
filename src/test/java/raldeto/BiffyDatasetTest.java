/*
 * Writes a set of input files into SingletonData, runs createFullDataSet with its log captured,
 * then checks fullDataSet.csv and the in-memory results: one anonymised row per triad, reversed
 * and recoded scale items, rescaled sum scores, Cronbach's alpha, conflict handling by case
 * priority, stopping on a bad case number, and correlations. run rewrites every input before each
 * case and removeFiles deletes the directory afterwards, so each case starts from the same files.
 */
package raldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class BiffyDatasetTest
{
  static final File DIR=new File("SingletonData");
  //mentor rows (questionnaire 6, triad code in column 6): scale MEX = E1, -E2, E3 where E3 maps x to 1
  //and 9 to missing, digit symbol answers and times for the first triad, whose code is corrected,
  //a quoted answer with a tab for the third; parent rows (questionnaires 1 and 3, triad code in
  //column 8) give P1 twice, cases 352 and 354 are flagged
  static final String DATA=row("350","6_M",6,"AbcDefGhX","5","1","2","","3","500","2","700","4","200")
    +row("357","6_M",6,"JklMnoPqr","5","3","9")
    +row("358","6_M",6,"StuVwxYza","4","3","x","\"one\ttwo\"")
    +row("351","1_P",8,"abcdefghi","","","","1")
    +row("352","3_P",8,"abcdefghi","","","","2")
    +row("353","1_P",8,"JklMnoPqr","","","","1")
    +row("354","3_P",8,"JklMnoPqr","","","","2")
    +row("355","1_P",8,"StuVwxYza","","","","1")
    +row("356","3_P",8,"StuVwxYza","","","","2");
  BiffyDataset ds=new BiffyDataset();
  ByteArrayOutputStream out=new ByteArrayOutputStream();

  /**
   * Lays out one 21-column tab row like the rawData header: case number in column 0, questionnaire
   * in column 3, triad code in column col, and items from column 11 on.
   */
  static String row(String caseNr,String q,int col,String triad,String... items)
  {
    String[] c=new String[21];
    Arrays.fill(c,"");
    c[0]=caseNr;
    c[3]=q;
    c[col]=triad;
    System.arraycopy(items,0,c,11,items.length);
    return String.join("\t",c)+"\r\n";
  }

  static void write(String name,String text) throws Exception
  {
    // Only the .csv file is written in UTF-16; the rest use the platform default charset.
    Files.write(new File(DIR,name).toPath(),name.endsWith(".csv")?text.getBytes(StandardCharsets.UTF_16):text.getBytes());
  }

  void run(String data) throws Exception
  {
    DIR.mkdir();
    // The first line maps AbcDefGhX to AbcDefGhi; the second gives AbcDefGhi a fifth field joining
    // the other two codes, which appears anonymised as A25491.
    write("triadCodeCorrections.txt","AbcDefGhX\tAbcDefGhi\r\nAbcDefGhi\t\t\t\tJklMnoPqrStuVwxYza\t\t\r\n");
    // Flagged cases win conflicts: 352 marked high overrides 351 for AbcDefGhi, 354 marked low
    // loses to 353, and the unflagged clash of 355 and 356 is only logged.
    write("caseProcessingInformation.txt","352\tpriorityhigh\r\n354\tprioritylow\r\n");
    // Two header rows, item names and item codes; together with the questionnaire letter they form
    // keys such as M/E1/a and P/T8Code/.
    write("rawData.csv","N\ts\te\tQ\tx\ty\tT6Code\tT7\tT8Code\tT9\tT10\tE1\tE2\tE3\tP1\tD1\tD1\tD2\tD2\tD3\tD3\r\n"
      +"\t\t\t\t\t\t\t\t\t\t\ta\tb\tc\td\t3\t[ms]\t2\t[ms]\t4\t[ms]\r\n"+data);
    // A leading minus reverses an item in its scale, and the third field recodes x to 1 and 9 to
    // missing.
    write("columnInformation.txt","M/E1/a\tMEX\t\r\nM/E2/b\t-MEX\t\r\nM/E3/c\tMEX\tx=1;9=MISS\r\nM/D1/3\tMDS\t\r\n"
      +"M/D1/[ms]\tMDS\t\r\nM/D2/2\tMDS\t\r\nM/D2/[ms]\tMDS\t\r\nM/D3/4\tMDS\t\r\nM/D3/[ms]\tMDS\t\r\n");
    write("triadDemographics.txt","Triad\tDistance[km]\tDuration [months]\r\nAbcDefGhi\t1\t2\r\nJklMnoPqr\t2\t1\r\nStuVwxYza\t3\t6\r\n");
    // Only two triads get names here, so StuVwxYza falls back to a numeric code.
    write("anonymisation.txt","AbcDefGhi\tA1\r\nJklMnoPqr\tA2\r\n");
    ds.outstream=new PrintStream(out,true);
    ds.createFullDataSet();
  }

  @After
  public void removeFiles()
  {
    File[] files=DIR.listFiles();
    if (files!=null) for (File f:files) f.delete();
    DIR.delete();
  }

  @Test
  public void writesOneAnonymousRowPerTriadWithScores() throws Exception
  {
    run(DATA);
    List<String> lines=Files.readAllLines(new File(DIR,"fullDataSet.csv").toPath());
    String[] head=lines.get(0).split("\t");
    Map<String,Map<String,String> > rows=new HashMap<>();
    for (String line:lines.subList(1,lines.size()))
    {
      // Limit -1 keeps trailing empty fields, so every row must have the header's column count.
      String[] f=line.split("\t",-1);
      assertEquals(lines.get(0).split("\t",-1).length,f.length);
      Map<String,String> row=new HashMap<>();
      for (int i=1;i<head.length;i++) row.put(head[i],f[i]);
      rows.put(f[0],row);
    }
    //5491 is the trapdoor code of StuVwxYza
    assertEquals(new HashSet<>(Arrays.asList("A1","A2","5491")),rows.keySet());
    assertEquals(4,lines.size());
    // None of the raw triad codes may appear anywhere in the written file.
    assertFalse(String.join("",lines).toLowerCase().matches(".*(ghi|pqr|yza).*"));
    Map<String,String> a=rows.get("A1"),b=rows.get("A2"),c=rows.get("5491");
    assertEquals("A1",a.get("P/T8Code/"));
    assertEquals("A25491",a.get("T/Parent_Multiple_Mentoring_Code"));
    assertEquals("1",c.get("M/E3/c"));
    assertEquals("",b.get("M/E3/c"));
    assertEquals("6",c.get("T/Duration [months]"));
    // The tab inside the quoted answer is written as a space.
    assertEquals("one two",c.get("M/P1/d"));
    //E1-E2+E3, the second rescaled by 3/2 for its missing E3
    assertEquals("6.0",a.get("M/MEX Scale Sumscore"));
    assertEquals("3.0",b.get("M/MEX Scale Sumscore"));
    assertEquals("2.0",c.get("M/MEX Scale Sumscore"));
    //only the MEX sum score enters the MPI: weights2, scaled up to their total 2.69009
    assertEquals(-9/6.0*2.69009-0.38435,Double.parseDouble(a.get("M/MPI Score")),1e-9);
    assertEquals(-5/6.0*2.69009-0.38435,Double.parseDouble(c.get("M/MPI Score")),1e-9);
    //the 200 ms answer is dropped
    assertEquals("600.0",a.get("M/Digit Symbol Mean Reaction Time"));
  }

  @Test
  public void computesCronbachsAlpha() throws Exception
  {
    run(DATA);
    //item variances 1/3, 4/3, 1/2 and sum score variance of 6, 3, 2 is 13/3: 3/2*(1-(13/6)/(13/3))
    assertEquals(0.75,ds.scaleProperties.get("MEX").cronbachsAlpha,1e-12);
    //scale, triads with data, variables: each derived variable is registered once
    assertTrue(out.toString().contains("\nMDS\t1\t6\t"));
    assertTrue(out.toString().contains("\nDERIVED\t3\t8\t"));
  }

  @Test
  public void resolvesConflictsByPriorityAndStopsOnBadCaseNumber() throws Exception
  {
    run(DATA);
    assertEquals("2",ds.fullDataSet.get("AbcDefGhi").get("P/P1/d"));
    assertEquals("1",ds.fullDataSet.get("JklMnoPqr").get("P/P1/d"));
    assertEquals("1",ds.fullDataSet.get("StuVwxYza").get("P/P1/d"));
    String log=out.toString();
    assertTrue(log.contains("!!! Case 356, found already filled"));
    assertTrue(log.contains("!!! Triad StuVwxYza column \"P/P1/d\" already set"));
    assertFalse(log.matches("(?s).*(Case 35[24],|Triad (AbcDefGhi|JklMnoPqr) column).*"));
    out.reset();
    // The unparsable case number ends processing before demographics are added.
    run(DATA+row("35x","6_M",6,"AbcDefGhi"));
    assertTrue(out.toString().contains("Non-integer case number found :35x, I'll stop processing."));
    assertFalse(out.toString().contains("Adding demographic data."));
  }

  @Test
  public void keepsShortTriadCodesAndSkipsQuestionnairesWithoutTriadColumn() throws Exception
  {
    // Row 359 belongs to questionnaire 8, which has no triad column, so its data must not appear;
    // the five-letter code Short stays a key as it is.
    run(DATA+row("359","8_X",6,"AbcDefGhi","1")+row("360","6_M",6,"Short","2"));
    assertEquals("2",ds.fullDataSet.get("Short").get("M/E1/a"));
    assertFalse(ds.fullDataSet.get("AbcDefGhi").containsKey("U/E1/a"));
    assertTrue(out.toString().contains("Finished."));
  }

  @Test
  public void correlatesVariables() throws Exception
  {
    run(DATA);
    // Distances 1, 2, 3 and durations 2, 1, 6 over the three triads.
    double[][] r=ds.correlationMatrix(new String[]{"T/Distance[km]","T/Duration [months]"});
    //deviations (-1,0,1) and (-1,-2,3): 4/sqrt(2*14)
    assertEquals(4/Math.sqrt(28),r[0][1],1e-12);
    assertEquals(r[0][1],r[1][0],0);
  }
}
