package br.brasanix.cnptia.cbi.sdl.asa;

import br.brasanix.cnptia.cbi.sdl.core.IAtom;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of AtomRadiiSpec that takes the radii from a file.
 * 
 *          <p>
 *          File should be of following format (only twon columns):
 * 
 *          <pre>
 * radii file
 * # of atoms
 * CA	1.70
 * O	1.52
 * CG	1.80
 * CD1	1.80
 * CD2	1.80
 * CB	1.80
 * NE2	1.55
 * NH1	1.55
 * NH2	1.55
 * NE	1.55
 * OE1	1.52
 * OE2	1.52
 * SD	1.80
 * CE	1.80
 * ND1	1.55
 * CZ	1.55
 * OG	1.52
 * ^^^
 * </pre>
 * 
 *          Format details: 1st line is the file's title. 2nd line states how
 *          many atoms are there - it shouldn't be an issue if it is wrong.
 *          Then the two columns representing the atom's name and radius - the
 *          file can have any number of lines as long as they're parseable.
 * 
 *          Column 1 should be atom name, and its width is from first caracter
 *          in line to 4th one. Thus, names cannot be larger than 4 characters.
 * 
 *          Column 2 (radius) cannot contain any letters; lines whose radius
 *          cannot be parsed are ignored.
 * 
 *          </p>
 *          <p>
 *          Atoms not listed in the file get the Van der Waals radius of
 *          their element.
 *          </p>
 * 
 */
public class FileAtomRadiiSpec implements AtomRadiiSpec {

	/** Linebreak */
	static final String NEWLINE = System.getProperty("line.separator");
	
	/** Radii file */
	private File radiiFile = null;
	
	/** The radii */
	private final Map<String, Double> atomsRadii;


	/**
	 * Instantiates a new Map for atoms and radii. It uses the file provided by
	 * the given String for reading the atom's names and adding them to the map.
	 * 
	 * @param radiiFile
	 *            - Name of the file containing atom radii specification.
	 * @throws IOException
	 *             in case of file not being found or whatever.
	 */
	public FileAtomRadiiSpec(String radiiFile) throws IOException {
		this(new File(radiiFile));
	}

	/**
	 * Instantiates a new Map for atoms and radii, filled with the ones listed
	 * in the file provided.
	 * 
	 * @param radiiFile
	 *            - file containing atom radii specification.
	 * @throws IOException
	 *             in case of file not being found or whatever.
	 */
	public FileAtomRadiiSpec(File radiiFile) throws IOException {
		this.radiiFile = radiiFile;
		// The map is filled completely in the constructor, so a file that cannot be read makes
		// construction fail.
		atomsRadii = new HashMap<String, Double>();
		readRadiiFile();
	}

	/**
	 * Opens the file containing the atoms VdW radii and put it in the map, as
	 * its name and the respective radius;
	 * 
	 * @throws IOException
	 */
	private void readRadiiFile() throws IOException {

		String line = null;
		try {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(this.radiiFile)))) {
				// skips radiiFile's title
				in.readLine();
				// A null here means the file has fewer than two lines; otherwise this count line
				// is not checked on its own but enters the loop as the first candidate entry.
				line = in.readLine();
				if (line == null)
					throw new IOException(
							"Could not read file, BufferedReader returns null: "
									+ this.radiiFile.getAbsolutePath());
				// name and radius of each atom are read in the following loop
				Double radii = null;
				String atomName = null;
				while (line != null) {
					// skips empty lines and lines too short to hold a name and a radius (the count)
					if (line.equals("") || line.equals(NEWLINE) || line.length() <= 4) {
						line = in.readLine();
						continue;
					}
					// Any non-empty line must be at least four characters long; the first four,
					// trimmed, form the name, so "CA  1.70" gives "CA" and radius 1.70. A tab
					// within those four characters ends the name early, so "CA\t1.70" works too.
					int nameEnd = line.indexOf('\t');
					if (nameEnd < 0 || nameEnd > 4)
						nameEnd = 4;
					atomName = line.substring(0, nameEnd).trim();
					// skips lines without a valid radius value
					try {
						// Lines whose remainder does not parse are skipped; a later line with the
						// same name replaces the earlier radius.
						radii = Double.parseDouble(line.substring(nameEnd).trim());
					} catch (NumberFormatException nfe) {
						line = in.readLine();
						continue;
					}
					// puts the atom name and its radius in the map
					atomsRadii.put(atomName, radii);
					line = in.readLine();
				}
			}
		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public double getRadius(IAtom atom) {
		// Lookup is by exact, case-sensitive atom name; names absent from the file fall back to
		// the element's Van der Waals radius.
		Double r = this.atomsRadii.get(atom.getName());
		if (r == null) {
			r = (double) atom.getElement().getVDWRadius();
		}
		return r;
	}
}
