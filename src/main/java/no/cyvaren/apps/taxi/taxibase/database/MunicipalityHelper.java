package no.cyvaren.apps.taxi.taxibase.database;

/**
 * A null muniToCheck never matches, because equalsIgnoreCase(null) is false.
 */
public class MunicipalityHelper {
	
	/**
	 * Checks if the passed muni exists in the validMunis array.
	 * If a find was made or the array is empty => true, else => false
	 * 
	 * @param validMunis
	 * @param muniToCheck
	 * @return
	 */
	public static boolean validMunicipality(String[] validMunis, String muniToCheck){
		//If valid array isn't empty...
		if(validMunis.length >= 1){
			//Iterate
			for (String s : validMunis) {
				//If find => return true
				if(s.equalsIgnoreCase(muniToCheck)){ 
					return true;
				}
			}
		}else{
			// An empty list means no filter, so every municipality passes.
			return true;
		}	
		
		return false;
	}
}
