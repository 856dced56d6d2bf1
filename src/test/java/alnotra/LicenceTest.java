/*
 * Checks that Licence.main with no arguments writes licence.txt, which loads as a type 0 licence
 * with a valid timestamp that is still not valid.
 */
package alnotra;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class LicenceTest {

	@Test
	public void mainWritesABetaLicenceWhoseFreePeriodIsOver() {
		File file = new File("licence.txt");
		try {
			Licence.main(new String[0]);
			assertTrue(file.exists());
			Licence licence = Licence.loadLicence();
			assertEquals(0, licence.getType());
			assertTrue(licence.couldAccessFile());
			assertTrue(licence.timestampValid());
			assertFalse(licence.isValid());
			file.delete();
			assertFalse(Licence.loadLicence().couldAccessFile());
		} finally {
			// Removes the file even when an assertion above fails.
			file.delete();
		}
	}
}
