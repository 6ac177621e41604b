/*
 * Constants that sort atoms into main-chain, side-chain, sulphur and nucleic donor, acceptor and
 * charge kinds.
 */
package br.brasanix.cnptia.cbi.sdl.core.types;

public enum AtomType {
  MAIN_DONOR,
  MAIN_ACCEPTOR,
  SIDE_NEGATIVE,
  SIDE_POSITIVE,
  SIDE_DONOR,
  SIDE_ALMOST_DONOR,
  SIDE_ACCEPTOR,
  SULPHUR,
  NUCLEIC_ACCEPTOR,
  NUCLEIC_DONOR,
  NUCLEIC_ALMOST_DONOR,
  NUCLIEC_PHOSPHATE_ACCEPTOR;
}
