package oblevik;

import java.util.Arrays;
import java.util.Random;

/**
 * Class for calculating Power of Bivariate Latent Change Score Model
 *
 */
public class DCSM5
{

  /**
   * Memory for the distribution of the parameter estimates
   */
  public static double[] lastParameterDistribution;

  /**
   * Memory for the distribution of the likelihood ratio
   */
  public static double[] lastLLRDistribution;

  /**
   * Memory for the bias
   */
  public static double LASTBIAS = 0.0;

  /**
   * Random source of the Monte Carlo methods
   */
  static Random rand = new Random();

  public static final int ONREAL = 0;

  public static final int ONLATENT = 1;

  public static final int ONCHANGE = 2;

  /**
   * Selector values for the parameter argument; they choose computeStructureWRTGamma or
   * computeStructureWRTBeta.
   */
  public static final int GAMMAY = 0;

  public static final int BETAX = 1;

  /**
   * Initialises the structure for the BLCSM and returns it as 2D-array.
   * Only measurement occasions with equidistant times are considered.
   *
   * @param betaX
   * @param betaY
   * @param gammaX
   * @param gammaY
   * @param meas Number of rows of the structure (X and Y alternating)
   * @return the structure matrix (meas x 4)
   */
  public static double[][] computeStructure(final double betaX, final double betaY, final double gammaX, final double gammaY, final int meas)
  {
    // With an odd meas the last row is never touched by the loop and stays zero.
    final double[][] erg = new double[meas][4];
    computeStructure(erg,betaX,betaY,gammaX,gammaY);
    return erg;
  }

  /**
   * Initialises the structure for the BLCSM.
   * Only measurement occasions with equidistant times are considered.
   *
   * @param erg OUTPUT: the resulting structure matrix
   * @param betaX 
   * @param betaY
   * @param gammaX
   * @param gammaY
   */
  public static void computeStructure(final double[][] erg, final double betaX, final double betaY, final double gammaX, final double gammaY)
  {
    // Rows alternate X (even) and Y (odd); the four columns are factors 0..3. Example with
    // betaX=0.5, gammaX=0.2, betaY=0.4, gammaY=0.3: X(1) = [0.5,1,0.2,0] and Y(1) = [0.3,0,0.4,1].
    // erg needs at least two rows, because rows 0 and 1 are written unconditionally.
    int i;
    int j;
    // assignments for first case
    erg[0][0] = 1;    // X(0) loads on factor 0
    erg[0][1] = 0;
    erg[0][2] = 0;
    erg[0][3] = 0;
    erg[1][0] = 0;
    erg[1][1] = 0;
    erg[1][2] = 1;   // Y(0) loads on factor 2
    erg[1][3] = 0;
    // further assignments 
    for (i=1;i<(erg.length/2);i++)
    {
      // X row (even index): change component plus autoregression and coupling
      for (j=0;j<4;j++) erg[2*i][j] = 0.0;
      // The constant change loading on factor 1 is set before the '+=' so that the autoregressive
      // and coupling parts add on top of it.
      erg[2*i][1] = 1.0;
      // Rows 2i-2 and 2i-1 are X and Y at the previous occasion.
      for (j=0;j<4;j++)
        erg[2*i][j] +=
                betaX*erg[2*i-2][j] +
                gammaX*erg[2*i-1][j];
      // Y row (odd index): change component plus autoregression and coupling
      for (j=0;j<4;j++) erg[2*i+1][j] = 0.0;
      // Constant change loading of Y on factor 3, set before the recursive part is added.
      erg[2*i+1][3] = 1.0;
      // Reads row 2i-2 (X at the previous occasion), not the freshly built row 2i. So X and Y at
      // occasion i both depend only on occasion i-1, and the order of the two blocks does not
      // matter.
      for (j=0;j<4;j++)
        erg[2*i+1][j] +=
                gammaY*erg[2*i-2][j] +
                +betaY*erg[2*i-1][j];
    }  
  }

  /**
   * Computes the structure and its first and second derivative w.r.t. gamma Y.
   *
   * @param erg Output! Array with 3 x meas x 4 dimensions (value, first and second derivative).
   * @param betaX
   * @param betaY
   * @param gammaX
   * @param gammaY
   */
  public static void computeStructureWRTGamma(final double[][][] erg, final double betaX, final double betaY, final double gammaX, final double gammaY)
  {
    // erg[0] is the value, erg[1] and erg[2] the first and second derivatives with respect to
    // gammaY. All layers must have the same row count; it is taken from erg[0].length. Example at
    // i=2: X'(2) = gammaX*Y'(1) = [gammaX,0,0,0].
    int i;
    int j;
    int k;
    // Clears rows 0 and 1 in all three layers. Later rows are fully assigned in the loop, so
    // reusing an array is fine, except for a trailing odd row.
    for (i=0;i<3;i++) for (j=0;j<4;j++) erg[i][1][j] = erg[i][0][j] = 0.0;
    // First-occasion loadings are fixed, so their derivative layers stay zero.
    erg[0][1][2] = erg[0][0][0] = 1;    // X(0) and Y(0)
    // further assignments 
    for (i=1;i<(erg[0].length/2);i++)
    {
      // The X rows contain gammaY only through earlier rows. So all three layers (value and both
      // derivatives) follow the same linear recursion with no product-rule term.
      for (k=0;k<3;k++)
      {
        for (j=0;j<4;j++)
        {
          erg[k][2*i][j] =
                  betaX*erg[k][2*i-2][j] +
                  gammaX*erg[k][2*i-1][j];
        }
      } 
      // Must come after the k loop, because that loop assigns with '=' and would overwrite the
      // constant. Only the value layer gets it, since a constant has zero derivative.
      erg[0][2*i][1] += 1.0;        
      for (j=0;j<4;j++)   // value
      {
        erg[0][2*i+1][j] = 
                +gammaY*erg[0][2*i-2][j] +
                +betaY*erg[0][2*i-1][j];
      }
      for (j=0;j<4;j++)   // first derivative
      {
        // Product rule: d(gammaY*X)/dgammaY = X + gammaY*X'. The extra term uses the value layer
        // of the previous X row. Example at i=1: Y'(1) = X(0) = [1,0,0,0].
        erg[1][2*i+1][j] =
                gammaY*erg[1][2*i-2][j] +
                +betaY*erg[1][2*i-1][j] +
                erg[0][2*i-2][j];
      }
      for (j=0;j<4;j++)   // second derivative
      {
        // Second derivative of gammaY*X is 2*X' + gammaY*X''. At i=1 this is zero, because X'(0)
        // is zero.
        erg[2][2*i+1][j] = 
                +gammaY*erg[2][2*i-2][j] +
                +betaY*erg[2][2*i-1][j] +
                2.0*erg[1][2*i-2][j];
      }
      // Must follow the value loop above, which assigns row 2i+1 with '='.
      erg[0][2*i+1][3] += 1.0;
    }
  }

  /**
   * Computes the structure and its first and second derivative w.r.t. beta X.
   *
   * @param erg Output! Array with 3 x meas x 4 dimensions (value, first and second derivative).
   * @param betaX
   * @param betaY
   * @param gammaX
   * @param gammaY
   */
  public static void computeStructureWRTBeta(final double[][][] erg, final double betaX, final double betaY, final double gammaX, final double gammaY)
  {
    // Mirror of computeStructureWRTGamma with the roles swapped: here the X rows carry the
    // parameter, and the Y rows are plain recursions.
    int i;
    int j;
    int k;
    // Resets rows 0 and 1 of all layers; later rows are overwritten with '=' in the loop.
    for (i=0;i<3;i++) for (j=0;j<4;j++) erg[i][1][j] = erg[i][0][j] = 0.0;
    // Only the value layer holds the first-occasion loadings; they do not depend on betaX.
    erg[0][1][2] = erg[0][0][0] = 1;    // X(0) and Y(0)
    // further assignments 
    for (i=1;i<(erg[0].length/2);i++)
    {
      // The Y rows contain betaX only through earlier rows. So value and derivative layers share
      // the same recursion here.
      for (k=0;k<3;k++)
      {
        for (j=0;j<4;j++)
        {
          erg[k][2*i+1][j] =
                  betaY*erg[k][2*i-1][j] +
                  gammaY*erg[k][2*i-2][j];
        }
      } 
      // Must follow the k loop, which assigns with '='. The constant change loading enters only
      // the value layer.
      erg[0][2*i+1][3] += 1.0;        
      for (j=0;j<4;j++)   // value
      {
        erg[0][2*i][j] = 
                +gammaX*erg[0][2*i-1][j] +
                +betaX*erg[0][2*i-2][j];
      }
      for (j=0;j<4;j++)   // first derivative
      {
        // Product rule: d(betaX*X)/dbetaX = X + betaX*X'. The extra term is the previous X value
        // row, so at i=1 X'(1) = X(0) = [1,0,0,0].
        erg[1][2*i][j] =
                gammaX*erg[1][2*i-1][j] +
                +betaX*erg[1][2*i-2][j] +
                erg[0][2*i-2][j];
      }
      for (j=0;j<4;j++)   // second derivative
      {
        // Second derivative of betaX*X is 2*X' + betaX*X''. It uses the first-derivative layer of
        // the previous X row.
        erg[2][2*i][j] = 
                +gammaX*erg[2][2*i-1][j] +
                +betaX*erg[2][2*i-2][j] +
                2.0*erg[1][2*i-2][j];
      }
      // Added after the value loop, which overwrites row 2i with '='.
      erg[0][2*i][1] += 1.0;
    }
  }

  /**
   * Computes the model covariance matrix and the model means.
   * Only equidistant times are considered.
   *
   * @param Sigma OUTPUT (model covariance matrix)
   * @param mu    OUTPUT (model means)
   * @param betaX 
   * @param betaY
   * @param gammaX
   * @param gammaY
   * @param facCov Covariance matrix of factors
   * @param facMean Mean vector of factors
   * @param error vector of error variances
   */
  public static void computeModelCovAndMean(
          final double[][] Sigma, final double[] mu,
          final double betaX, final double betaY, final double gammaX, final double gammaY,
          final double[][] facCov, final double[] facMean, final double[] error)
  {
    // The value layer alone of computeModelCovAndMeanWRTParameter.
    computeModelCovAndMeanWRTParameter(new double[][][] {Sigma},new double[][] {mu},facCov,facMean,error,
            new double[][][] {computeStructure(betaX,betaY,gammaX,gammaY,Sigma.length)});
  }

  /**
   * Computes the model covariance matrix and the model means as well as their derivatives w.r.t. a parameter.
   * Only equidistant times are considered.
   *
   * @param Sigma OUTPUT (model covariance matrix and derivatives)
   * @param mu    OUTPUT (model means and derivatives)
   * @param facCov Covariance matrix of factors
   * @param facMean Mean vector of factors
   * @param error vector of error variances
   * @param structure structure and its derivatives
   */
  public static void computeModelCovAndMeanWRTParameter(
          final double[][][] Sigma, final double[][] mu,
          final double[][] facCov, final double[] facMean, final double[] error,final double[][][] structure)
  {
    int l;
    int a;
    int i;
    int j;
    // Layer l is the l-th derivative: Sigma^(l) = sum over a of binomial(l,a) S^(a) facCov S^(l-a)',
    // i.e. Sigma' = S' F S^T + S F S'^T and Sigma'' = S'' F S^T + 2 S' F S'^T + S F S''^T, and
    // mu^(l) = S^(l) facMean. The error variances enter only the value layer. Any number of layers
    // up to three is filled (computeModelCovAndMean passes the value layer alone).
    for (l=0;l<Sigma.length;l++)
    {
      for (i=0;i<Sigma[l].length;i++)
      {
        for (j=0;j<Sigma[l].length;j++) Sigma[l][i][j] = ((l==0)&&(i==j))?error[i]:0.0;
        mu[l][i] = 0.0;
        for (j=0;j<4;j++) mu[l][i] += structure[l][i][j]*facMean[j];
      }
      for (a=0;a<=l;a++)
        addSandwich(Sigma[l],((l==2)&&(a==1))?2.0:1.0,structure[a],facCov,structure[l-a]);
    }
  }

