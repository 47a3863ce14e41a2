package ch.landerel.memdump.util;

/**
 * Conversions between the .ksy ids (under_score), the generated Java names (camelCase) and
 * readable labels.
 */
public class StringUtil {
    /**
     * "chargeFuelLevel" and "ChargeFuelLevel" give "Charge fuel level".
     */
    public static String camelCaseToHumanReadable(String camelCase) {
        String words = camelCaseToUnderscore(camelCase).replace('_', ' ');
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /**
     * "charge_fuel_level" gives "chargeFuelLevel".
     */
    public static String underscoreToCamelCase(String underscore) {
        StringBuilder camelCase = new StringBuilder();
        boolean upper = false;
        for (char c: underscore.toCharArray()) {
            if (c == '_') upper = camelCase.length() > 0;
            else {
                camelCase.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return camelCase.toString();
    }

    /**
     * "AccessoryStates" gives "accessory_states", "U2Hex" gives "u2_hex".
     */
    public static String camelCaseToUnderscore(String camelCase) {
        StringBuilder underscore = new StringBuilder();
        for (int i = 0; i < camelCase.length(); i++) {
            char c = camelCase.charAt(i);
            if (Character.isUpperCase(c) && i > 0) underscore.append('_');
            underscore.append(Character.toLowerCase(c));
        }
        return underscore.toString();
    }
}
