/*
 * Chooses which state the report file pairs into lines. Parsing ignores case and surrounding
 * spaces.
 */
package industries.doublehelix.idleclock;

public enum ReportType {
	IDLE,
	ACTIVE;
	
	public static ReportType getReportTypeFromString(String type) {
		String typeNorm = type.trim().toUpperCase();
		
		if(typeNorm.equals(IDLE.name()))
			return IDLE;
		if(typeNorm.equals(ACTIVE.name()))
			return ACTIVE;
		
		return null;
	}
}
