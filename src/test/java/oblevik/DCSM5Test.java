/*
 * Checks DCSM5's model moments, their parameter derivatives, the estimators and the power routines
 * against hand-computed values, central finite differences and each other. F, M and err supply a
 * fixed factor covariance, factor means and error variances shared by most cases, and PAT gives
 * two 0/1 patterns for the attrition variants. DCSM5 keeps static state: rand is reseeded before
 * any simulation so results repeat, and simulatePower leaves LASTBIAS, lastParameterDistribution
 * and lastLLRDistribution behind for inspection.
 */
package oblevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class DCSM5Test
{
  /**
   * Symmetric 4x4 matrix passed as the factor covariance; M holds the matching means and each PAT
   * row has five 0/1 entries, the second with zeros at positions 2 and 4.
   */
  private static final double[][] F = {{1,0.3,0.2,0},{0.3,0.5,0,0.1},{0.2,0,1,0.3},{0,0.1,0.3,0.5}};
  private static final double[] M = {1,0.5,2,0.3};
  private static final int[][] PAT = {{1,1,1,1,1},{1,1,0,1,0}};

  /**
   * Every one of the meas error variances is 0.5, so the length has to match the number of
   * measurements in the moment arrays.
   */
  private static double[] err(int meas)
  {
    final double[] e = new double[meas];
    Arrays.fill(e,0.5);
    return e;
  }

  @Test
  public void modelMomentsAreStructureTimesFactorCovariancePlusError()
  {
    final double[][] sigma = new double[4][4];
    final double[] mu = new double[4];
    // sigma and mu are filled in place; the first entries show the rule, factor variance 1 plus
    // error 0.1 giving 1.1, and the first mean equal to the first factor mean 1.
    DCSM5.computeModelCovAndMean(sigma,mu,0.5,0.4,0.2,0.3,
            new double[][] {{1,0,0.5,0},{0,2,0,0},{0.5,0,1,0},{0,0,0,1}},new double[] {1,2,3,4},new double[] {0.1,0.2,0.3,0.4});
    final double[][] expected = {{1.1,0.5,0.6,0.5},{0.5,1.2,0.45,0.55},{0.6,0.45,2.69,0.36},{0.5,0.55,0.36,1.77}};
    for (int i=0;i<4;i++) assertArrayEquals(expected[i],sigma[i],1e-12);
    assertArrayEquals(new double[] {1,3,3.1,5.5},mu,1e-12);
  }

  @Test
  public void derivativeLayersAndLikelihoodDerivativesMatchFiniteDifferences()
  {
    final double[][] c = new double[10][10];
    final double[] mean = new double[10];
    // The data moments come from parameters other than the evaluation point 0.5, 0.4, 0.1, 0.2, so
    // the likelihood derivatives checked below are not trivially zero.
    DCSM5.computeModelCovAndMean(c,mean,0.6,0.3,0.1,0.1,F,M,err(10));
    final double h = 1e-5;
    for (int par=0;par<2;par++)
    {
      final double[][][] l = new double[3][][];
      final double[][] mu = new double[3][];
      for (int k=0;k<3;k++)
      {
        // d runs over -h, 0 and +h; par 0 moves the fourth argument and par 1 the first, so the
        // branch below pairs each with the matching structure derivative.
        final double d = (k-1)*h;
        l[k] = new double[10][10];
        mu[k] = new double[10];
        DCSM5.computeModelCovAndMean(l[k],mu[k],0.5+par*d,0.4,0.1,0.2+(1-par)*d,F,M,err(10));
      }
      final double[][][] sigma = new double[3][10][10];
      final double[][] muL = new double[3][10];
      final double[][][] s = new double[3][10][4];
      if (par==DCSM5.GAMMAY) DCSM5.computeStructureWRTGamma(s,0.5,0.4,0.1,0.2);
      else DCSM5.computeStructureWRTBeta(s,0.5,0.4,0.1,0.2);
      // Layer 0 must equal the unshifted moments, layer 1 the central difference (f(+h)-f(-h))/2h
      // and layer 2 (f(+h)-2f(0)+f(-h))/h², whose division by h² explains the looser 1e-3
      // tolerance.
      DCSM5.computeModelCovAndMeanWRTParameter(sigma,muL,F,M,err(10),s);
      for (int i=0;i<10;i++)
      {
        assertEquals((mu[2][i]-mu[0][i])/(2*h),muL[1][i],1e-6);
        assertEquals((mu[2][i]-2*mu[1][i]+mu[0][i])/(h*h),muL[2][i],1e-3);
        for (int j=0;j<10;j++)
        {
          assertEquals(l[1][i][j],sigma[0][i][j],1e-12);
          assertEquals((l[2][i][j]-l[0][i][j])/(2*h),sigma[1][i][j],1e-6);
          assertEquals((l[2][i][j]-2*l[1][i][j]+l[0][i][j])/(h*h),sigma[2][i][j],1e-3);
        }
      }
      final double[][] g = new double[3][];
      for (int k=0;k<3;k++)
      {
        final double d = (k-1)*h;
        // Entry 0 of the result is -2 log likelihood for 100 observations, entries 1 and 2 its
        // first and second derivatives, checked by differencing entries 0 and 1.
        g[k] = DCSM5.computeMinusTwoLogLikelihoodWRTParameter(new double[3],0.5+par*d,0.4,0.1,0.2+(1-par)*d,F,M,err(10),
                c,mean,100,par);
      }
      assertEquals((g[2][0]-g[0][0])/(2*h),g[1][1],1e-3);
      assertEquals((g[2][1]-g[0][1])/(2*h),g[1][2],1e-3);
      assertEquals(g[1][0],100*DCSM5.computeMinusTwoLogLikelihood(0.5,0.4,0.1,0.2,F,M,err(10),c,mean),1e-9);
      assertEquals(g[1][0],DCSM5.computeMinusTwoLogLikelihood2(l[1],mu[1],c,mean,100),1e-9);
    }
  }

  @Test
  public void estimatesRecoverTheTrueParameterFromTheModelsMoments()
  {
    final double[][] c = new double[10][10];
    final double[] mean = new double[10];
    // Data moments generated at the true values, so estimating from a start of 0.0 must land on
    // 0.2; the two groups of 60 and 40 share these moments and add to the same 100.
    DCSM5.computeModelCovAndMean(c,mean,0.5,0.4,0.1,0.2,F,M,err(10));
    final double[][][] cs = {c,c};
    final double[][] ms = {mean,mean};
    final int[] n = {60,40};
    assertEquals(0.2,DCSM5.optimizeGammaY(0.5,0.4,0.1,0.0,F,M,err(10),100,c,mean,1e-10),1e-8);
    assertEquals(0.2,DCSM5.optimizeParameterAttrition(0.5,0.4,0.1,0.0,F,M,err(10),n,cs,ms,PAT,1e-10,DCSM5.GAMMAY),1e-8);
    assertEquals(0.5,DCSM5.optimizeParameterAttrition(0.2,0.4,0.1,0.2,F,M,err(10),n,cs,ms,PAT,1e-10,DCSM5.BETAX),1e-8);
  }

  @Test
  public void satorraSarisPower()
  {
    // reference values from an independent computation of lambda and the normal distribution
    final double[][] c = new double[10][10];
    final double[] mean = new double[10];
    assertEquals(0.8710515,DCSM5.sarisSatorraPower(0.5,0.4,0.1,0.1,F,M,err(10),1,0.3,0.5,0.05,c,mean,null,150,10,1),1e-6);
    assertEquals(0.8232271,DCSM5.sarisSatorraPowerAttrition(0.5,0.4,0.1,0.1,F,M,err(10),1,0.3,0.5,0.05,c,mean,null,PAT,
            new double[] {0.6,0.4},150,10,2),1e-6);
    // With the tested parameter's true value at 0, the alternative equals the null and power falls
    // back to the significance level, 0.05 here and 0.01 below.
    assertEquals(0.05,DCSM5.gammaPower(0.5,0.4,0.1,0.0,F,M,err(10),0.05,150,10,DCSM5.GAMMAY),1e-9);
    assertEquals(0.01,DCSM5.gammaPower(0.0,0.4,0.1,0.1,F,M,err(10),0.01,150,10,DCSM5.BETAX),1e-9);
    double last = 0.05;
    // For a fixed effect of 0.05, power has to rise strictly as n grows from 50 to 200 in steps of
    // 50.
    for (int n=50;n<=200;n+=50)
    {
      final double p = DCSM5.gammaPower(0.5,0.4,0.1,0.05,F,M,err(10),0.05,n,10,DCSM5.GAMMAY);
      assertTrue(p>last);
      last = p;
    }
  }

  @Test
  public void monteCarloPowerAgreesWithSatorraSaris()
  {
    // Fixed seed so the 400 Monte Carlo replications repeat; 0.06 allows for their sampling error.
    DCSM5.rand = new Random(5);
    final double[][] fc = {{1,0.3,0,0},{0.3,0.5,0,0},{0,0,1,0.3},{0,0,0.3,0.5}};
    final double ss = DCSM5.gammaPower(0.5,0.5,0,0.1,fc,new double[4],err(10),0.05,200,10,DCSM5.GAMMAY);
    final double mc = DCSM5.simulatePower(0.5,0.5,0,0.1,0.05,err(10),1,0.3,0.5,0,0,200,10,DCSM5.GAMMAY,400);
    assertEquals(ss,mc,0.06);
    assertEquals(0.0,DCSM5.LASTBIAS,0.01);
    assertEquals(400,DCSM5.lastParameterDistribution.length);
    // 3.8415 is the 95% point of a chi-square with one degree of freedom, so the simulated power
    // is the share of likelihood ratio statistics above it.
    assertEquals(mc,Arrays.stream(DCSM5.lastLLRDistribution).filter(x -> x>3.8415).count()/400.0,1e-9);
    final int[][] pat = new int[16][5];
    final double[] prob = new double[16];
    DCSM5.generatePatterns(pat,prob,new double[] {0.2,0.2,0.2,0.2});
    final double ssA = DCSM5.sarisSatorraPowerAttrition(0.5,0.5,0,0.1,fc,new double[4],err(10),1,0.3,0.5,0.05,
            new double[10][10],new double[10],null,pat,prob,200,10,16);
    assertEquals(ssA,DCSM5.approximatePowerWithAttrition(0.5,0.5,0,0.1,0.05,err(10),1,0.3,0.5,1,0,200,10,300,pat,prob,16),0.08);
    // Losing measurements to attrition must lower power below the complete-data value.
    assertTrue(ssA<ss);
  }

  /**
   * Captures System.out while runner runs and restores it in finally even if runner throws; then
   * expects a header starting with a letter, rows lines with the header's column count and every
   * cell after the first a probability in [0,1].
   */
  private static void assertPowerTable(Runnable runner, int rows)
  {
    final PrintStream out = System.out;
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf));
    try
    {
      runner.run();
    }
    finally
    {
      System.setOut(out);
    }
    // \R splits on any line break, including the \r\n pair.
    final String[] lines = buf.toString().split("\\R");
    assertEquals(rows+1,lines.length);
    final String[] header = lines[0].split("\t");
    assertTrue(header[0].matches("[a-zA-Z].*"));
    for (int i=1;i<lines.length;i++)
    {
      final String[] cell = lines[i].split("\t");
      assertEquals(header.length,cell.length);
      for (int j=1;j<cell.length;j++)
      {
        final double p = Double.parseDouble(cell[j]);
        assertTrue(p>=0 && p<=1);
      }
    }
  }

  @Test
  public void studiesPrintPowerTables()
  {
    // main must print 6 table rows and ssPowers 10, with the seed making any simulation inside
    // them repeatable.
    DCSM5.rand = new Random(2);
    assertPowerTable(() -> DCSM5.main(new String[0]),6);
    assertPowerTable(DCSM5::ssPowers,10);
  }
}
