/*
 * Stores a licence as one big integer that packs three values (a type code, a licence number and a
 * day count) by the Chinese remainder theorem over three primes, and recovers each value by taking
 * the integer mod its prime. loadLicence reads and decodes the file, rewrites it with today's day
 * count when the type is recognised, and flags a stored day later than today as tampering. The
 * licence most recently loaded or created is kept in the shared static systemLicence.
 */
package alnotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Random;

public class Licence {
	
	long magicNumber = 167430017L;
	private static final BigInteger numbPrime = new BigInteger("16383225233");
	private static final BigInteger typePrime = new BigInteger("20451603391");
	private static final BigInteger timePrime = new BigInteger("12454164353");
	private static final BigInteger numberPad = new BigInteger("23457819341");
	/**
	 * Product of the three moduli; the packed value is reduced mod this so it stays below it while
	 * keeping every residue.
	 */
	private static final BigInteger prod = numbPrime.multiply(typePrime).multiply(timePrime);
	
	/**
	 * Each mult constant is 1 mod its own prime and 0 mod the other two: multTime is typePrime
	 * times numbPrime times the inverse of their product mod timePrime. Multiplying a value by it
	 * therefore places that value only in the timePrime residue.
	 */
	private static final BigInteger multTime = typePrime.multiply(numbPrime).multiply((typePrime.mod(timePrime).multiply((numbPrime.mod(timePrime))).mod(timePrime).modInverse(timePrime)));
	private static final BigInteger multType = timePrime.multiply(numbPrime).multiply((timePrime.mod(typePrime).multiply((numbPrime.mod(typePrime))).mod(typePrime).modInverse(typePrime)));
	private static final BigInteger multNumb = typePrime.multiply(timePrime).multiply((typePrime.mod(numbPrime).multiply((timePrime.mod(numbPrime))).mod(numbPrime).modInverse(numbPrime)));
	
	
	/**
	 * Allowed type codes; the index of the matching code becomes the type, so index 0 is the beta
	 * type.
	 */
	private static long states[] = {3212};
	
	private static String licenceFileName = "licence.txt";
	
	private static String explanationString = "\r\n"+ 
			"\r\n"+
			"************************************\r\n" +
			"Onyx Licence File\r\n"+
			"\r\n"+
			"Don't change this file.\r\n"+
			"";
	
	private static long timeRounding = 86400000; //1000*60*60*24; times are rounded down to whole days.
	
	private static final int TIMESTAMPTAMPERED = -3;
	private static final int NOLICENCEFILE = -2;
	private static final int INVALIDLICENCE = -1;
	private static final int BETA = 0;
	
	
	
	
	private int type; 			//index into states, or a negative error code; 0 for beta
	private int lastAccessTime; //days since the epoch when the info was last stored in the file.
	private long licenceNumber;	//random ID when a new licence is created.
	private int loadTime;

	
	public static Licence systemLicence;
	
	/**
	 * Any exception while reading, including a missing file, yields type NOLICENCEFILE with -1 for
	 * the number and time.
	 */
	public static Licence loadLicence() {
		
		Licence licence = new Licence();
		licence.loadTime = (int) (System.currentTimeMillis()/timeRounding);
		
		
		
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(licenceFileName));
			
			// The file holds a 4-byte length followed by the two's-complement bytes of the packed
			// value; the explanation text after them is never read.
			int l = in.readInt();
			byte[] encoded = new byte[l];
			in.read(encoded);
			BigInteger input = new BigInteger(encoded);
			in.close();
			
			
			
