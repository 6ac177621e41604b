/*
 * Describes an alignment source: its alignment count, name, and primary flag.
 */
package br.brasanix.cnptia.cbi.sdl.msa;

public interface MSASource
{
	int getNumAlignments();

	String getSourceName();

	boolean isPrimarySource();
}
