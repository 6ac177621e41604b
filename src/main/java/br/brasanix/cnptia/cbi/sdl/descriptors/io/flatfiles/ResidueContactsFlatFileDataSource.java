package br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles;

import br.brasanix.cnptia.cbi.sdl.core.Structure;
import br.brasanix.cnptia.cbi.sdl.descriptors.contacts.Contact;
import br.brasanix.cnptia.cbi.sdl.descriptors.contacts.ResidueContacts;
import br.brasanix.cnptia.cbi.sdl.descriptors.contacts.ResidueContactsCalculator;
import br.brasanix.cnptia.cbi.sdl.descriptors.io.AbstractFlatFileDescriptorDataSource;
import br.brasanix.cnptia.cbi.sdl.descriptors.prototypes.Descriptors;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data source for the ResidueContacts descriptor. ResidueContacts are stored in the same files as the "Contacts" descriptor,
 * so the read method wraps a ContactsFlatFileDataSource object to read the Contacts itself, then another object,
 * ResidueContactsCalculator, is used to calculate the ResidueContacts from the Contacts.
 * @see br.brasanix.cnptia.cbi.sdl.descriptors.contacts.Contact
 * @see br.brasanix.cnptia.cbi.sdl.descriptors.io.flatfiles.ContactsFlatFileDataSource
 * @see br.brasanix.cnptia.cbi.sdl.descriptors.contacts.ResidueContactsCalculator
 */
public class ResidueContactsFlatFileDataSource extends AbstractFlatFileDescriptorDataSource<ResidueContacts> {
	static final Logger logger = LogManager.getLogger(ResidueContactsFlatFileDataSource.class.getName());
	public static final String FILE_EXTENSION = ".con";

	public ResidueContactsFlatFileDataSource(String descriptorDirectory) throws FileNotFoundException, NullPointerException {
		super(descriptorDirectory);
	}

	@Override
	public Descriptors<ResidueContacts> read(Structure structure) throws Exception {
		// No file of this class's own is opened here. Contacts are loaded from the same directory
		// and the residue contacts are computed from them on every call, so any read failure comes
		// from the Contacts data source.
		ContactsFlatFileDataSource ds = new ContactsFlatFileDataSource(descriptorDirectory.getAbsolutePath());
		Descriptors<Contact> contacts = ds.read(structure);
		ResidueContactsCalculator calculator = new ResidueContactsCalculator();
		return calculator.calculate(structure, contacts); 
	}

	/**
	 * Not implemented
	 */
	@Override
	public boolean write(Descriptors<ResidueContacts> descriptors) throws IOException, NullPointerException, IllegalArgumentException {
		// Returning false tells callers nothing was stored. Residue contacts are always recomputed
		// from the Contacts files on read.
		return false;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Class<ResidueContacts> getDescriptorClass() {
		return ResidueContacts.class;
	}
}
