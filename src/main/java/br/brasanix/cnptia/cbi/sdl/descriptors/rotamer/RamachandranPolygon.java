/*
 * Defines fifteen fixed regions of the (phi, psi) plane in degrees. Each is a java.awt.Polygon
 * built from parallel x and y vertex arrays plus a vertex count, and each is tagged with its
 * region number. region() supplies the number that Rotamer.getValues writes out.
 * getRamachandranPolygon turns a stored number back into its constant, which Rotamer.setValues
 * uses when rebuilding a descriptor.
 */
package br.brasanix.cnptia.cbi.sdl.descriptors.rotamer;

import java.awt.Polygon;

/**
 * Regions of the Ramachandran plot, each given as a polygon over (phi, psi) in degrees.
 */
public enum RamachandranPolygon {
	/**
	 * Each Polygon takes the x values (phi), then the y values (psi), then how many leading
	 * vertices to use. That count must not exceed either array's length, or the Polygon
	 * constructor throws and the enum fails to initialise. The outline closes implicitly, although
	 * several regions repeat their first vertex at the end.
	 */
	REGION_1(1,new Polygon(new int[]{-170, -170, -160, -160, -150, -150, -140, -140, -130, -130, -120, -120, -100, -100,
			-90, -90, -70, -70, -60, -60, -50, -50, -40, -40, -50, -50, -60, -60, -70, -70}, new int[]{180, 150, 150,
					120, 120, 110, 110, 100, 100, 90, 90, 100, 100, 90, 90, 100, 100, 110, 110, 120, 120, 130, 130, 140,
					140, 150, 150, 170, 170, 180}, 30)),
	REGION_2(2,new Polygon(new int[]{-110, -110, -120, -120, -130, -130, -120, -120, -110, -110, -100, -100, -90, -90, -70,
			-70, -30, -30, -40, -40, -50, -50, -60, -60, -70, -70, -80, -80, -100, -100, -110}, new int[]{30, 20, 20, 0,
					0, -10, -10, -30, -30, -40, -40, -50, -50, -60, -60, -70, -70, -40, -40, -20, -20, -10, -10, 0, 0, 10,
					10, 20, 20, 30, 30},31)),
	REGION_3(3,new Polygon(new int[]{50, 50, 70, 70, 60, 60, 50}, new int[]{50, 30, 30, 40, 40, 50, 50},7)),
	REGION_4(4,new Polygon(new int[]{170, 170, 180, 180, 170}, new int[]{-170, -180, -180, -170, -170},5)),
	REGION_5(5,new Polygon(new int[]{50, 50, 70, 70, 60, 60, 50 }, new int[]{-140, -170, -170, -160, -160, -140, -140},7)),
	REGION_6(6,new Polygon(new int[]{180, 170, 170, 160, 160, 150, 150, 160, 160, 170, 170, 180, 180}, new int[]{180, 180, 170,
			170, 160, 160, 150, 150, 140, 140, 90, 90, 180}, 13)),
	REGION_7(7,new Polygon(new int[]{80, 60, 60, 30, 30, 40, 40, 30, 30, 40, 40, 50, 50, 60, 60, 50, 50, 60, 60, 70, 70,
			90, 90, 80, 80, 90, 90, 80, 80, 90, 90, 70, 70, 80, 80}, new int[]{100, 100, 90, 90, 70, 70, 60, 60, 40, 40,
					20, 20, 10, 10, 0, 0, -10, -10, 0, 0, -10, -10, 10, 10, 20, 20, 30, 30, 50, 50, 60, 60, 90, 90,
					100}, 35)),
	REGION_8(8,new Polygon(
			new int[]{-180, -180, -170, -170, -160, -160, -170, -170, -160, -160, -150, -150,
					-170, -170, -180, -180, -160, -160, -150, -150, -130, -130, -70, -70,
					-60, -60, -30, -30, 0, 0, 10, 10, 0, 0, -10, -10, -20, -20, -30, -30,
					-40, -40, -50, -50, -60, -60, -50, -50, -60, -60, -40, -40, -10, -10,
					-20, -20, -10, -10, -30, -30, -40, -40, -180}, 
			new int[]{180, 70, 70, 60, 60, 40, 40, -20, -20, -40, -40, -50, -50, -60, -60, -70,
					-70, -60, -60, -80, -80, -100, -100, -110, -110, -100, -100, -90, -90,
					-80, -80, -70, -70, -50, -50, -30, -30, -20, -20, 0, 0, 10, 10, 30, 30,
					50, 50, 70, 70, 80, 80, 90, 90, 110, 110, 140, 140, 150, 150, 170, 170,
					180, 180}, 63)),
	REGION_9(9,new Polygon(new int[]{-180, -180, -170, -170, -140, -140, -130, -130, -120, -120, -130, -130,
			-110, -110, -90, -90, -110, -110, -80, -80, -70, -70, -50, -50, -180}, new int[]{-180, -170, -170, -140,
					-140, -150, -150, -140, -140, -130, -130, -120, -120, -110, -110, -120, -120, -130, -130, -150, -150,
					-160, -160, -180, -180}, 25)),
	REGION_10(10,new Polygon(new int[]{90, 90, 30, 30, 80, 80, 90}, new int[]{-140, -180, -180, -120, -120, -140, -140},7)),
	REGION_11(11,new Polygon(new int[]{-20, -20, -10, -10, 10, 10, 40, 40, 100, 100, 110, 110, 20, 20, 10, 10, -30, -30, -20,
			-20, -10, -10, 0, 0, 10, 10, 20, 20, 30, 30, 20, 20, -10, -10, -40, -40, -30, -30, -180, -180, -150, -150,
			-170, -170, -180, -180, -20}, new int[]{180, 170, 170, 160, 160, 110, 110, 120, 120, 70, 70, -30, -30, 20,
					20, 70, 70, 30, 30, 20, 20, 0, 0, -10, -10, -30, -30, -50, -50, -100, -100, -110, -110, -120, -120, -140,
					-140, -180, -180, -120, -120, -100, -100, -90, -90, 180, 180},47)),
	REGION_12(12, new Polygon(new int[]{180, 180, 150, 150, 180}, new int[]{-180, -150, -150, -180, -180}, 5)),
	REGION_13(13, new Polygon(new int[]{30, 30, 80, 80, 30}, new int[]{180, 170, 170, 180, 180}, 5)),
	REGION_14(14, new Polygon(new int[]{180, 180, 150, 150, 140, 140, 130, 130, 180}, new int[]{180, -90, -90, 120, 120, 130,
			130, 180, 180}, 9)),
	/**
	 * This region is the square from -180 to 180 on both axes, so it spans the whole plane the
	 * other regions are drawn within. It is also the fallback of getRamachandranPolygon.
	 */
	REGION_15(15,new Polygon(new int[]{-180, 180, 180, -180},new int[]{-180, -180, 180, 180}, 4));
	
	
	/**
	 * This is the number written when values are flattened; it matches the constant's suffix, so
	 * REGION_3 holds 3.
	 */
	private final int region;
	/**
	 * All users of a constant share this Polygon instance. java.awt.Polygon is mutable, so
	 * translating or editing the object returned by polygon() changes it for everyone.
	 */
	private Polygon polygon;
	
