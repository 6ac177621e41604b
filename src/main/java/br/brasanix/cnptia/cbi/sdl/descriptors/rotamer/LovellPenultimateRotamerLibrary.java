/*
 * Loads a rotamer table file once, at construction, into one array per amino acid, indexed by
 * AminoAcidType ordinal. It then answers two lookups against those arrays: the rotamer whose chi
 * angles lie nearest a given set, or the rotamer with a given id. Lines starting with "#" open an
 * amino acid and give its total count. Every other line adds one rotamer, whose probability is its
 * observation count divided by that total.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.rotamer;

import br.brasanix.cnptia.cbi.sdl.core.types.AminoAcidType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class LovellPenultimateRotamerLibrary implements RotamerLibrary {
	private File rotamerTableFile;
	private RotamerInfo[][] rotamers; 

	public LovellPenultimateRotamerLibrary(File rotamerTableFile) {
		this.rotamerTableFile = rotamerTableFile;
		readRotamerTable();
	}

	/**
	 * A "#" line stores the rows gathered so far into the previous amino acid's slot before
	 * starting a new list. Rotamer ids come from one counter for the whole file, so they do not
	 * restart for each amino acid.
	 */
	void readRotamerTable() {
		rotamers = new RotamerInfo[20][];
		int totalNumber = -1;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(rotamerTableFile)));) {
			String line = null;

			line = reader.readLine();
			if (line == null) {
				// An empty file stops here, and the IOException is rethrown as an
				// UncheckedIOException below.
				throw new IOException("Buffered Reader returns null!");
			}

			AminoAcidType lastAA = null;
			List<RotamerInfo> list = new ArrayList<RotamerInfo>();

			int rotId = 0;
			while (line != null) {
				if (line.startsWith("#")) {
					if (lastAA != null) {
						rotamers[lastAA.ordinal()] = list.toArray(new RotamerInfo[list.size()]);
						list = new ArrayList<RotamerInfo>();
					}
					String aaName = line.substring(1, 4);
					lastAA = AminoAcidType.getByName(aaName);
					if (lastAA != null) {
						try {
							// Example: for a recognised header "#ABC 120", characters 1 to 3 give
							// the name "ABC" and the text after index 5 gives the total 120. A
							// later row with 30 observations then gets probability 0.25.
							totalNumber = Integer.parseInt(line.substring(5).trim());

						} catch (NumberFormatException ex) {
							totalNumber = -1;
						}
					}

				} else {
					String[] fields = line.split("\\s+");
					String rotName = fields[0];
					int numObs = Integer.parseInt(fields[1]);
					float prob = (float) numObs / totalNumber;
					// Field 2 is never read and chi values start at field 3, so a row with five
					// fields yields two chi angles.
					int numOfChiAngles = fields.length - 3;
					float[] chiValues = new float[numOfChiAngles];
					for (int i = 0; i < numOfChiAngles; i++) {
						chiValues[i] = Float.parseFloat(fields[i + 3]);
					}
					RotamerInfo rot = new RotamerInfo(rotName, prob, rotId++, chiValues);
					list.add(rot);
				}
				line = reader.readLine();
			}
			// The last amino acid has no header after it, so its rows are stored here.
			if (lastAA != null) {
				rotamers[lastAA.ordinal()] = list.toArray(new RotamerInfo[list.size()]);
			}

		} catch (IOException e) {
			throw new UncheckedIOException("Could not read rotamer table: " + rotamerTableFile, e);
		}
	}

	@Override
	public RotamerInfo getRotamer(AminoAcidType aaType, float[] chiAngles) throws Exception {
		if (chiAngles == null || chiAngles.length == 0) {
			return null;
		}
		RotamerInfo[] aaRot = rotamers[aaType.ordinal()];

		if (aaRot == null) {
			throw new Exception("No rotamer info found for given amino acid type: " + aaType.name());
		}

		float minDist = Float.POSITIVE_INFINITY;
		int minIndex = 0;
		
		for (int i = 0; i < aaRot.length; i++) {
			if (aaRot[i].chiValues == null || chiAngles.length != aaRot[i].chiValues.length) {
				continue;
			}
			// Angles wrap round: -175 and 175 are 10 degrees apart, not 350.
			float dist = 0;
			for (int j = 0; j < chiAngles.length; j++) {
				float diff = Math.abs(aaRot[i].chiValues[j] - chiAngles[j]) % 360;
				diff = Math.min(diff, 360 - diff);
				dist += diff * diff;
			}
			if (dist < minDist) {
				minDist = dist;
				minIndex = i;
			}
		}
		return aaRot[minIndex];
	}

	@Override
	public RotamerInfo getRotamer(AminoAcidType aaType, int rotamerId) {
		RotamerInfo[] aaRot = rotamers[aaType.ordinal()];
		for (RotamerInfo rot : aaRot) {
			if (rot.rotamerId == rotamerId) {
				return rot;
			}
		}
		return null;
	}
}
