package oblevik;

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
    throw new Error("Unresolved compilation problems: \n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n");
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
    throw new Error("Unresolved compilation problems: \n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Computes the minus-2-Loglikelihood and its derivatives for the case with no attrition given the raw data's covariance matrix, means and N.
   *
   * @param erg OUTPUT
   * @param Sigma model covariance and derivatives
   * @param mu model means and derivatives
   * @param centMoment raw data's covariance matrix
   * @param sum raw data's sum of means
   * @param N sample size
   * @return erg
   */
  public static double[] computeMinusTwoLogLikelihoodWRTParameter(
          final double[] erg,
          final double[][][] Sigma, final double[][] mu, final double[][] centMoment,
          final double[] sum, final int N)
  {
    throw new Error("Unresolved compilation problems: \n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n");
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
    throw new Error("Unresolved compilation problems: \n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n");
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
   * Estimates the specified parameter for data with attrition.
   *
   * @param N Sample sizes
   * @param centMomentPattern central moments per pattern
   * @param centMoment raw data's covariance matrix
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
    throw new Error("Unresolved compilation problems: \n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n");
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
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Computes the Satorra-Saris power for the model
   *
   * @param alpha error rate (two-sided)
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
    throw new Error("Unresolved compilation problems: \n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved to a variable\n");
  }

  /**
   * Computes the Satorra-Saris power for the model with attrition
   *
   * @param alpha error rate (two-sided)
   * @param pattern attrition patterns
   * @param patternProb probabilities of the patterns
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
    throw new Error("Unresolved compilation problems: \n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved to a variable\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved to a variable\n");
  }

  /**
   * Computes the power for the specified parameter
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
    throw new Error("Unresolved compilation problems: \n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved to a variable\n");
  }

  /**
   * Computes the power of the likelihood ratio test for beta X or gamma Y
   * with attrition.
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
    throw new Error("Unresolved compilation problems: \n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved to a variable\n");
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
   * @param patternProb probabilities of the patterns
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
    throw new Error("Unresolved compilation problems: \n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n"
            + "\tStatik cannot be resolved\n");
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
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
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
   * Simulates the power for the DCSM
   *
   * @param alpha error rate (two-sided)
   * @param parameter either GAMMAY or BETAX
   * @return
   */
  public static double simulatePower(
          final double betaX, final double betaY, final double gammaX, final double gammaY, final double alpha,
          final double[] error, final double sigma, final double tau,
          final double nu, final double weight, final double bias, final int N,
          final int meas, final int parameter, final int replications)
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Simulates the power for the DCSM with attrition
   *
   * @param alpha error rate (two-sided)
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
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Approximates the power for the DCSM with different attrition
   *
   * @param alpha error rate (two-sided)
   * @param pattern attrition patterns
   * @param patternProb probabilities of the patterns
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
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Simulates the power of Gamma Y modifying the DCSM 
   */
  public static void simulationNoAttrition()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Simulates the power of Gamma Y modifying the DCSM 
   */
  public static void simulationMovingReliability()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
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
   */
  public static void simulationAttrition()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Simulates the power of Gamma Y modifying the DCSM 
   */
  public static void simulationPlannedAttrition()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Simulates the power of Gamma Y modifying the DCSM 
   */
  public static void simulationPlannedAttritionMC()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Simulates the power of Gamma Y modifying the DCSM 
   */
  public static void simulationUnequalAttrition()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * SS-powers for the DCSM
   */
  public static void ssPowers()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * SS-powers for the DCSM, alpha versus beta
   */
  public static void alphaVsBeta()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * SS-powers for the DCSM with moving correlation
   */
  public static void betaMovingCorrelation()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Power of gamma with both error variances moving
   */
  public static void gammaMovingBothErrors()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Power of gamma depending on the level variance
   */
  public static void gammaOnLevelVariance()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Power of gamma with moving attrition
   */
  public static void gammaMovingAttrition(
          final int sampleSize, final int measures)
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Table values for gamma with attrition
   */
  public static void gammaTableValuesOnAttrition()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Gamma under the null with moving nonrandom attrition
   */
  public static void gammaNullMovingNonrandomAttrition()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Gamma under the null with moving nonrandom attrition and bias
   */
  public static void gammaNullMovingNonrandomAttritionAndBias()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Beta under the null with moving nonrandom attrition and bias
   */
  public static void betaNullMovingNonrandomAttritionAndBias()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Beta under the null with moving attrition, bias only
   */
  public static void betaNullMovingAttritionJustBias()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Power of gamma with moving error variance
   */
  public static void gammaMovingError()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Distribution of gamma with moving error variance
   */
  public static void gammaMovingErrorDistribution()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Compares SS power and Monte Carlo power for beta
   */
  public static void checkSSvsMCBeta()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  /**
   * Compares SS power and Monte Carlo power for gamma
   */
  public static void checkSSvsMCGamma()
  {
    throw new Error("Unresolved compilation problem: \n"
            + "\tStatik cannot be resolved\n");
  }

  public static void main(final String args[])
  {
    DCSM5.simulationPlannedAttritionMC();
  }
}