  /**
   * Adds factor times a F b' to erg.
   */
  private static void addSandwich(final double[][] erg, final double factor,
          final double[][] a, final double[][] F, final double[][] b)
  {
    final double[][] prod = new DoubleMatrix(a).mult(new DoubleMatrix(F)).mult(new DoubleMatrix(b).transpose()).value;
    for (int i=0;i<erg.length;i++) for (int j=0;j<erg.length;j++) erg[i][j] += factor*prod[i][j];
  }

  /**
   * Computes the minus-2-Loglikelihood and its derivatives for the case with no attrition given the raw data's covariance matrix, means and N.
   *
   * @param erg OUTPUT
   * @param Sigma model covariance and derivatives
   * @param mu model means and derivatives
   * @param centMoment raw data's covariance matrix
   * @param sum raw data's means (optimizeGammaY passes them here)
   * @param N sample size
   * @return erg
   */
  public static double[] computeMinusTwoLogLikelihoodWRTParameter(
          final double[] erg,
          final double[][][] Sigma, final double[][] mu, final double[][] centMoment,
          final double[] sum, final int N)
  {
    int i;
    int j;
    final int meas = centMoment.length;
    // Per person the -2LL is meas ln 2pi + ln|Sigma| + tr(A M) with A = Sigma^-1 and the second
    // moment about the model means M = C + d d', d = mean - mu. Their derivatives:
    // A' = -A Sigma' A, A'' = -2 A' Sigma' A - A Sigma'' A, M' = -(mu' d^T + d mu'^T) and
    // M'' = 2 mu' mu'^T - (mu'' d^T + d mu''^T).
    final DoubleMatrix A = DoubleMatrix.copyValues(Sigma[0]);
    A.invert();
    final DoubleMatrix A1 = A.mult(new DoubleMatrix(Sigma[1])).mult(A);
    A1.negate();
    final DoubleMatrix A2 = A1.mult(new DoubleMatrix(Sigma[1])).mult(A);
    A2.addTo(A2);
    A2.addTo(A.mult(new DoubleMatrix(Sigma[2])).mult(A));
    A2.negate();
    final double[][][] M = new double[3][meas][meas];
    for (i=0;i<meas;i++)
    {
      for (j=0;j<meas;j++)
      {
        M[0][i][j] = centMoment[i][j] + (sum[i]-mu[0][i])*(sum[j]-mu[0][j]);
        M[1][i][j] = -mu[1][i]*(sum[j]-mu[0][j]) - (sum[i]-mu[0][i])*mu[1][j];
        M[2][i][j] = 2.0*mu[1][i]*mu[1][j] - mu[2][i]*(sum[j]-mu[0][j]) - (sum[i]-mu[0][i])*mu[2][j];
      }
    }
    erg[0] = N*(meas*Math.log(2.0*Math.PI) + Math.log(new DoubleMatrix(Sigma[0]).determinantOfPositiveDefiniteMatrix())
            + traceOfProduct(A,M[0]));
    erg[1] = N*(traceOfProduct(A,Sigma[1]) + traceOfProduct(A1,M[0]) + traceOfProduct(A,M[1]));
    erg[2] = N*(traceOfProduct(A,Sigma[2]) + traceOfProduct(A1,Sigma[1]) + traceOfProduct(A2,M[0])
            + 2.0*traceOfProduct(A1,M[1]) + traceOfProduct(A,M[2]));
    return erg;
  }

  /**
   * Trace of the product a b (MeanFactorModel's).
   */
  private static double traceOfProduct(final DoubleMatrix a, final double[][] b)
  {
    return MeanFactorModel.traceOfProduct(a.value,b);
  }

  /**
   * Computes the minus-2-Loglikelihood and its derivatives w.r.t. the specified parameter for the case with no attrition.
   *
   * @param erg OUTPUT array (0: -2LogL, 1: first derivative, 2: second derivative)
   * @param betaX 
   * @param betaY
   * @param gammaX
   * @param gammaY
   * @param facCov Covariance matrix of factors
   * @param facMean Mean vector of factors
   * @param error vector of error variances
   * @param centMoment raw data's covariance matrix
   * @param sum raw data's sum of means
   * @param N sample size
   * @param parameter which parameter to differentiate, either GAMMAY or BETAX
   * @return erg
   */
  public static double[] computeMinusTwoLogLikelihoodWRTParameter(
          final double[] erg,
          final double betaX, final double betaY, final double gammaX, final double gammaY,
          final double[][] facCov,
          final double[] facMean, final double[] error,
          final double[][] centMoment, final double[] sum,
          final int N, final int parameter)
  {
    // The number of measured variables is taken from centMoment, so all arrays below are sized
    // from it. They are allocated anew on every call.
    final int meas = centMoment.length;
    final double[][][] Sigma = new double[3][meas][meas];
    final double[][] mu = new double[3][meas];
    final double[][][] structure = new double[3][meas][4];

    // parameter selects which derivative structure is built; any other value leaves structure all
    // zero.
    if (parameter==GAMMAY) computeStructureWRTGamma(structure,betaX,betaY,gammaX,gammaY);
    if (parameter==BETAX) computeStructureWRTBeta(structure,betaX,betaY,gammaX,gammaY);
    computeModelCovAndMeanWRTParameter(Sigma,mu,facCov,facMean,error,structure);
    return computeMinusTwoLogLikelihoodWRTParameter(erg,Sigma,mu,centMoment,sum,N);
  }

  /**
   * Computes the minus-2-Loglikelihood for the case with no attrition given the raw data's covariance matrix, means and N.
   *
   * @param Sigma model covariance
   * @param mu model means
   * @param centMoment raw data's covariance matrix
   * @param mean raw data's means
   * @param N sample size
   * @return
   */
  public static double computeMinusTwoLogLikelihood2(
          final double[][] Sigma, final double[] mu,
          final double[][] centMoment, final double[] mean, final int N)
  {
    return N*computeMinusTwoLogLikelihood(Sigma,mu,centMoment,mean);
  }

  /**
   * Estimates gamma Y by Newton's method; returns the start value if the iteration does not converge.
   *
   * @param gammaY Start value for the search
   * @param N Sample size
   * @param centMoment raw data's covariance matrix
   * @param mean raw data's means
   * @param eps Convergence criterion
   * @return
   */
  public static double optimizeGammaY(
          final double betaX, final double betaY, final double gammaX, final double gammaY,
          final double[][] facCov, final double[] facMean, final double[] error,
          final int N, final double[][] centMoment, final double[] mean, final double eps)
  {
    final int MAXITER = 100;
    final double[] gvals = new double[3];     // 0: -2LogL; 1: gradient, 2: Hessian
    // Starting at MAX_VALUE makes the loop run at least once for any eps below it.
    double step = Double.MAX_VALUE;
    double gy = gammaY;

    //
    // Newton's method (damped in the first iterations)
    //
    int c = 0;
    // Stops after MAXITER iterations or when the last step is within eps. Convergence is judged
    // only by the final step.
    while ((Math.abs(step) > eps) && (c<MAXITER))
    {
      // gvals is overwritten on each pass; only gammaY moves, and all other parameters stay fixed
      // at their inputs.
      computeMinusTwoLogLikelihoodWRTParameter(gvals,betaX,betaY,gammaX,gy,facCov,facMean,error,centMoment,mean,N,GAMMAY);
      // The first five iterations (c = 0..4) take half a Newton step to limit overshoot. Example:
      // gradient 4 and Hessian 2 give -1 early and -2 afterwards.
      step = -gvals[1] / gvals[2] * ((c<5)?0.5:1.0);
      gy += step;
      c++;
    }
    // no convergence: fall back to the start value
    if (Math.abs(step) > eps) return gammaY;
    // Reached only when the last step was within eps.
    return gy;
  }

  /**
   * Estimates the specified parameter for data with attrition by the Newton iteration of
   * optimizeGammaY on the -2LL summed over the patterns; returns the start value (gammaY or betaX)
   * if the iteration does not converge.
   *
   * @param N Sample sizes (persons per pattern)
   * @param centMomentPattern central moments per pattern (covariance matrix of the pattern's persons, meas x meas; only its observed rows are read)
   * @param centMoment raw data's means, one row per pattern (the method has no other argument for the means)
   * @param pattern attrition patterns
   * @param eps Convergence criterion
   * @param parameter either GAMMAY or BETAX
   * @return
   */
  public static double optimizeParameterAttrition(
          final double betaX, final double betaY, final double gammaX, final double gammaY,
          final double[][] facCov, final double[] facMean, final double[] error,
          final int[] N,
          final double[][][] centMomentPattern,
          final double[][] centMoment, final int[][] pattern,
          final double eps, final int parameter)
  {
    final int MAXITER = 100;
    final double[] gvals = new double[3];     // 0: -2LogL; 1: gradient, 2: Hessian
    final double[] weights = new double[N.length];
    final double start = (parameter==GAMMAY)?gammaY:betaX;
    double step = Double.MAX_VALUE;
    double par = start;
    int c;
    for (c=0;c<N.length;c++) weights[c] = N[c];

    //
    // Newton's method (damped in the first iterations), as in optimizeGammaY
    //
    c = 0;
    while ((Math.abs(step) > eps) && (c<MAXITER))
    {
      attritionMinusTwoLogLikelihood(gvals,(parameter==BETAX)?par:betaX,betaY,gammaX,(parameter==GAMMAY)?par:gammaY,
              facCov,facMean,error,weights,centMomentPattern,centMoment,pattern,parameter);
      step = -gvals[1] / gvals[2] * ((c<5)?0.5:1.0);
      par += step;
      c++;
    }
    // no convergence: fall back to the start value
    if (Math.abs(step) > eps) return start;
    return par;
  }

  /**
   * Computes the minus-2-Loglikelihood with attrition and its derivatives w.r.t. the specified
   * parameter: the sum over patterns of N[p] times the per person -2LL of the pattern's observed
   * rows (a missing occasion drops its X and its Y row). Patterns without persons are skipped.
   *
   * @param erg OUTPUT array (0: -2LogL, 1: first derivative, 2: second derivative)
   * @param N persons per pattern (need not be whole numbers)
   * @param centMomentPattern covariance matrix per pattern (meas x meas; only the observed rows are read)
   * @param meanPattern means per pattern (meas; only the observed rows are read)
   * @param pattern attrition patterns, one per entry of N
   * @param parameter which parameter to differentiate, either GAMMAY or BETAX
   * @return erg
   */
  private static double[] attritionMinusTwoLogLikelihood(
          final double[] erg,
          final double betaX, final double betaY, final double gammaX, final double gammaY,
          final double[][] facCov, final double[] facMean, final double[] error,
          final double[] N, final double[][][] centMomentPattern, final double[][] meanPattern,
          final int[][] pattern, final int parameter)
  {
    final int meas = error.length;
    final double[][][] Sigma = new double[3][meas][meas];
    final double[][] mu = new double[3][meas];
    final double[][][] structure = new double[3][meas][4];
    final double[] part = new double[3];
    final int[] rows = new int[meas];
    int p;
    int t;
    int k;
    int l;
    int i;
    int j;

    if (parameter==GAMMAY) computeStructureWRTGamma(structure,betaX,betaY,gammaX,gammaY);
    if (parameter==BETAX) computeStructureWRTBeta(structure,betaX,betaY,gammaX,gammaY);
    computeModelCovAndMeanWRTParameter(Sigma,mu,facCov,facMean,error,structure);
    erg[0] = erg[1] = erg[2] = 0.0;
    for (p=0;p<N.length;p++)
    {
      if (N[p]>0)
      {
        // rows of the observed occasions, cut from the layers and the moments
        k = 0;
        for (t=0;t<pattern[p].length;t++)
        {
          if (pattern[p][t]==1)
          {
            rows[k++] = 2*t;
            rows[k++] = 2*t+1;
          }
        }
        final double[][][] SigmaP = new double[3][k][k];
        final double[][] muP = new double[3][k];
        final double[][] centMomentP = new double[k][k];
        final double[] meanP = new double[k];
        for (i=0;i<k;i++)
        {
          for (l=0;l<3;l++)
          {
            muP[l][i] = mu[l][rows[i]];
            for (j=0;j<k;j++) SigmaP[l][i][j] = Sigma[l][rows[i]][rows[j]];
          }
          meanP[i] = meanPattern[p][rows[i]];
          for (j=0;j<k;j++) centMomentP[i][j] = centMomentPattern[p][rows[i]][rows[j]];
        }
        computeMinusTwoLogLikelihoodWRTParameter(part,SigmaP,muP,centMomentP,meanP,1);
        for (l=0;l<3;l++) erg[l] += N[p]*part[l];
      }
    }
    return erg;
  }