			licence.lastAccessTime =  input.mod(timePrime).intValue();
			licence.licenceNumber =  input.mod(numbPrime).longValue();
			long temp3 = input.mod(typePrime).longValue();
			// A residue that matches no entry in states leaves type at -1, which is
			// INVALIDLICENCE.
			licence.type = -1;
			for (int i = 0; i<states.length; i++){
				if (states[i]==temp3){
					licence.type = i;
				}
			}
			
			
			//if its a valid licence, update the timestamp
			if (licence.type!=INVALIDLICENCE && licence.loadTime>=licence.lastAccessTime) {
				// Saving writes loadTime, so today's day count becomes the stored last access time
				// for the next load.
				licence.save();
			}

			
			//check timestamp only after it has been "fixed"
			if (licence.loadTime<licence.lastAccessTime) {
				// A stored day after today means the clock went back. For example, a stored day of
				// 16000 with a loadTime of 15999 gives TIMESTAMPTAMPERED, and the file keeps its
				// old value because the save above was skipped.
				licence.type = TIMESTAMPTAMPERED;
			}
			
		}
		catch (Exception e) {
			licence.type = NOLICENCEFILE; //keep track of which part of the code failed.
			licence.lastAccessTime = -1;
			licence.licenceNumber = -1;
		}
		
		systemLicence = licence;
		return licence;
	}
	
	/**
	 * Requires type to be a valid index into states; a negative type throws inside the try and
	 * turns the licence into NOLICENCEFILE.
	 */
	public void save() {
		//save the licence.
		
		DataOutputStream out;
		try {
			out = new DataOutputStream(new FileOutputStream(licenceFileName));
			BigInteger t1 = multType.multiply(BigInteger.valueOf(states[type]));
			BigInteger t2 = multNumb.multiply(BigInteger.valueOf(licenceNumber));
			BigInteger t3 = multTime.multiply(BigInteger.valueOf(loadTime));
			
			// By construction, lic2 mod typePrime is states[type], mod numbPrime is licenceNumber
			// and mod timePrime is loadTime.
			BigInteger lic = (t1).add(t2).add(t3);
			
			BigInteger lic2 = lic.mod(prod);
			
            long temp3 = lic2.mod(timePrime).longValue();
            long temp2 = lic2.mod(typePrime).longValue();
            long temp1 = lic2.mod(numbPrime).longValue();
            byte[] encoded = lic2.toByteArray();
            
            
			out.writeInt(encoded.length);
			out.write(encoded);
			
			out.writeBytes(explanationString);
			out.close();

		
		} catch (Exception e) {
			type = NOLICENCEFILE; //keep track of which part of the code failed.
			lastAccessTime = -1;
			licenceNumber = -1;
		}
	}
	
	/**
	 * True only for the beta type when the load day comes before the free-period start, computed
	 * in the default time zone.
	 */
	public boolean isValid() {
		if (type == BETA) {
			Calendar onyxBetaFreePeriodStart = Calendar.getInstance();
			onyxBetaFreePeriodStart.set(2013, 9-1, 1);
			if(loadTime<onyxBetaFreePeriodStart.getTimeInMillis()/timeRounding){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates a licence with today's day and a random number kept below numbPrime, and makes it
	 * systemLicence without saving it.
	 */
	private static Licence getLicence(int type) {
		Licence licence = new Licence();
		licence.loadTime = (int) (System.currentTimeMillis()/timeRounding);
		licence.type = type;
		
		Random generator = new Random();
		generator.setSeed((generator.nextLong())+23523423411249L);
		licence.licenceNumber = Math.abs(generator.nextLong())%numbPrime.longValue();
		
		systemLicence = licence; //make this the system licence.
		return licence;
	}
	
	public Licence getSystemLicence() {
		return systemLicence;
	}
		
	
	/**
	 * Writes a new beta licence file to licence.txt in the working directory.
	 */
	public static void main(String [] args) {
		Licence lic = getLicence(0);
		lic.save();
	}

	public int getType() {
		return type;
	}
	
	public boolean couldAccessFile() {
		if (type != NOLICENCEFILE) {return true;}
		return false;
	}
	
	public boolean timestampValid() {
		if (type != TIMESTAMPTAMPERED) {return true;}
		return false;
		
	}
	
	public boolean licenceInFreePeriod() {
		if (type == BETA) {
			Calendar onyxBetaFreePeriodStart = Calendar.getInstance();
			onyxBetaFreePeriodStart.set(2013, 9-1, 1);
			if(loadTime<onyxBetaFreePeriodStart.getTimeInMillis()/timeRounding){
				return true;
			}
		}
		return false;
	}

	/**
	 * XOR with numberPad undoes itself, so calling setLicenceNumber(x) and then getLicenceNumber()
	 * returns x.
	 */
	public long getLicenceNumber() {
		
		return numberPad.xor(BigInteger.valueOf(licenceNumber)).longValue();
	}

	public void setLicenceNumber(long licenceNumber) {
		this.licenceNumber = numberPad.xor(BigInteger.valueOf(licenceNumber)).longValue();
	}
	
}
