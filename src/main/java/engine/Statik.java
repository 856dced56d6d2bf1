package engine;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Static helpers shared by the games, the statistics and the data set builder.
 */
public class Statik {
	
	public static int[] copy(int[] in){
		if(in==null)return null;
		return in.clone();
	}
	
	public static long[] copy(long[] in){
		if(in==null)return null;
		return in.clone();
	}
	
	public static String[] copy(String[] in){
		if(in==null)return null;
		return in.clone();
	}
	
	public static int[][] copy(int[][] in){
		if(in==null)return null;
		// Each row is cloned, so changes to the copy never reach the input; null rows stay null.
		int[][] erg=new int[in.length][];
		for(int i=0;i<in.length;i++)erg[i]=copy(in[i]);
		return erg;
	}
	
	
	/**
	 * @return the array itself if it holds at least n entries, else a new array of size n
	 */
	public static int[] ensureSize(int[] in, int n){
		// A reused array keeps its old content, while a new one is zeroed, so callers must use the
		// returned array.
		if(in!=null && in.length>=n)return in;
		return new int[n];
	}
	
	public static long[] ensureSize(long[] in, int n){
		if(in!=null && in.length>=n)return in;
		return new long[n];
	}
	
	public static String[] ensureSize(String[] in, int n){
		if(in!=null && in.length>=n)return in;
		return new String[n];
	}
	
	public static int[][] ensureSize(int[][] in, int w, int h){
		if(in!=null && in.length>=w){
			boolean big=true;
			// All of the first w rows must exist and hold h entries; otherwise the whole content
			// is replaced by zeros.
			for(int i=0;i<w;i++)if(in[i]==null || in[i].length<h)big=false;
			if(big)return in;
		}
		return new int[w][h];
	}
	
	
	public static void setTo(int[] field, int v){
		for(int i=0;i<field.length;i++)field[i]=v;
	}
	
	public static void setTo(int[][] field, int v){
		for(int i=0;i<field.length;i++)setTo(field[i], v);
	}
	
	
	/**
	 * @return the string without leading and trailing white space, null for null
	 */
	public static String loescheRandWhitespaces(String s){
		if(s==null)return null;
		// strip removes the white space of Character.isWhitespace, Unicode spaces included, which
		// trim would keep.
		return s.strip();
	}
	
	
	public static Vector<Vector<String>> loadDataMatrix(String file, char delimiter){
		// The defaults are a double quote, no merging of delimiters and the platform charset.
		return loadDataMatrix(file, delimiter, '"', false, null);
	}
	
	/**
	 * Reads a delimited text file, one inner vector a row. Every delimiter separates a field, so empty
	 * fields stay. A quoted field may hold delimiters and line breaks, a doubled quote inside quotes
	 * is one quote. Empty lines are skipped.
	 * @param repeatedDelimiter if true, a run of delimiters counts as one
	 * @param encoding name of the charset, null for the platform default
	 * @throws RuntimeException if the file can't be read
	 */
	public static Vector<Vector<String>> loadDataMatrix(String file, char delimiter, char quote, boolean repeatedDelimiter, String encoding){
		Vector<Vector<String>> erg=new Vector<Vector<String>>();
		// An unknown encoding name throws from Charset.forName and is not wrapped in the
		// RuntimeException.
		try(Reader in=new InputStreamReader(new FileInputStream(file), encoding==null?Charset.defaultCharset():Charset.forName(encoding))){
			Vector<String> row=new Vector<String>();
			StringBuilder field=new StringBuilder();
			boolean inQuotes=false, lineEmpty=true;
			int c=in.read();
			// A byte order mark is skipped only at the very start of the file.
			if(c=='\uFEFF')c=in.read();
			while(c!=-1){
				// One character of lookahead recognises doubled quotes, CRLF and runs of
				// delimiters.
				int next=in.read();
				// Quotes switch quoting on and off anywhere in a field and are dropped, so a"b,c"d
				// reads as the single field ab,cd.
				if(inQuotes){
					// Reading again replaces the second quote, so it is consumed.
					if(c==quote && next==quote){field.append(quote); next=in.read();}
					else if(c==quote)inQuotes=false;
					else field.append((char)c);
				}
				else if(c==quote){inQuotes=true; lineEmpty=false;}
				else if(c==delimiter){
					// A line of delimiters alone is not empty: ",," gives three empty fields.
					lineEmpty=false;
					// With repeatedDelimiter only the last delimiter of a run closes the field, so
					// "a,,b" gives a and b; a leading delimiter still gives an empty first field.
					if(!(repeatedDelimiter && next==delimiter)){
						row.add(field.toString());
						field.setLength(0);
					}
				}
				else if(c=='\r' || c=='\n'){
					// CRLF counts as one line break, just as a lone CR or LF does.
					if(c=='\r' && next=='\n')next=in.read();
					// Only lines without any character are skipped; a line holding just "" gives
					// one empty field.
					if(!lineEmpty){
						row.add(field.toString());
						erg.add(row);
					}
					row=new Vector<String>();
					field.setLength(0);
					lineEmpty=true;
				}
				else{field.append((char)c); lineEmpty=false;}
				c=next;
			}
			// The last line is kept even without a closing line break.
			if(!lineEmpty){
				row.add(field.toString());
				erg.add(row);
			}
		}catch(IOException e){throw new RuntimeException("Could not read "+file+": "+e.getMessage(), e);}
		return erg;
	}
	
	
	/**
	 * EZ-diffusion model (Wagenmakers, van der Maas and Grasman, 2007).
	 * @param meanRT mean reaction time of the correct answers in seconds
	 * @param varRT variance of these reaction times in seconds squared
	 * @param percentCorrect share of correct answers, strictly between 0.5 and 1 gives finite values
	 * @param s scaling parameter of the diffusion
	 * @param out OUTPUT out[0] drift rate, out[1] boundary separation, out[2] non-decision time
	 */
	public static void ezDiffusionParameter(double meanRT, double varRT, double percentCorrect, double s, double[] out){
		double s2=s*s;
		// At percentCorrect 0.5 the logit is 0, so drift is 0 and the boundary 0/0 is NaN; at 1
		// the logit is infinite.
		double logit=Math.log(percentCorrect/(1-percentCorrect));
		double x=logit*(logit*percentCorrect*percentCorrect-logit*percentCorrect+percentCorrect-0.5)/varRT;
		// The sign keeps the drift negative below half correct.
		double drift=Math.signum(percentCorrect-0.5)*s*Math.pow(x, 0.25);
		double boundary=s2*logit/drift;
		double y=-drift*boundary/s2;
		double meanDecisionTime=(boundary/(2*drift))*(1-Math.exp(y))/(1+Math.exp(y));
		out[0]=drift;
		out[1]=boundary;
		out[2]=meanRT-meanDecisionTime;
	}
	
	
	/**
	 * @return the entries tab-separated
	 */
	public static String matrixToString(double[] v){
		StringBuilder erg=new StringBuilder();
		// A tab goes only between entries, never before the first or after the last.
		for(int i=0;i<v.length;i++)erg.append(i==0?"":"\t").append(v[i]);
		return erg.toString();
	}
	
	/**
	 * @return the entries tab-separated, each row on its own line
	 */
	public static String matrixToString(double[][] m){
		StringBuilder erg=new StringBuilder();
		// Every row ends with CRLF, the last one too; an empty matrix gives "".
		for(int i=0;i<m.length;i++)erg.append(matrixToString(m[i])).append("\r\n");
		return erg.toString();
	}
	
}