  /**
   * The likelihood ratio statistic of the specified parameter: the -2LL with attrition (see
   * attritionMinusTwoLogLikelihood) with the parameter at 0 minus the one at the given values.
   */
  private static double likelihoodRatio(
          final double betaX, final double betaY, final double gammaX, final double gammaY,
          final double[][] facCov, final double[] facMean, final double[] error,
          final double[] N, final double[][][] centMomentPattern, final double[][] meanPattern,
          final int[][] pattern, final int parameter)
  {
    final double[] h0 = new double[3];
    final double[] h1 = new double[3];
    attritionMinusTwoLogLikelihood(h0,(parameter==BETAX)?0.0:betaX,betaY,gammaX,(parameter==GAMMAY)?0.0:gammaY,
            facCov,facMean,error,N,centMomentPattern,meanPattern,pattern,parameter);
    attritionMinusTwoLogLikelihood(h1,betaX,betaY,gammaX,gammaY,facCov,facMean,error,N,centMomentPattern,meanPattern,pattern,parameter);
    return h0[0]-h1[0];
  }

  /**
   * Computes the minus-2-Loglikelihood for the case with no attrition. 
   *
   * @param centMoment raw data's covariance matrix
   * @param mean raw data's means
   * @return
   */
  public static double computeMinusTwoLogLikelihood(
          final double betaX, final double betaY, final double gammaX, final double gammaY,
          final double[][] facCov, final double[] facMean, final double[] error,
          final double[][] centMoment, final double[] mean)
  {
    final int meas = centMoment.length;
    final double[][] Sigma = new double[meas][meas];
    final double[] mu = new double[meas];
    computeModelCovAndMean(Sigma,mu,betaX,betaY,gammaX,gammaY,facCov,facMean,error);
    return computeMinusTwoLogLikelihood(Sigma,mu,centMoment,mean);
  }

  /**
   * Computes the minus-2-Loglikelihood for the case with no attrition given the raw data's covariance matrix.
   *
   * @param Sigma model covariance
   * @param mu model means
   * @param centMoment raw data's covariance matrix
   * @param mean raw data's means
   * @return
   */
  public static double computeMinusTwoLogLikelihood(
          final double[][] Sigma, final double[] mu,
          final double[][] centMoment, final double[] mean)
  {
    // The value of computeMinusTwoLogLikelihoodWRTParameter for one person, with zero derivative
    // layers.
    final double[][] zero = new double[mu.length][mu.length];
    final double[] zeroMean = new double[mu.length];
    return computeMinusTwoLogLikelihoodWRTParameter(new double[3],new double[][][] {Sigma,zero,zero},
            new double[][] {mu,zeroMean,zeroMean},centMoment,mean,1)[0];
  }

  /**
   * Computes the Satorra-Saris power for the model: the power of the likelihood ratio test of
   * gamma Y against 0 without attrition (gammaPower for GAMMAY).
   *
   * @param sigma unused, like tau and nu: the factor covariance is passed
   * @param alpha error rate (two-sided)
   * @param centMoment OUTPUT: the model's own covariance matrix, at which the -2LL are taken
   * @param mean OUTPUT: the model's own means
   * @param sum unused (the means go to mean)
   * @param numPatterns unused (no attrition)
   * @return
   */
  public static double sarisSatorraPower(
          final double betaX, final double betaY,
          final double gammaX, final double gammaY,
          final double[][] facCov, final double[] facMean, final double[] error,
          final double sigma, final double tau, final double nu,
          final double alpha,
          final double[][] centMoment, final double[] mean,
          final double[] sum, final int N, final int meas, final int numPatterns)
  {
    computeModelCovAndMean(centMoment,mean,betaX,betaY,gammaX,gammaY,facCov,facMean,error);
    return gammaPower(betaX,betaY,gammaX,gammaY,facCov,facMean,error,alpha,N,meas,GAMMAY);
  }

  /**
   * Computes the Satorra-Saris power for the model with attrition: the power of the likelihood
   * ratio test of gamma Y against 0 (parameterPowerAttritionFixedPattern for GAMMAY).
   *
   * @param sigma unused, like tau and nu: the factor covariance is passed
   * @param alpha error rate (two-sided)
   * @param centMoment OUTPUT: the model's own covariance matrix, at which the -2LL are taken
   * @param mean OUTPUT: the model's own means
   * @param sum unused (the means go to mean)
   * @param pattern attrition patterns
   * @param patternProb probabilities of the patterns
   * @param numPatterns number of patterns used (the first rows of pattern)
   * @return
   */
  public static double sarisSatorraPowerAttrition(
          final double betaX, final double betaY,
          final double gammaX, final double gammaY,
          final double[][] facCov, final double[] facMean, final double[] error,
          final double sigma, final double tau, final double nu,
          final double alpha,
          final double[][] centMoment, final double[] mean,
          final double[] sum, final int[][] pattern, final double[] patternProb, final int N,
          final int meas, final int numPatterns)
  {
    computeModelCovAndMean(centMoment,mean,betaX,betaY,gammaX,gammaY,facCov,facMean,error);
    return parameterPowerAttritionFixedPattern(betaX,betaY,gammaX,gammaY,facCov,facMean,error,alpha,N,meas,GAMMAY,
            pattern,patternProb,numPatterns);
  }

  /**
   * Computes the Satorra-Saris power of the likelihood ratio test of the specified parameter
   * against 0 without attrition.
   *
   * @param alpha error rate (two-sided)
   * @param N Sample size
   * @param meas Number of measurements
   * @param parameter either GAMMAY or BETAX
   * @return
   */
  public static double gammaPower(
          final double betaX, final double betaY,
          final double gammaX, final double gammaY,
          final double[][] facCov, final double[] facMean, final double[] error,
          final double alpha,
          final int N, final int meas,
          final int parameter)
  {
    return parameterPowerAttritionFixedPattern(betaX,betaY,gammaX,gammaY,facCov,facMean,error,alpha,N,meas,parameter,
            new int[][] {completePattern(meas)},new double[] {1.0},1);
  }

  /**
   * Computes the power of the likelihood ratio test for beta X or gamma Y
   * with attrition. Planned attrition: the persons are spread in equal shares over the
   * numPatterns patterns of generatePatterns from row patternIndex on (five occasions, so meas
   * is 10); with numPatterns 1 all follow pattern patternIndex.
   *
   * @param betaX
   * @param betaY
   * @param gammaX
   * @param gammaY
   * @param facCov Factor covariance matrix
   * @param facMean Vector of factor means
   * @param error error variances
   * @param alpha error rate (two-sided)
   * @param N Sample size
   * @param meas Number of measurements
   * @param parameter either GAMMAY or BETAX
   * @param sigma unused, like nu: the factor covariance is passed
   * @param numPatterns number of patterns the persons are spread over
   * @param patternIndex row of the first of them in the list of generatePatterns
   * @return
   */
  public static double parameterPowerAttrition(
          final double betaX, final double betaY,
          final double gammaX, final double gammaY,
          final double[][] facCov, final double[] facMean, final double[] error,
          final double alpha, final int N, final int meas,
          final int parameter, final double sigma,
          final double nu, final int numPatterns, final int patternIndex)
  {
    final int[][] pattern = new int[16][5];
    final double[] share = new double[numPatterns];
    generatePatterns(pattern,new double[16],new double[4]);
    Arrays.fill(share,1.0/numPatterns);
    return parameterPowerAttritionFixedPattern(betaX,betaY,gammaX,gammaY,facCov,facMean,error,alpha,N,meas,parameter,
            Arrays.copyOfRange(pattern,patternIndex,patternIndex+numPatterns),share,numPatterns);
  }

  /**
   * Computes the power of the likelihood ratio test for beta X or gamma Y
   * for fixed patterns of attrition.
   *
   * @param betaX
   * @param betaY
   * @param gammaX
   * @param gammaY
   * @param facCov Factor covariance matrix
   * @param facMean Vector of factor means
   * @param error error variances
   * @param alpha error rate (two-sided)
   * @param N Sample size
   * @param meas Number of measurements
   * @param parameter either GAMMAY or BETAX
   * @param pattern attrition patterns
   * @param patternProb probabilities of the patterns (N*patternProb[p] persons follow pattern p)
   * @param numPatterns number of patterns used (the first rows of pattern)
   * @return
   */
  public static double parameterPowerAttritionFixedPattern(
          final double betaX, final double betaY,
          final double gammaX, final double gammaY,
          final double[][] facCov, final double[] facMean, final double[] error,
          final double alpha, final int N, final int meas,
          final int parameter, final int[][] pattern, final double[] patternProb,
          final int numPatterns)
  {
    final double[][] Sigma = new double[meas][meas];
    final double[] mu = new double[meas];
    final double[] persons = new double[numPatterns];
    final double[][][] centMomentPattern = new double[numPatterns][][];
    final double[][] meanPattern = new double[numPatterns][];
    // Every pattern's persons have the model's own moments on their observed rows.
    computeModelCovAndMean(Sigma,mu,betaX,betaY,gammaX,gammaY,facCov,facMean,error);
    for (int p=0;p<numPatterns;p++)
    {
      persons[p] = N*patternProb[p];
      centMomentPattern[p] = Sigma;
      meanPattern[p] = mu;
    }
    return power(likelihoodRatio(betaX,betaY,gammaX,gammaY,facCov,facMean,error,persons,centMomentPattern,meanPattern,pattern,parameter),
            alpha);
  }

  /**
   * The pattern of a complete observation: all meas/2 occasions observed.
   */
  private static int[] completePattern(final int meas)
  {
    final int[] erg = new int[meas/2];
    Arrays.fill(erg,1);
    return erg;
  }

  /**
   * Power of the likelihood ratio test (one degree of freedom, two-sided alpha) at non-centrality
   * lambda: Phi(sqrt(lambda) - sqrt(c)) + Phi(-sqrt(lambda) - sqrt(c)) with c = criticalValue(alpha).
   */
  private static double power(final double lambda, final double alpha)
  {
    final double z = Math.sqrt(criticalValue(alpha));
    return normalCdf(Math.sqrt(lambda)-z) + normalCdf(-Math.sqrt(lambda)-z);
  }

  /**
   * Critical value of the likelihood ratio test (chi-square with one degree of freedom) at
   * two-sided alpha: z(1-alpha/2)^2.
   */
  private static double criticalValue(final double alpha)
  {
    final double z = normalQuantile(1.0-alpha/2.0);
    return z*z;
  }

  /**
   * Standard normal distribution function, through the complementary error function
   * approximation with a relative error below 1.2e-7 (Chebyshev fit).
   */
  private static double normalCdf(final double x)
  {
    final double z = Math.abs(x)/Math.sqrt(2.0);
    final double t = 1.0/(1.0+0.5*z);
    final double erfc = t*Math.exp(-z*z-1.26551223+t*(1.00002368+t*(0.37409196+t*(0.09678418+t*(-0.18628806
            +t*(0.27886807+t*(-1.13520398+t*(1.48851587+t*(-0.82215223+t*0.17087277)))))))));
    return (x>=0)?1.0-0.5*erfc:0.5*erfc;
  }

  /**
   * Quantile of the standard normal distribution: Newton's method on normalCdf from 0, which
   * approaches the root monotonically.
   */
  private static double normalQuantile(final double p)
  {
    double x = 0.0;
    double step;
    do
    {
      step = (normalCdf(x)-p)*Math.sqrt(2.0*Math.PI)*Math.exp(0.5*x*x);
      x -= step;
    }
    while (Math.abs(step) > 1e-12);
    return x;
  }