	private RamachandranPolygon(int region, Polygon polygon) {
		this.region = region;
		this.polygon = polygon;
	}
	public int region() {
		return region;
	}
	
	public Polygon polygon() {
		return polygon;
	}
	
	/**
	 * Numbers 1 to 14 map to their constants, and every other number, including 0, 15 and
	 * negatives, yields REGION_15. Example: 7 gives REGION_7 and 20 gives REGION_15.
	 */
	public static RamachandranPolygon getRamachandranPolygon(int region) {
		switch(region) {
		case 1: return RamachandranPolygon.REGION_1;
		case 2: return RamachandranPolygon.REGION_2;
		case 3: return RamachandranPolygon.REGION_3;
		case 4: return RamachandranPolygon.REGION_4;
		case 5: return RamachandranPolygon.REGION_5;
		case 6: return RamachandranPolygon.REGION_6;
		case 7: return RamachandranPolygon.REGION_7;
		case 8: return RamachandranPolygon.REGION_8;
		case 9: return RamachandranPolygon.REGION_9;
		case 10: return RamachandranPolygon.REGION_10;
		case 11: return RamachandranPolygon.REGION_11;
		case 12: return RamachandranPolygon.REGION_12;
		case 13: return RamachandranPolygon.REGION_13;
		case 14: return RamachandranPolygon.REGION_14;
		default: return RamachandranPolygon.REGION_15;
		}
	}
}