  /**
   * Evaluates the numerator of the determinant as polynomial in beta (Horner scheme)
   *
   * @param alpha
   * @param beta
   * @param sigma
   * @param tau
   * @param nu
   * @param error
   * @return
   */
  public static double numerDet(
          final double alpha, final double beta,
          final double sigma, final double tau, final double nu, final double[] error)
  {
    // Nine coefficients give a polynomial of degree 8 in beta.
    final double[] coeff = new double[9];
    numerDetCoeffsBeta(coeff,alpha,sigma,tau,nu,error);
    // Horner evaluation from the highest power down. Example with coeff[1]=3, coeff[0]=1, the rest
    // zero and beta=2: 3*2+1 = 7.
    double val = coeff[8];
    val = beta*val + coeff[7];
    val = beta*val + coeff[6];
    val = beta*val + coeff[5];
    val = beta*val + coeff[4];
    val = beta*val + coeff[3];
    val = beta*val + coeff[2];
    val = beta*val + coeff[1];
    val = beta*val + coeff[0];
    return val;
  }

  /**
   *
   * @param erg Output! Coefficients by power of beta
   * @param alpha
   * @param sigma
   * @param tau
   * @param nu
   * @param error
   */
  public static void numerDetCoeffsBeta(
          final double[] erg,
          final double alpha,
          final double sigma, final double tau, final double nu, final double[] error)
  {
    // error needs at least five entries and erg at least nine.
    final double tausq = tau * tau;
    final double twoatau = 2.0*alpha*tau;
    final double asq = alpha*alpha;
    final double asatau = alpha*tau;
    // alpha^2*(sigma*nu - tau^2), the alpha-squared form of det in numerDetCoeffs.
    final double asqd = asq*(sigma*nu-tausq);

    // erg[k] multiplies beta^k. Each entry equals the sum over m of numerDetCoeffs[k][m]*alpha^m,
    // so the two methods must change together. With alpha = 0 only even powers remain: 1 +
    // sigma*(e0 + e1*beta^2 + e2*beta^4 + e3*beta^6 + e4*beta^8).
    erg[8] = error[4]*sigma;
    erg[7] = twoatau*error[4];
    erg[6] = (asqd*error[4])*(error[0]+error[1]+error[2]+error[3]) +error[4]*(asq*nu+2*asatau)+error[3]*sigma;
    erg[5] = (asqd)*(2*error[0]*error[4]+2*error[1]*error[4]+2*error[2]*error[4])+2*asq*nu*error[4] +2*asatau*(error[3]+error[4]);
    erg[4] = asqd*(error[0]*error[3]+3*error[0]*error[4]+error[1]*error[3]+3*error[1]*error[4] +error[2]*error[3]+error[2]*error[4])+ asq*nu*(error[3]+3*error[4])+asatau*(2*error[3]+2*error[4])+error[2]*sigma;
    erg[3] = asqd*(2*error[0]*error[3]+4*error[0]*error[4]+2*error[1]*error[3]+2*error[1]*error[4]) +asq*nu*(2*error[3]+4*error[4])+asatau*(2*error[2]+2*error[3]);
    erg[2] = asqd*(error[0]*error[2]+3*error[0]*error[3]+3*error[0]*error[4]+ error[1]*error[2]+ error[1]*error[3]+error[1]*error[4])+asq*nu*(error[2]+3*error[3]+3*error[4])+asatau*2*error[2]+error[1]*sigma;
    erg[1] = asqd*(2*error[0]*error[2]+2*error[0]*error[3]+2*error[0]*error[4]) +asq*nu*(2*error[2]+2*error[3]+2*error[4])+2*asatau*error[1];
    erg[0] =asqd*(error[0]*error[1]+error[0]*error[2]+error[0]*error[3]+error[0]*error[4])+ asq*nu*(error[1]+error[2]+error[3]+error[4]) +error[0]*sigma;
    // Constant term, the counterpart of the '+1' in numerDetCoeffs erg[0][0].
    erg[0] +=1.0;
  }

  /**
   * The determinant for the four dimensional case [i.e., 5x5 matrix]
   *
   * @param erg Output: erg[k][m] is the coefficient of beta^k alpha^m
   *
   * @param sigma
   * @param tau
   * @param nu
   * @param error
   */
  public static void numerDetCoeffs(
          final double[][] erg,
          final double sigma, final double tau, final double nu, final double[] error)
  {
    int i,j;
    // Zeroed because only nonzero (beta, alpha) pairs are assigned. erg must be at least 9 x 3.
    for (i=0;i<9;i++) for (j=0;j<3;j++) erg[i][j] = 0.0;

    // sigma*nu - tau^2, the determinant of the 2x2 matrix [[sigma,tau],[tau,nu]].
    final double det = sigma*nu-tau*tau;
    erg[8][0] = error[4]*sigma;
    erg[7][1] = (2*tau)*error[4];
    erg[6][2] = det*error[4]*(error[0]+error[1]+error[2]+error[3])+error[4]*nu;
    erg[6][1] = error[4]*2*tau;
    erg[6][0] = error[3]*sigma;
    erg[5][2] = det*(2*error[0]*error[4]+2*error[1]*error[4]+2*error[2]*error[4])+2*nu*error[4];
    erg[5][1] = 2*tau*(error[3]+error[4]);
    erg[4][2] =det*(error[0]*error[3]+3*error[0]*error[4]+error[1]*error[3]+3*error[1]*error[4]+error[2]*error[3]+error[2]*error[4])+ nu*(error[3]+3*error[4]);
    erg[4][1] = tau*(2*error[3]+2*error[4]);
    erg[4][0] = error[2]*sigma;
    erg[3][2] = det*(2*error[0]*error[3]+4*error[0]*error[4]+2*error[1]*error[3]+2*error[1]*error[4]) +nu*(2*error[3]+4*error[4]);
    erg[3][1] = tau*(2*error[2]+2*error[3]);
    erg[2][2] =det*(error[0]*error[2]+3*error[0]*error[3]+3*error[0]*error[4]+error[1]*error[2]+error[1]*error[3]+error[1]*error[4])+nu*(error[2]+3*error[3]+3*error[4]);
    erg[2][1] = tau*2*error[2];
    erg[2][0] = error[1]*sigma;
    erg[1][2] = det*(2*error[0]*error[2]+2*error[0]*error[3]+2*error[0]*error[4]) +nu*(2*error[2]+2*error[3]+2*error[4]);
    erg[1][1] = 2*tau*error[1];
    erg[0][2] =det*(error[0]*error[1]+error[0]*error[2]+error[0]*error[3]+error[0]*error[4])+ nu*(error[1]+error[2]+error[3]+error[4]);
    erg[0][0] = error[0]*sigma+1;
  }

  /**
   *
   * @param erg Output
   * @param alpha
   * @param beta
   * @param sigma
   * @param tau
   * @param nu
   * @param error
   */
  public static void adjointE(
          final double[][] erg,
          final double alpha, final double beta, final double sigma, final double tau,
          final double nu, final double[] error)
  {
    int j;
    int k;
    int l;
    final double[][][] coeff = new double[5][5][9];
    adjointECoeffsBeta(coeff,alpha,sigma,tau,nu,error);
    // Horner evaluation of each entry's polynomial of degree 8 in beta, as in numerDet.
    for (j=0;j<5;j++)
    {
      for (k=0;k<5;k++)
      {
        erg[j][k] = coeff[j][k][8];
        for (l=7;l>=0;l--) erg[j][k] = beta*erg[j][k] + coeff[j][k][l];
      }
    }
  }

  /**
   * Computes the coefficients of the adjoint matrix entries as polynomials in beta
   *
   * @param erg OUTPUT 5x5x9 array, last index is the power of beta
   * @param alpha
   * @param sigma
   * @param tau
   * @param nu
   * @param error
   */
  public static void adjointECoeffsBeta(
          final double[][][] erg,
          final double alpha,
          final double sigma, final double tau, final double nu, final double[] error)
  {
    int j,k,l;
    // Zeroed first because only nonzero coefficients are assigned below. This makes a reused array
    // give the same result as a fresh one.
    for (j=0;j<5;j++) for (k=0;k<5;k++) for (l=0;l<9;l++) erg[j][k][l] = 0.0;

    // alpha enters only through these three products, which correspond to the alpha^2, alpha^2 and
    // alpha^1 columns of adjointEBothCoeffs.
    final double alph2nu = alpha*alpha*nu;
    final double detasq = alpha*alpha*(sigma*nu-tau*tau);
    final double alphtau = alpha*tau;
    final double e1 = error[0];
    final double e2 = error[1];
    final double e3 = error[2];
    final double e4 = error[3];
    final double e5 = error[4];

    // Only entries with j <= k are assigned; the loop at the end fills the lower triangle and
    // normalises. Keep in step with adjointEBothCoeffs: each entry here is the sum over m of the
    // matching entry there times alpha^m. The last index is the power of beta, 0..8.
    erg[0][0][0] = alph2nu*(e2+e3+e4+e5)+1;
    erg[0][0][1] = 2*alph2nu*(e3+e4+e5) +2*alphtau*e2;
    erg[0][0][2] = detasq*(e2*e3+e2*e4+e2*e5)+alph2nu*(e3+3*e4+3*e5) +2*alphtau*e3+sigma*e2;
    erg[0][0][3] = detasq*(2*e2*e4+2*e2*e5)+alph2nu*(2*e4+4*e5)+alphtau*(2*e3+2*e4);
    erg[0][0][4] = detasq*(e2*e4+3*e2*e5+e3*e4+e3*e5)+alph2nu*(e4+3*e5)+ alphtau*(2*e4+2*e5) +sigma*e3;
    erg[0][0][5] = detasq*(2*e2*e5+2*e3*e5)+alph2nu*(2*e5)+alphtau*(2*e4+2*e5);
    erg[0][0][6] = detasq*(e2*e5+e3*e5+e4*e5)+alph2nu*(e5)+alphtau*(2*e5)+ sigma*e4;
    erg[0][0][7] = 2*alphtau*e5;
    erg[0][0][8] = sigma*e5;

    erg[0][1][0] = alphtau;
    erg[0][1][1] = detasq*(e3+e4+e5)+sigma;
    erg[0][1][2] = detasq*(e3+2*e4+2*e5);
    erg[0][1][3] = detasq*(2*e4+3*e5);
    erg[0][1][4] = detasq*(e4+3*e5);
    erg[0][1][5] = detasq*(2*e5);
    erg[0][1][6] = detasq*(e5);

    erg[0][2][0] = alphtau;
    erg[0][2][1] = detasq*(-e2)+alphtau;
    erg[0][2][2] = detasq*(e4+e5)+sigma;
    erg[0][2][3] = detasq*(e4+2*e5);
    erg[0][2][4] = detasq*(e4+2*e5);
    erg[0][2][5] = detasq*(2*e5);
    erg[0][2][6] = detasq*(e5);

    erg[0][3][0] = alphtau;
    erg[0][3][1] = detasq*(-e2)+alphtau;
    erg[0][3][2] = detasq*(-e2-e3)+alphtau;
    erg[0][3][3] = detasq*(-e3+e5)+sigma;
    erg[0][3][4] = detasq*e5;
    erg[0][3][5] = detasq*e5;
    erg[0][3][6] = detasq*e5;

    erg[0][4][0] = alphtau;
    erg[0][4][1] = detasq*(-e2)+alphtau;
    erg[0][4][2] = detasq*(-e2-e3)+alphtau;
    erg[0][4][3] = detasq*(-e2-2*e3-e4)+alphtau;
    erg[0][4][4] = detasq*(-e3-e4)+sigma;
    erg[0][4][5] = detasq*(-e4);

    erg[1][1][0] = detasq*(e1*e3+e1*e4+e1*e5)+alph2nu*(e3+e4+e5) +e1*sigma+1;
    erg[1][1][1] = detasq*(2*e1*e3+2*e1*e4+2*e1*e5)+alph2nu*(2*e3+2*e4+2*e5);
    erg[1][1][2] = detasq*(e1*e3+3*e1*e4+3*e1*e5)+alph2nu*(e3+3*e4+3*e5)+2*alphtau*e3;
    erg[1][1][3] = detasq*(2*e1*e4+4*e1*e5)+alph2nu*(2*e4+4*e5)+alphtau*(2*e3+2*e4);
    erg[1][1][4] = detasq*(e1*e4+3*e1*e5+e3*e4+e3*e5)+alph2nu*(e4+3*e5) +alphtau*(2*e4+2*e5)+e3*sigma;
    erg[1][1][5] = detasq*(2*e1*e5+2*e3*e5)+alph2nu*(2*e5)+alphtau*(2*e4+2*e5);
    erg[1][1][6] = detasq*(e1*e5+e3*e5+e4*e5)+alph2nu*(e5)+alphtau*(2*e5) +sigma*e4;
    erg[1][1][7] = 2*alphtau*e5;
    erg[1][1][8] = sigma*e5;

    erg[1][2][0] = detasq*(e1)+alph2nu;
    erg[1][2][1] = detasq*(e1)+alph2nu+alphtau;
    erg[1][2][2] = 2*alphtau;
    erg[1][2][3] = detasq*(e4+e5)+sigma;
    erg[1][2][4] = detasq*(e4+2*e5);
    erg[1][2][5] = detasq*(2*e5);
    erg[1][2][6] = detasq*(e5);

    erg[1][3][0] = detasq*(e1)+alph2nu;
    erg[1][3][1] = detasq*(e1)+alph2nu+alphtau;
    erg[1][3][2] = detasq*(e1)+alph2nu+alphtau;
    erg[1][3][3] = detasq*(-e3)+2*alphtau;
    erg[1][3][4] = detasq*(e5)+sigma;
    erg[1][3][5] = detasq*(e5);
    erg[1][3][6] = detasq*(e5);

    erg[1][4][0] = detasq*(e1)+alph2nu;
    erg[1][4][1] = detasq*(e1)+alph2nu+alphtau;
    erg[1][4][2] = detasq*(e1)+alph2nu+alphtau;
    erg[1][4][3] = detasq*(e1-e3)+alph2nu+alphtau;
    erg[1][4][4] = detasq*(-e3-e4)+2*alphtau;
    erg[1][4][5] = detasq*(-e4)+sigma;

    erg[2][2][0] = detasq*(e1*e2+e1*e4+e1*e5)+alph2nu*(e2+e4+e5) +e1*sigma+1;
    erg[2][2][1] = detasq*(2*e1*e4+2*e1*e5)+alph2nu*(2*e4+2*e5)+2*alphtau*e2;
    erg[2][2][2] = detasq*(3*e1*e4+3*e1*e5+e2*e4+e2*e5) +alph2nu*(3*e4+3*e5)+e2*sigma;
    erg[2][2][3] = detasq*(2*e1*e4+4*e1*e5+2*e2*e4+2*e2*e5) +alph2nu*(2*e4+4*e5)+alphtau*(2*e4);
    erg[2][2][4] = detasq*(e1*e4+3*e1*e5+e2*e4+3*e2*e5)+alph2nu*(e4+3*e5)+alphtau*(2*e4+2*e5);
    erg[2][2][5] = detasq*(2*e1*e5+2*e2*e5)+alph2nu*(2*e5)+alphtau*(2*e4+2*e5);
    erg[2][2][6] = detasq*(e1*e5+e2*e5+e4*e5)+alph2nu*(e5) +alphtau*(2*e5)+sigma*e4;
    erg[2][2][7] = 2*alphtau*e5;
    erg[2][2][8] = sigma*e5;

    erg[2][3][0] = detasq*(e1)+alph2nu;
    erg[2][3][1] = detasq*(2*e1)+2*alph2nu;
    erg[2][3][2] = detasq*(2*e1+e2)+2*alph2nu+alphtau;
    erg[2][3][3] = detasq*(e1+e2)+alph2nu+2*alphtau;
    erg[2][3][4] = 2*alphtau;
    erg[2][3][5] = detasq*(e5)+sigma;
    erg[2][3][6] = detasq*(e5);

    erg[2][4][0] = detasq*(e1)+alph2nu;
    erg[2][4][1] = detasq*(2*e1)+2*alph2nu;
    erg[2][4][2] = detasq*(2*e1+e2)+2*alph2nu+alphtau;
    erg[2][4][3] = detasq*(2*e1+e2)+2*alph2nu+alphtau;
    erg[2][4][4] = detasq*(e1+e2)+alph2nu+2*alphtau;
    erg[2][4][5] = detasq*(-e4)+2*alphtau;
    erg[2][4][6] = sigma;

    erg[3][3][0] = detasq*(e1*e2+e1*e3+e1*e5) +alph2nu*(e2+e3+e5)+e1*sigma+1;
    erg[3][3][1] = detasq*(2*e1*e3+2*e1*e5)+alph2nu*(2*e3+2*e5) +2*alphtau*e2;
    erg[3][3][2] = detasq*(e1*e3+3*e1*e5+e2*e3+e2*e5) +alph2nu*(e3+3*e5)+2*alphtau*e3+e2*sigma;
    erg[3][3][3] = detasq*(4*e1*e5+2*e2*e5)+alph2nu*(4*e5)+alphtau*(2*e3);
    erg[3][3][4] = detasq*(3*e1*e5+3*e2*e5+e3*e5)+alph2nu*(3*e5)+alphtau *(2*e5)+sigma*e3;
    erg[3][3][5] = detasq*(2*e1*e5+2*e2*e5+2*e3*e5) +alph2nu*(2*e5)+alphtau*(2*e5);
    erg[3][3][6] = detasq*(e1*e5+e2*e5+e3*e5)+alph2nu*(e5)+alphtau*(2*e5);
    erg[3][3][7] = 2*alphtau*e5;
    erg[3][3][8] = sigma*e5;

    erg[3][4][0] = detasq*(e1)+alph2nu;
    erg[3][4][1] = detasq*(2*e1)+2*alph2nu;
    erg[3][4][2] = detasq*(3*e1+e2)+3*alph2nu;
    erg[3][4][3] = detasq*(3*e1+2*e2)+3*alph2nu+alphtau;
    erg[3][4][4] = detasq*(2*e1+2*e2+e3)+2*alph2nu+2*alphtau;
    erg[3][4][5] = detasq*(e1+e2+e3)+alph2nu+2*alphtau;
    erg[3][4][6] = 2*alphtau;
    erg[3][4][7] = sigma;

    erg[4][4][0] = detasq*(e1*e2+e1*e3+e1*e4)+alph2nu*(e2+e3+e4) +e1 *sigma+1;
    erg[4][4][1] = detasq*(2*e1*e3+2*e1*e4)+alph2nu *(2*e3+2*e4)+2*alphtau*e2;
    erg[4][4][2] = detasq*(e1*e3+3*e1*e4+e2*e3+e2*e4) +alph2nu*(e3+3*e4) +2*alphtau*e3+e2*sigma;
    erg[4][4][3] = detasq*(2*e1*e4+2*e2*e4)+alph2nu *(2*e4)+alphtau*(2*e3+2*e4);
    erg[4][4][4] = detasq*(e1*e4+e2*e4+e3*e4)+alph2nu *(e4)+alphtau*(2*e4)+sigma*e3;
    erg[4][4][5] = 2*alphtau*e4;
    erg[4][4][6] = sigma*e4;

    // normalize for the lower triangular, too
    for (j=0;j<5;j++)
    {
      for (l=0;l<9;l++)
      {
        for (k=j+1;k<5;k++)
        {
          // Scales each upper-triangle entry once by -error[j]*error[k] and each diagonal entry by
          // error[j]. Only the upper triangle was filled above, so the lower half comes only from
          // the copy on the next line. Example: error[0]=0.5, error[1]=0.2 and a raw 0.3 in
          // [0][1][l] gives -0.03 in both [0][1][l] and [1][0][l].
          erg[j][k][l] *= -error[j]*error[k];
          // This copy makes the result symmetric. Values put into the lower triangle before this
          // loop are overwritten. The scaling must run exactly once, or entries end up multiplied
          // twice.
          erg[k][j][l] = erg[j][k][l];
        }
        erg[j][j][l] *= error[j];
      }
    }
  }

  /**
   * Compute the matrix coefficients in a numerator form, i.e. without knowing
   * sigma and tau.
   *
   * @param erg OUTPUT 5x5x9x3 array, third index is the power of beta, fourth index the power of alpha
   * @param sigma
   * @param tau
   * @param nu
   * @param error
   */
  public static void adjointEBothCoeffs(
          final double[][][][] erg,
          final double sigma, final double tau, final double nu, final double[] error)
  {
    int j,k,l,m;
    // Zeroed first, since most (beta, alpha) power pairs have no term and are never assigned.
    for (j=0;j<5;j++) for (k=0;k<5;k++) for (l=0;l<9;l++) for (m=0;m<3;m++) erg[j][k][l][m] = 0.0;

    // Same quantity that adjointECoeffsBeta and numerDetCoeffsBeta multiply by alpha^2.
    final double det = sigma*nu-tau*tau;
    final double e1 = error[0];
    final double e2 = error[1];
    final double e3 = error[2];
    final double e4 = error[3];
    final double e5 = error[4];

    // Upper triangle only, indexed as [j][k][power of beta][power of alpha]. Alpha appears at most
    // squared, so the fourth index runs 0..2.
    erg[0][0][0][2] = nu*(e2+e3+e4+e5);
    erg[0][0][0][0] = 1.0;
    erg[0][0][1][2] = 2*nu*(e3+e4+e5);
    erg[0][0][1][1] = 2*tau*e2;
    erg[0][0][2][2] = det*(e2*e3+e2*e4+e2*e5) +nu*(e3+3*e4+3*e5);
    erg[0][0][2][1] = 2*tau*e3;
    erg[0][0][2][0] = sigma*e2;
    erg[0][0][3][2] = det*(2*e2*e4+2*e2*e5) +nu*(2*e4+4*e5);
    erg[0][0][3][1] = tau*(2*e3+2*e4);
    erg[0][0][4][2] = det*(e2*e4+3*e2*e5+e3*e4+e3*e5) +nu*(e4+3*e5);
    erg[0][0][4][1] = tau*(2*e4+2*e5);
    erg[0][0][4][0] = sigma*e3;
    erg[0][0][5][2] = det*(2*e2*e5+2*e3*e5)+nu*(2*e5);
    erg[0][0][5][1] = tau*(2*e4+2*e5);
    erg[0][0][6][2] = det*(e2*e5+e3*e5+e4*e5) +nu*(e5);
    erg[0][0][6][1] = tau*(2*e5);
    erg[0][0][6][0] = sigma*e4;
    erg[0][0][7][1] = 2*tau*e5;
    erg[0][0][8][0] = sigma*e5;

    erg[0][1][0][1] = tau;
    erg[0][1][1][2] = det*(e3+e4+e5);
    erg[0][1][1][0] = sigma;
    erg[0][1][2][2] = det*(e3+2*e4+2*e5);
    erg[0][1][3][2] = det*(2*e4+3*e5);
    erg[0][1][4][2] = det*(e4+3*e5);
    erg[0][1][5][2] = det*(2*e5);
    erg[0][1][6][2] = det*(e5);

    erg[0][2][0][1] = tau;
    erg[0][2][1][2] = det*(-e2);
    erg[0][2][1][1] = tau;
    erg[0][2][2][2] = det*(e4+e5);
    erg[0][2][2][0] = sigma;
    erg[0][2][3][2] = det*(e4+2*e5);
    erg[0][2][4][2] = det*(e4+2*e5);
    erg[0][2][5][2] = det*(2*e5);
    erg[0][2][6][2] = det*(e5);

    erg[0][3][0][1] = tau;
    erg[0][3][1][2] = det*(-e2);
    erg[0][3][1][1] = tau;
    erg[0][3][2][2] = det*(-e2-e3);
    erg[0][3][2][1] = tau;
    erg[0][3][3][2] = det*(-e3+e5);
    erg[0][3][3][0] = sigma;
    erg[0][3][4][2] = det*e5;
    erg[0][3][5][2] = det*e5;
    erg[0][3][6][2] = det*e5;

    erg[0][4][0][1] = tau;
    erg[0][4][1][2] = det*(-e2);
    erg[0][4][1][1] = tau;
    erg[0][4][2][2] = det*(-e2-e3);
    erg[0][4][2][1] = tau;
    erg[0][4][3][2] = det*(-e2-2*e3-e4);
    erg[0][4][3][1] = tau;
    erg[0][4][4][2] = det*(-e3-e4);
    erg[0][4][4][0] = sigma;
    erg[0][4][5][2] = det*(-e4);

    erg[1][1][0][2] = det*(e1*e3+e1*e4+e1*e5)+nu*(e3+e4+e5);
    erg[1][1][0][0] = e1*sigma+1;
    erg[1][1][1][2] = det*(2*e1*e3+2*e1*e4+2*e1*e5)+nu*(2*e3+2*e4+2*e5);
    erg[1][1][2][2] = det*(e1*e3+3*e1*e4+3*e1*e5)+nu*(e3+3*e4+3*e5);
    erg[1][1][2][1] = 2*tau*e3;
    erg[1][1][3][2] = det*(2*e1*e4+4*e1*e5)+nu*(2*e4+4*e5);
    erg[1][1][3][1] = tau*(2*e3+2*e4);
    erg[1][1][4][2] = det*(e1*e4+3*e1*e5+e3*e4+e3*e5)+nu*(e4+3*e5);
    erg[1][1][4][1] = tau*(2*e4+2*e5);
    erg[1][1][4][0] = e3*sigma;
    erg[1][1][5][2] = det*(2*e1*e5+2*e3*e5)+nu*(2*e5);
    erg[1][1][5][1] = tau*(2*e4+2*e5);
    erg[1][1][6][2] = det*(e1*e5+e3*e5+e4*e5)+nu*(e5);
    erg[1][1][6][1] = tau*(2*e5);
    erg[1][1][6][0] = sigma*e4;
    erg[1][1][7][1] = 2*tau*e5;
    erg[1][1][8][0] = sigma*e5;

    erg[1][2][0][2] = det*(e1)+nu;
    erg[1][2][1][2] = det*(e1)+nu;
    erg[1][2][1][1] = tau;
    erg[1][2][2][1] = 2*tau;
    erg[1][2][3][2] = det*(e4+e5);
    erg[1][2][3][0] = sigma;
    erg[1][2][4][2] = det*(e4+2*e5);
    erg[1][2][5][2] = det*(2*e5);
    erg[1][2][6][2] = det*(e5);

    erg[1][3][0][2] = det*(e1)+nu;
    erg[1][3][1][2] = det*(e1)+nu;
    erg[1][3][1][1] = tau;
    erg[1][3][2][2] = det*(e1)+nu;
    erg[1][3][2][1] = tau;
    erg[1][3][3][2] = det*(-e3);
    erg[1][3][3][1] = 2*tau;
    erg[1][3][4][2] = det*(e5);
    erg[1][3][4][0] = sigma;
    erg[1][3][5][2] = det*(e5);
    erg[1][3][6][2] = det*(e5);

    erg[1][4][0][2] = det*(e1)+nu;
    erg[1][4][1][2] = det*(e1)+nu;
    erg[1][4][1][1] = tau;
    erg[1][4][2][2] = det*(e1)+nu;
    erg[1][4][2][1] = tau;
    erg[1][4][3][2] = det*(e1-e3)+nu;
    erg[1][4][3][1] = tau;
    erg[1][4][4][2] = det*(-e3-e4);
    erg[1][4][4][1] = 2*tau;
    erg[1][4][5][2] = det*(-e4);
    erg[1][4][5][0] = sigma;

    erg[2][2][0][2] = det*(e1*e2+e1*e4+e1*e5)+nu*(e2+e4+e5);
    erg[2][2][0][0] = e1*sigma+1;
    erg[2][2][1][2] = det*(2*e1*e4+2*e1*e5)+nu*(2*e4+2*e5);
    erg[2][2][1][1] = 2*tau*e2;
    erg[2][2][2][2] = det*(3*e1*e4+3*e1*e5+e2*e4+e2*e5)+nu*(3*e4+3*e5);
    erg[2][2][2][0] = e2*sigma;
    erg[2][2][3][2] = det*(2*e1*e4+4*e1*e5+2*e2*e4+2*e2*e5)+nu*(2*e4+4*e5);
    erg[2][2][3][1] = tau*(2*e4);
    erg[2][2][4][2] = det*(e1*e4+3*e1*e5+e2*e4+3*e2*e5)+nu*(e4+3*e5);
    erg[2][2][4][1] = tau*(2*e4+2*e5);
    erg[2][2][5][2] = det*(2*e1*e5+2*e2*e5)+nu*(2*e5);
    erg[2][2][5][1] = tau*(2*e4+2*e5);
    erg[2][2][6][2] = det*(e1*e5+e2*e5+e4*e5)+nu*(e5);
    erg[2][2][6][1] = tau*(2*e5);
    erg[2][2][6][0] = sigma*e4;
    erg[2][2][7][1] = 2*tau*e5;
    erg[2][2][8][0] = sigma*e5;

    erg[2][3][0][2] = det*(e1)+nu;
    erg[2][3][1][2] = det*(2*e1)+2*nu;
    erg[2][3][2][2] = det*(2*e1+e2)+2*nu;
    erg[2][3][2][1] = tau;
    erg[2][3][3][2] = det*(e1+e2)+nu;
    erg[2][3][3][1] = 2*tau;
    erg[2][3][4][1] = 2*tau;
    erg[2][3][5][2] = det*(e5);
    erg[2][3][5][0] = sigma;
    erg[2][3][6][2] = det*(e5);

    erg[2][4][0][2] = det*(e1)+nu;
    erg[2][4][1][2] = det*(2*e1)+2*nu;
    erg[2][4][2][2] = det*(2*e1+e2)+2*nu;
    erg[2][4][2][1] = tau;
    erg[2][4][3][2] = det*(2*e1+e2)+2*nu;
    erg[2][4][3][1] = tau;
    erg[2][4][4][2] = det*(e1+e2)+nu;
    erg[2][4][4][1] = 2*tau;
    erg[2][4][5][2] = det*(-e4);
    erg[2][4][5][1] = 2*tau;
    erg[2][4][6][0] = sigma;

    erg[3][3][0][2] = det*(e1*e2+e1*e3+e1*e5) +nu*(e2+e3+e5);
    erg[3][3][0][0] = e1*sigma+1;
    erg[3][3][1][2] = det*(2*e1*e3+2*e1*e5)+nu*(2*e3+2*e5);
    erg[3][3][1][1] = 2*tau*e2;
    erg[3][3][2][2] = det*(e1*e3+3*e1*e5+e2*e3+e2*e5)+nu*(e3+3*e5);
    erg[3][3][2][1] = 2*tau*e3;
    erg[3][3][2][0] = e2*sigma;
    erg[3][3][3][2] = det*(4*e1*e5+2*e2*e5)+nu*(4*e5);
    erg[3][3][3][1] = tau*(2*e3);
    erg[3][3][4][2] = det*(3*e1*e5+3*e2*e5+e3*e5)+nu*(3*e5);
    erg[3][3][4][1] = tau*(2*e5);
    erg[3][3][4][0] = sigma*e3;
    erg[3][3][5][2] = det*(2*e1*e5+2*e2*e5+2*e3*e5)+nu*(2*e5);
    erg[3][3][5][1] = tau*(2*e5);
    erg[3][3][6][2] = det*(e1*e5+e2*e5+e3*e5)+nu*(e5);
    erg[3][3][6][1] = tau*(2*e5);
    erg[3][3][7][1] = 2*tau*e5;
    erg[3][3][8][0] = sigma*e5;

    erg[3][4][0][2] = det*(e1)+nu;
    erg[3][4][1][2] = det*(2*e1)+2*nu;
    erg[3][4][2][2] = det*(3*e1+e2)+3*nu;
    erg[3][4][3][2] = det*(3*e1+2*e2)+3*nu;
    erg[3][4][3][1] = tau;
    erg[3][4][4][2] = det*(2*e1+2*e2+e3)+2*nu;
    erg[3][4][4][1] = 2*tau;
    erg[3][4][5][2] = det*(e1+e2+e3)+nu;
    erg[3][4][5][1] = 2*tau;
    erg[3][4][6][1] = 2*tau;
    erg[3][4][7][0] = sigma;

    erg[4][4][0][2] = det*(e1*e2+e1*e3+e1*e4) +nu*(e2+e3+e4);
    erg[4][4][0][0] = e1*sigma+1;
    erg[4][4][1][2] = det*(2*e1*e3+2*e1*e4)+nu*(2*e3+2*e4);
    erg[4][4][1][1] = 2*tau*e2;
    erg[4][4][2][2] = det*(e1*e3+3*e1*e4+e2*e3+e2*e4)+nu*(e3+3*e4);
    erg[4][4][2][1] = 2*tau*e3;
    erg[4][4][2][0] = e2*sigma;
    erg[4][4][3][2] = det*(2*e1*e4+2*e2*e4)+nu*(2*e4);
    erg[4][4][3][1] = tau*(2*e3+2*e4);
    erg[4][4][4][2] = det*(e1*e4+e2*e4+e3*e4)+nu*(e4);
    erg[4][4][4][1] = tau*(2*e4);
    erg[4][4][4][0] = sigma*e3;
    erg[4][4][5][1] = 2*tau*e4;
    erg[4][4][6][0] = sigma*e4;

    // normalize for the lower triangular, too
    for (j=0;j<5;j++)
    {
      for (l=0;l<9;l++)
      {
        for (k=j+1;k<5;k++)
        {
          for (m=0;m<3;m++)
          {
            // Same scaling as in adjointECoeffsBeta, applied to every alpha power m. This keeps
            // the two coefficient sets consistent after normalisation.
            erg[j][k][l][m] *= -error[j]*error[k];
            // Mirror copy; the lower triangle is never assigned directly above, so it exists only
            // through this line.
            erg[k][j][l][m] = erg[j][k][l][m];
          }
        }
        // Diagonal entries are scaled by error[j] only, matching the diagonal scaling in
        // adjointECoeffsBeta.
        for (m=0;m<3;m++)
          erg[j][j][l][m] *= error[j];
      }
    }
  }

  /**
   * Simulates the power for the DCSM (Monte Carlo, see monteCarloPower), without attrition. The
   * factor covariance is built from sigma, tau and nu, the factor means are 0.
   *
   * @param alpha error rate (two-sided)
   * @param error error variances, one per row
   * @param sigma level variance of both processes
   * @param tau level-change covariance of both processes
   * @param nu change variance of both processes
   * @param weight unused, like bias: there is no attrition pattern
   * @param parameter either GAMMAY or BETAX
   * @return
   */
  public static double simulatePower(
          final double betaX, final double betaY, final double gammaX, final double gammaY, final double alpha,
          final double[] error, final double sigma, final double tau,
          final double nu, final double weight, final double bias, final int N,
          final int meas, final int parameter, final int replications)
  {
    return monteCarloPower(betaX,betaY,gammaX,gammaY,alpha,factorCovariance(sigma,tau,nu),new double[4],error,0.0,0.0,N,
            new int[0][],new double[0],0,meas,parameter,replications);
  }

  /**
   * Simulates the power of gamma Y for the DCSM with attrition (Monte Carlo, see monteCarloPower).
   * The factor means are 0.
   *
   * @param alpha error rate (two-sided)
   * @param sigma error variance of every row (the factor covariance is passed and no error
   * variances are); tau and nu are unused
   * @param weight share of persons that follow the attrition pattern
   * @param bias how strongly following it depends on the person's standardised X level (-1..1, 0: at random)
   * @param pattern attrition pattern
   * @return
   */
  public static double simulatePowerWithAttrition(
          final double betaX, final double betaY, final double gammaX, final double gammaY, final double alpha,
          final double[][] facCov, final double sigma, final double tau,
          final double nu, final double weight, final double bias, final int N,
          final int[] pattern,
          final int meas, final int replications)
  {
    return monteCarloPower(betaX,betaY,gammaX,gammaY,alpha,facCov,new double[4],errors(meas,sigma),weight,bias,N,
            new int[][] {pattern},new double[] {1.0},1,meas,GAMMAY,replications);
  }

  /**
   * Approximates the power of gamma Y for the DCSM with different attrition (Monte Carlo, see
   * monteCarloPower). The factor covariance is built from sigma, tau and nu, the factor means are 0.
   *
   * @param alpha error rate (two-sided)
   * @param sigma level variance of both processes
   * @param tau level-change covariance of both processes
   * @param nu change variance of both processes
   * @param weight share of persons that follow an attrition pattern (drawn by patternProb)
   * @param bias how strongly following one depends on the person's standardised X level (-1..1, 0: at random)
   * @param pattern attrition patterns
   * @param patternProb probabilities of the patterns
   * @param numPatterns number of patterns used (the first rows of pattern)
   * @return
   */
  public static double approximatePowerWithAttrition(
          final double betaX, final double betaY,
          final double gammaX, final double gammaY,
          final double alpha,
          final double[] error,
          final double sigma, final double tau,
          final double nu, final double weight, final double bias,
          int N,
          final int meas, final int replications,
          final int[][] pattern,
          final double[] patternProb, final int numPatterns)
  {
    return monteCarloPower(betaX,betaY,gammaX,gammaY,alpha,factorCovariance(sigma,tau,nu),new double[4],error,weight,bias,N,
            pattern,patternProb,numPatterns,meas,GAMMAY,replications);
  }

  /**
   * Monte Carlo power of the likelihood ratio test of the specified parameter against 0: draws
   * replications data sets of N persons from the model (factor scores with facMean and facCov, item
   * = structure times factors plus error), estimates the parameter by optimizeParameterAttrition
   * from the start at its true value (the other parameters fixed at theirs) and compares the
   * statistic of likelihoodRatio with criticalValue(alpha). The round(weight*N) persons of highest
   * propensity bias*z + sqrt(1-bias^2)*u (z the standardised X level, u standard normal) follow an
   * attrition pattern drawn from the first numPatterns patterns by patternProb; the others are
   * observed completely. Fills lastParameterDistribution, lastLLRDistribution and LASTBIAS.
   *
   * @return the share of rejected replications
   */
  private static double monteCarloPower(
          final double betaX, final double betaY, final double gammaX, final double gammaY, final double alpha,
          final double[][] facCov, final double[] facMean, final double[] error,
          final double weight, final double bias, final int N,
          final int[][] pattern, final double[] patternProb, final int numPatterns,
          final int meas, final int parameter, final int replications)
  {
    final double[][] structure = computeStructure(betaX,betaY,gammaX,gammaY,meas);
    final double[][] chol = new DoubleMatrix(facCov).choleskyDecompose().value;
    final double[][] x = new double[N][meas];
    final double[] factor = new double[4];
    final double[] propensity = new double[N];
    final int[] group = new int[N];
    // group numPatterns holds the persons observed completely
    final int[][] groupPattern = Arrays.copyOf(pattern,numPatterns+1);
    final int[] count = new int[numPatterns+1];
    final double[] persons = new double[numPatterns+1];
    final int attrition = (int)Math.round(weight*N);
    final double c = criticalValue(alpha);
    double probSum = 0.0;
    double u;
    double estimate;
    int rejected = 0;
    int r;
    int i;
    int j;
    int k;

    groupPattern[numPatterns] = completePattern(meas);
    for (k=0;k<numPatterns;k++) probSum += patternProb[k];
    lastParameterDistribution = new double[replications];
    lastLLRDistribution = new double[replications];
    LASTBIAS = 0.0;
    for (r=0;r<replications;r++)
    {
      for (i=0;i<N;i++)
      {
        drawNormal(factor,chol,facMean,rand);
        for (j=0;j<meas;j++)
        {
          x[i][j] = Math.sqrt(error[j])*rand.nextGaussian();
          for (k=0;k<4;k++) x[i][j] += structure[j][k]*factor[k];
        }
        propensity[i] = bias*(factor[0]-facMean[0])/Math.sqrt(facCov[0][0]) + Math.sqrt(1.0-bias*bias)*rand.nextGaussian();
      }
      final double[] sorted = propensity.clone();
      Arrays.sort(sorted);
      for (i=0;i<N;i++)
      {
        group[i] = numPatterns;
        if ((attrition>0) && (propensity[i]>=sorted[N-attrition]))
        {
          u = rand.nextDouble()*probSum;
          for (k=0;(k<numPatterns-1)&&(u>=patternProb[k]);k++) u -= patternProb[k];
          group[i] = k;
        }
      }
      final double[][][] centMomentPattern = new double[numPatterns+1][meas][meas];
      final double[][] meanPattern = new double[numPatterns+1][meas];
      groupMoments(centMomentPattern,meanPattern,count,x,group);
      for (k=0;k<=numPatterns;k++) persons[k] = count[k];
      estimate = optimizeParameterAttrition(betaX,betaY,gammaX,gammaY,facCov,facMean,error,count,centMomentPattern,
              meanPattern,groupPattern,1e-8,parameter);
      lastParameterDistribution[r] = estimate;
      lastLLRDistribution[r] = likelihoodRatio((parameter==BETAX)?estimate:betaX,betaY,gammaX,(parameter==GAMMAY)?estimate:gammaY,
              facCov,facMean,error,persons,centMomentPattern,meanPattern,groupPattern,parameter);
      if (lastLLRDistribution[r] > c) rejected++;
      LASTBIAS += estimate/replications;
    }
    LASTBIAS -= (parameter==GAMMAY)?gammaY:betaX;
    return (double)rejected/replications;
  }

  /**
   * Counts, means and covariance matrices (divided by the count) of the rows of x in each group.
   *
   * @param cov OUTPUT (zero on entry)
   * @param mean OUTPUT (zero on entry)
   * @param count OUTPUT
   * @param x data, one row per person
   * @param group group of each person
   */
  private static void groupMoments(final double[][][] cov, final double[][] mean, final int[] count,
          final double[][] x, final int[] group)
  {
    int i;
    int j;
    int k;
    Arrays.fill(count,0);
    for (i=0;i<x.length;i++)
    {
      count[group[i]]++;
      for (j=0;j<x[i].length;j++) mean[group[i]][j] += x[i][j];
    }
    for (i=0;i<mean.length;i++) for (j=0;j<mean[i].length;j++) mean[i][j] /= count[i];
    for (i=0;i<x.length;i++)
      for (j=0;j<x[i].length;j++)
        for (k=0;k<x[i].length;k++)
          cov[group[i]][j][k] += (x[i][j]-mean[group[i]][j])*(x[i][k]-mean[group[i]][k])/count[group[i]];
  }

  /**
   * Draws a multivariate normal vector: erg = mean + chol z with z standard normal.
   *
   * @param erg OUTPUT
   * @param chol lower triangular Cholesky factor of the covariance matrix
   * @param mean mean vector
   * @param rand random source
   */
  static void drawNormal(final double[] erg, final double[][] chol, final double[] mean, final Random rand)
  {
    final double[] z = new double[erg.length];
    int i;
    int j;
    for (i=0;i<erg.length;i++)
    {
      z[i] = rand.nextGaussian();
      erg[i] = mean[i];
      for (j=0;j<=i;j++) erg[i] += chol[i][j]*z[j];
    }
  }

  /**
   * Factor covariance matrix of the two processes, both with level variance sigma, level-change
   * covariance tau and change variance nu; the X and Y factors are uncorrelated.
   */
  private static double[][] factorCovariance(final double sigma, final double tau, final double nu)
  {
    return new double[][] {{sigma,tau,0,0},{tau,nu,0,0},{0,0,sigma,tau},{0,0,tau,nu}};
  }

  // Default model of the study runners: autoregression of X and Y, beta X of the beta studies,
  // coupling gamma Y (gamma X is 0), level variance, level-change covariance and change variance
  // of both processes, error variance, sample size and Monte Carlo replications.
  private static final double AR = 0.5;
  private static final double BX = 0.1;
  private static final double GY = 0.1;
  private static final double LEVEL = 1.0;
  private static final double COV = 0.3;
  private static final double CHANGE = 0.5;
  private static final double ERR = 0.5;
  private static final int N0 = 200;
  private static final int REPS = 500;

  /**
   * Error variances: e on each of the meas rows.
   */
  private static double[] errors(final int meas, final double e)
  {
    final double[] erg = new double[meas];
    Arrays.fill(erg,e);
    return erg;
  }

  /**
   * Simulates the power of Gamma Y modifying the DCSM 
   * Monte Carlo power without attrition, one row per sample size.
   */
  public static void simulationNoAttrition()
  {
    System.out.println("N\tpower");
    for (int n=50;n<=250;n+=50)
      System.out.println(n+"\t"+simulatePower(AR,AR,0.0,GY,0.05,errors(10,ERR),LEVEL,COV,CHANGE,0.0,0.0,n,10,GAMMAY,REPS));
  }

  /**
   * Simulates the power of Gamma Y modifying the DCSM 
   * Monte Carlo power, one row per reliability of the first occasion (the error
   * variance of every row follows from it).
   */
  public static void simulationMovingReliability()
  {
    System.out.println("reliability\terror\tpower");
    for (int i=5;i<=9;i++)
    {
      // reliability of the first occasion: level variance over level variance plus error
      final double e = LEVEL*(10-i)/i;
      System.out.println(i/10.0+"\t"+e+"\t"+simulatePower(AR,AR,0.0,GY,0.05,errors(10,e),LEVEL,COV,CHANGE,0.0,0.0,N0,10,GAMMAY,REPS));
    }
  }

  /**
   * Sets up a 2D-array containing all possible patterns and their proportion
   *
   * @param ergPat OUTPUT patterns
   * @param ergProb OUTPUT probabilities of the patterns
   * @param probIn
   */
  public static void generatePatterns(final int[][] ergPat, final double[] ergProb, final double probIn[])
  {
    // ergPat needs at least 16 rows of 5 columns, ergProb 16 entries and probIn 4 entries. Column
    // 0 is always 1; columns 1..4 take every 0/1 combination.
    final int[] count = new int[4];
    boolean stop = false;
    int i;
    int c = 0;
    while (stop==false)
    {
      // count[0] is the least significant bit, so row 0 is [1,0,0,0,0], row 1 is [1,1,0,0,0] and
      // row 15 is [1,1,1,1,1].
      for (i=0;i<4;i++) ergPat[c][i+1] = count[i];
      ergPat[c][0] = 1;
      ergProb[c] = 1.0;
      // A 1 in column i+1 has weight 1-probIn[i] and a 0 has weight probIn[i], so the 16 weights
      // sum to 1. Example with every probIn = 0.1: all zeros gives 0.0001 and all ones gives
      // 0.6561.
      for (i=0;i<4;i++) ergProb[c] *= (count[i]==1)?(1-probIn[i]):probIn[i];

      // binary counter over the four occasions
      for (i=0;(i<4)&&(count[i]==1);i++) count[i]=0;
      // If the carry runs past all four bits, the row just written was all ones and the loop ends
      // after it, with c = 16.
      if (i<4) count[i] = 1;
      else stop=true;
      c++;
    }
  }

  /**
   * Simulates the power of Gamma Y modifying the DCSM with attrition
   * Monte Carlo power, one row per share of persons (at random) that miss the last
   * two occasions.
   */
  public static void simulationAttrition()
  {
    System.out.println("attrition\tpower");
    for (int i=0;i<=5;i++)
      System.out.println(i/10.0+"\t"+simulatePowerWithAttrition(AR,AR,0.0,GY,0.05,factorCovariance(LEVEL,COV,CHANGE),ERR,0.0,0.0,
              i/10.0,0.0,N0,new int[] {1,1,1,0,0},10,REPS));
  }

  /**
   * Simulates the power of Gamma Y modifying the DCSM 
   * Satorra-Saris power with planned attrition: one row per probability of missing
   * each of the occasions 2 to 5 (the patterns of generatePatterns).
   */
  public static void simulationPlannedAttrition()
  {
    final int[][] pattern = new int[16][5];
    final double[] patternProb = new double[16];
    System.out.println("missing\tpower");
    for (int i=0;i<=5;i++)
    {
      generatePatterns(pattern,patternProb,new double[] {i/10.0,i/10.0,i/10.0,i/10.0});
      System.out.println(i/10.0+"\t"+sarisSatorraPowerAttrition(AR,AR,0.0,GY,factorCovariance(LEVEL,COV,CHANGE),new double[4],
              errors(10,ERR),LEVEL,COV,CHANGE,0.05,new double[10][10],new double[10],null,pattern,patternProb,N0,10,16));
    }
  }

  /**
   * Simulates the power of Gamma Y modifying the DCSM 
   * Monte Carlo power with planned attrition: one row per probability of missing
   * each of the occasions 2 to 5 (the patterns of generatePatterns).
   */
  public static void simulationPlannedAttritionMC()
  {
    final int[][] pattern = new int[16][5];
    final double[] patternProb = new double[16];
    System.out.println("missing\tpower");
    for (int i=0;i<=5;i++)
    {
      generatePatterns(pattern,patternProb,new double[] {i/10.0,i/10.0,i/10.0,i/10.0});
      System.out.println(i/10.0+"\t"+approximatePowerWithAttrition(AR,AR,0.0,GY,0.05,errors(10,ERR),LEVEL,COV,CHANGE,1.0,0.0,N0,10,REPS,
              pattern,patternProb,16));
    }
  }

  /**
   * Simulates the power of Gamma Y modifying the DCSM 
   * Monte Carlo power with attrition that grows over the occasions 2 to 5 (a quarter,
   * half, three quarters and all of the probability of the last), one row per that probability.
   */
  public static void simulationUnequalAttrition()
  {
    final int[][] pattern = new int[16][5];
    final double[] patternProb = new double[16];
    System.out.println("missing at the last occasion\tpower");
    for (int i=0;i<=5;i++)
    {
      // the later the occasion, the more persons miss it
      generatePatterns(pattern,patternProb,new double[] {i/40.0,i/20.0,3*i/40.0,i/10.0});
      System.out.println(i/10.0+"\t"+approximatePowerWithAttrition(AR,AR,0.0,GY,0.05,errors(10,ERR),LEVEL,COV,CHANGE,1.0,0.0,N0,10,REPS,
              pattern,patternProb,16));
    }
  }

  /**
   * SS-powers for the DCSM
   * Rows: sample size; columns: gamma Y.
   */
  public static void ssPowers()
  {
    System.out.println("N\tgammaY=0.05\tgammaY=0.1\tgammaY=0.15\tgammaY=0.2");
    for (int n=50;n<=500;n+=50)
    {
      String row = ""+n;
      for (int i=1;i<=4;i++)
        row += "\t"+sarisSatorraPower(AR,AR,0.0,i/20.0,factorCovariance(LEVEL,COV,CHANGE),new double[4],errors(10,ERR),LEVEL,COV,CHANGE,
                0.05,new double[10][10],new double[10],null,n,10,1);
      System.out.println(row);
    }
  }

  /**
   * SS-powers for the DCSM, alpha versus beta
   * Rows: alpha; columns: power and beta = 1 - power.
   */
  public static void alphaVsBeta()
  {
    System.out.println("alpha\tpower\tbeta");
    for (final double alpha : new double[] {0.001,0.005,0.01,0.05,0.1,0.2})
    {
      final double power = sarisSatorraPower(AR,AR,0.0,GY,factorCovariance(LEVEL,COV,CHANGE),new double[4],errors(10,ERR),LEVEL,COV,CHANGE,
              alpha,new double[10][10],new double[10],null,N0,10,1);
      System.out.println(alpha+"\t"+power+"\t"+(1.0-power));
    }
  }

  /**
   * SS-powers for the DCSM with moving correlation
   * Power of beta X, one row per correlation of the X and Y levels.
   */
  public static void betaMovingCorrelation()
  {
    System.out.println("level correlation\tpower");
    for (int i=0;i<=8;i++)
    {
      final double[][] facCov = factorCovariance(LEVEL,COV,CHANGE);
      facCov[0][2] = facCov[2][0] = i/10.0*LEVEL;
      System.out.println(i/10.0+"\t"+gammaPower(BX,AR,0.0,GY,facCov,new double[4],errors(10,ERR),0.05,N0,10,BETAX));
    }
  }

  /**
   * Power of gamma with both error variances moving
   * Satorra-Saris; rows: error variance of the X rows, columns: that of the Y rows.
   */
  public static void gammaMovingBothErrors()
  {
    final double[] error = new double[10];
    System.out.println("X error\\Y error\t0.25\t0.5\t0.75\t1.0\t1.25\t1.5");
    for (int i=1;i<=6;i++)
    {
      String row = ""+i/4.0;
      for (int j=1;j<=6;j++)
      {
        for (int k=0;k<10;k++) error[k] = ((k%2)==0)?i/4.0:j/4.0;
        row += "\t"+gammaPower(AR,AR,0.0,GY,factorCovariance(LEVEL,COV,CHANGE),new double[4],error,0.05,N0,10,GAMMAY);
      }
      System.out.println(row);
    }
  }

  /**
   * Power of gamma depending on the level variance
   * Satorra-Saris, one row per level variance of both processes.
   */
  public static void gammaOnLevelVariance()
  {
    System.out.println("level variance\tpower");
    for (int i=1;i<=8;i++)
      System.out.println(i/4.0+"\t"+gammaPower(AR,AR,0.0,GY,factorCovariance(i/4.0,COV,CHANGE),new double[4],errors(10,ERR),0.05,N0,10,GAMMAY));
  }

  /**
   * Power of gamma with moving attrition
   * Satorra-Saris with dropout: at each occasion after the first the given share of
   * the remaining persons drops out; one row per share.
   *
   * @param sampleSize N
   * @param measures number of rows (two per occasion)
   */
  public static void gammaMovingAttrition(
          final int sampleSize, final int measures)
  {
    final int occasions = measures/2;
    final int[][] pattern = new int[occasions][occasions];
    final double[] patternProb = new double[occasions];
    int i;
    int k;
    // pattern k: observed up to occasion k, then dropped out
    for (k=0;k<occasions;k++) for (i=0;i<=k;i++) pattern[k][i] = 1;
    System.out.println("attrition per occasion\tpower");
    for (i=0;i<=6;i++)
    {
      for (k=0;k<occasions;k++) patternProb[k] = Math.pow(1.0-i/20.0,k)*((k<occasions-1)?i/20.0:1.0);
      System.out.println(i/20.0+"\t"+parameterPowerAttritionFixedPattern(AR,AR,0.0,GY,factorCovariance(LEVEL,COV,CHANGE),new double[4],
              errors(measures,ERR),0.05,sampleSize,measures,GAMMAY,pattern,patternProb,occasions));
    }
  }

  /**
   * Table values for gamma with attrition
   * Satorra-Saris when all persons follow one pattern of generatePatterns: rows are the
   * patterns, columns sample sizes.
   */
  public static void gammaTableValuesOnAttrition()
  {
    final int[][] pattern = new int[16][5];
    generatePatterns(pattern,new double[16],new double[4]);
    System.out.println("pattern\tN=100\tN=200\tN=400");
    for (int p=0;p<16;p++)
    {
      String row = Arrays.toString(pattern[p]).replaceAll("\\D","");
      for (int n=100;n<=400;n*=2)
        row += "\t"+parameterPowerAttrition(AR,AR,0.0,GY,factorCovariance(LEVEL,COV,CHANGE),new double[4],errors(10,ERR),0.05,n,10,GAMMAY,
                LEVEL,CHANGE,1,p);
      System.out.println(row);
    }
  }

  /**
   * Gamma under the null with moving nonrandom attrition
   * Monte Carlo rejection rate at gamma Y = 0, one row per share of persons that miss
   * the last three occasions, the more likely the higher their X level (bias 0.8).
   */
  public static void gammaNullMovingNonrandomAttrition()
  {
    System.out.println("attrition\trejection rate");
    for (int i=0;i<=5;i++)
      System.out.println(i/10.0+"\t"+simulatePowerWithAttrition(AR,AR,0.0,0.0,0.05,factorCovariance(LEVEL,COV,CHANGE),ERR,0.0,0.0,
              i/10.0,0.8,N0,new int[] {1,1,0,0,0},10,REPS));
  }

  /**
   * Gamma under the null with moving nonrandom attrition and bias
   * Monte Carlo rejection rate and LASTBIAS at gamma Y = 0 with 30 % of the
   * persons missing the last three occasions, one row per bias of that attrition.
   */
  public static void gammaNullMovingNonrandomAttritionAndBias()
  {
    System.out.println("bias\trejection rate\tLASTBIAS");
    for (int i=0;i<=4;i++)
      System.out.println(i/4.0+"\t"+simulatePowerWithAttrition(AR,AR,0.0,0.0,0.05,factorCovariance(LEVEL,COV,CHANGE),ERR,0.0,0.0,
              0.3,i/4.0,N0,new int[] {1,1,0,0,0},10,REPS)+"\t"+LASTBIAS);
  }

  /**
   * Beta under the null with moving nonrandom attrition and bias
   * Monte Carlo rejection rate and LASTBIAS at beta X = 0 with 30 % of the
   * persons missing the last three occasions, one row per bias of that attrition.
   */
  public static void betaNullMovingNonrandomAttritionAndBias()
  {
    System.out.println("bias\trejection rate\tLASTBIAS");
    for (int i=0;i<=4;i++)
      System.out.println(i/4.0+"\t"+monteCarloPower(0.0,AR,0.0,GY,0.05,factorCovariance(LEVEL,COV,CHANGE),new double[4],errors(10,ERR),
              0.3,i/4.0,N0,new int[][] {{1,1,0,0,0}},new double[] {1.0},1,10,BETAX,REPS)+"\t"+LASTBIAS);
  }

  /**
   * Beta under the null with moving attrition, bias only
   * LASTBIAS of beta X = 0, one row per share of persons that miss the last three
   * occasions at random.
   */
  public static void betaNullMovingAttritionJustBias()
  {
    System.out.println("attrition\tLASTBIAS");
    for (int i=0;i<=5;i++)
    {
      monteCarloPower(0.0,AR,0.0,GY,0.05,factorCovariance(LEVEL,COV,CHANGE),new double[4],errors(10,ERR),
              i/10.0,0.0,N0,new int[][] {{1,1,0,0,0}},new double[] {1.0},1,10,BETAX,REPS);
      System.out.println(i/10.0+"\t"+LASTBIAS);
    }
  }

  /**
   * Power of gamma with moving error variance
   * Satorra-Saris, one row per error variance of every row.
   */
  public static void gammaMovingError()
  {
    System.out.println("error\tpower");
    for (int i=1;i<=8;i++)
      System.out.println(i/4.0+"\t"+gammaPower(AR,AR,0.0,GY,factorCovariance(LEVEL,COV,CHANGE),new double[4],errors(10,i/4.0),0.05,N0,10,GAMMAY));
  }

  /**
   * Distribution of gamma with moving error variance
   * One row per error variance of every row with the Monte Carlo estimates of gamma Y
   * (lastParameterDistribution).
   */
  public static void gammaMovingErrorDistribution()
  {
    System.out.println("error\testimates of gammaY");
    for (int i=1;i<=4;i++)
    {
      simulatePower(AR,AR,0.0,GY,0.05,errors(10,i/4.0),LEVEL,COV,CHANGE,0.0,0.0,N0,10,GAMMAY,100);
      System.out.println(i/4.0+"\t"+engine.Statik.matrixToString(lastParameterDistribution));
    }
  }

  /**
   * Compares SS power and Monte Carlo power for beta
   * One row per sample size.
   */
  public static void checkSSvsMCBeta()
  {
    System.out.println("N\tSatorra-Saris\tMonte Carlo");
    for (int n=50;n<=250;n+=50)
      System.out.println(n+"\t"+gammaPower(BX,AR,0.0,GY,factorCovariance(LEVEL,COV,CHANGE),new double[4],errors(10,ERR),0.05,n,10,BETAX)
              +"\t"+simulatePower(BX,AR,0.0,GY,0.05,errors(10,ERR),LEVEL,COV,CHANGE,0.0,0.0,n,10,BETAX,REPS));
  }

  /**
   * Compares SS power and Monte Carlo power for gamma
   * One row per sample size.
   */
  public static void checkSSvsMCGamma()
  {
    System.out.println("N\tSatorra-Saris\tMonte Carlo");
    for (int n=50;n<=250;n+=50)
      System.out.println(n+"\t"+gammaPower(AR,AR,0.0,GY,factorCovariance(LEVEL,COV,CHANGE),new double[4],errors(10,ERR),0.05,n,10,GAMMAY)
              +"\t"+simulatePower(AR,AR,0.0,GY,0.05,errors(10,ERR),LEVEL,COV,CHANGE,0.0,0.0,n,10,GAMMAY,REPS));
  }

  public static void main(final String args[])
  {
    DCSM5.simulationPlannedAttritionMC();
  }
}
