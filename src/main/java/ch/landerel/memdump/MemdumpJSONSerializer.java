/*
 * Turns a parsed memory dump into JSON by walking its Kaitai structures recursively through
 * reflection. The public entry serializes the dump's type list. The private toJSON dispatches on
 * the runtime kind of each value, with special output for certain struct class names and marker
 * interfaces. Any other struct has its fields emitted in the order its .ksy definition lists them.
 * ksyTypeAttrIds supplies that order by loading the definition for the dump's format version and
 * caching one parser per version, and get makes every reflective getter call.
 */
package ch.landerel.memdump;

import ch.landerel.memdump.struct.IChipId;
import ch.landerel.memdump.struct.ILocaltimeInSecs;
import ch.landerel.memdump.struct.IPin;
import ch.landerel.memdump.struct.ITelNo;
import ch.landerel.memdump.util.MemdumpUtil;
import ch.landerel.memdump.util.StringUtil;

import io.kaitai.struct.KaitaiStruct;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class MemdumpJSONSerializer {
    /**
     * Parsers keyed by format version, filled lazily by ksyTypeAttrIds so each .ksy resource is
     * parsed once per version.
     */
    private static final Map<Integer, KsyParser> ksyParsersByVersion = new HashMap<>();

    /**
     * The cast holds only if types() yields a collection or array, which toJSON renders as a
     * JSONArray.
     */
    public static JSONArray toJSON(Memdump memdump) throws Exception { return (JSONArray) toJSON(memdump.types()); }

    @SuppressWarnings("unchecked")
    private static Object toJSON(Object data) throws Exception {
        if (data instanceof KaitaiStruct) {
            // A Type struct is a wrapper: its data child is emitted under data, next to its
            // readable class name under type.
            if (data.getClass().getSimpleName().equals("Type")) {
                KaitaiStruct type = get(data, "data");
                JSONObject serializedType = new JSONObject();
                serializedType.put("type", StringUtil.camelCaseToHumanReadable(type.getClass().getSimpleName()));
                serializedType.put("data", toJSON(type));
                return serializedType;
            } try {
                // List structs expose items(), whose contents are serialized in their place; a
                // struct without items() falls through to the rules below.
                return toJSON(data.getClass().getMethod("items").invoke(data));
            } catch (NoSuchMethodException e) {
                try {
                    // Structs whose isNull() returns true become an empty string; structs without
                    // that method go on to the next checks.
                    if ((Boolean) data.getClass().getMethod("isNull").invoke(data)) return "";
                } catch (NoSuchMethodException ignored) {}
                // Bit-field structs become a string of 1s and 0s in .ksy attribute order with
                // matching labels, e.g. flags true, false, true give value 101 and three labels.
                if (data.getClass().getSimpleName().endsWith("Binary")) {
                    StringBuilder dataBuilder = new StringBuilder();
                    List<String> labels = new ArrayList<>();
                    for (String attrId: ksyTypeAttrIds((KaitaiStruct) data)) {
                        Method method = data.getClass().getMethod(StringUtil.underscoreToCamelCase(attrId));
                        String methodName = method.getName();
                        // Attributes whose getter takes arguments or returns anything but a
                        // primitive boolean add neither a bit nor a label.
                        if ((method.getParameterTypes().length > 0) || !method.getReturnType().equals(boolean.class)) continue;
                        dataBuilder.append((boolean) method.invoke(data) ? "1" : "0");
                        labels.add(StringUtil.camelCaseToHumanReadable(methodName));
                    }
                    JSONObject serializedBinary = new JSONObject();
                    serializedBinary.put("_type", "binary");
                    serializedBinary.put("value", dataBuilder);
                    serializedBinary.put("labels", labels);
                    return serializedBinary;
                }
                if (data.getClass().getSimpleName().equals("FwVersion")) {
                    if ((boolean) get(data, "isTest")) {
                        // The version is zero-padded to five digits: version 123 with test 4 gives
                        // 00123 (Test 4), and without the test flag 00123.
                        return String.format("%05d (Test %d)", (int) get(data, "version"), (int) get(data, "test"));
                    } else return String.format("%05d", (int) get(data, "version"));
                }
                if (data instanceof ILocaltimeInSecs) {
                    JSONObject serializedDatetime = new JSONObject();
                    serializedDatetime.put("_type", "datetime");
                    serializedDatetime.put("value", MemdumpUtil.format((ILocaltimeInSecs) data));
                    return serializedDatetime;
                }
                if (data instanceof ITelNo) return MemdumpUtil.format((ITelNo) data);
                if (data instanceof IPin) return MemdumpUtil.format((IPin) data);
                if (data.getClass().getSimpleName().equals("LatLong")) {
                    Double lat = get(data, "latitudeInDegrees");
                    Double lng = get(data, "longitudeInDegrees");
                    JSONObject serializedLatLong = new JSONObject();
                    serializedLatLong.put("_type", "latLong");
                    // Both doubles use their default text form, e.g. 47.5 and 8.25 give 47.5,8.25.
                    serializedLatLong.put("value", String.format("%s,%s", lat, lng));
                    return serializedLatLong;
                }
                if (data instanceof IChipId) {
                    JSONObject serializedChipId = new JSONObject();
                    serializedChipId.put("_type", "hex");
                    serializedChipId.put("value", MemdumpUtil.format((IChipId) data));
                    return serializedChipId;
                }
                // Voltage is emitted as the bare amountVolt value, not wrapped in an object.
                if (data.getClass().getSimpleName().equals("Voltage")) return get(data, "amountVolt");
                if (data.getClass().getSimpleName().equals("U2Hex")) {
                    int valueInt = get(data, "value");
                    JSONObject serializedU2Hex = new JSONObject();
                    serializedU2Hex.put("_type", "hex");
                    // Hex is uppercase and unpadded: 255 becomes FF and 16 becomes 10.
                    serializedU2Hex.put("value", Integer.toString(valueInt, 16).toUpperCase());
                    return serializedU2Hex;
                }
                if (data.getClass().getSimpleName().equals("U4Hex")) {
                    long valueLong = get(data, "value");
                    JSONObject serializedU4Hex = new JSONObject();
                    serializedU4Hex.put("_type", "hex");
                    serializedU4Hex.put("value", Long.toString(valueLong, 16).toUpperCase());
                    return serializedU4Hex;
                }

                // Structs with is-getters act as flag sets: each true getter adds its name without
                // the is prefix, made readable and uppercased, and the labels replace the whole
                // struct.
                List<Object> trueLabels = new ArrayList<>();
                for (Method method: data.getClass().getDeclaredMethods()) {
                    String methodName = method.getName();
                    if (methodName.length() <= 3) continue;
                    if (methodName.indexOf("is") != 0) continue;
                    // The third character must equal its own uppercase, so isOut passes but island
                    // does not; a digit there also passes.
                    if (methodName.charAt(2) != Character.toUpperCase(methodName.charAt(2))) continue;
                    Object methodValue = method.invoke(data);
                    // method invoke may return null
                    if ((methodValue instanceof Boolean) && (boolean) methodValue) trueLabels.add(toJSON(StringUtil.camelCaseToHumanReadable(methodName.substring(2)).toUpperCase()));
                }
                // One true flag yields a bare string and several a JSON array; with none, the
                // struct falls through to its .ksy fields.
                if (trueLabels.size() == 1) return trueLabels.get(0);
                if (trueLabels.size() > 1) return new JSONArray(trueLabels);

                JSONObject serializedData = new JSONObject();
                JSONArray serializedDataAsArray = new JSONArray();
                // Each field goes into the object under its readable name and into the array by
                // position, so the single-field case below can unwrap it.
                for (String attrId: ksyTypeAttrIds((KaitaiStruct) data)) {
                    Method method = data.getClass().getMethod(StringUtil.underscoreToCamelCase(attrId));
                    String methodName = method.getName();
                    Object serializedFieldValue = toJSON(method.invoke(data));
                    serializedData.put(StringUtil.camelCaseToHumanReadable(methodName), serializedFieldValue);
                    serializedDataAsArray.put(serializedFieldValue);
                }
                // A struct with exactly one .ksy attribute collapses to that value, except
                // Vehicle, which stays an object; zero attributes give an empty object.
                return ((serializedDataAsArray.length() == 1) && !data.getClass().getSimpleName().equals("Vehicle")) ? serializedDataAsArray.get(0) : serializedData;
            }
        } else if (data instanceof Enum<?>) return ((Enum<?>) data).name().replace('_', ' ');
        else if (data instanceof Collection) {
            JSONArray serializedCollection = new JSONArray();
            // Elements keep their order, and each goes through the full dispatch, so nested
            // structs and enums are rendered too.
            for (Object element: (Collection<Object>) data) serializedCollection.put(toJSON(element));
            return serializedCollection;
        } else if (data == null) {
            // A field without a value, such as an enum value its enum does not know.
            return JSONObject.NULL;
        } else if (data.getClass().isArray()) {
            JSONArray serializedArray = new JSONArray();
            // java.lang.reflect.Array reads primitive and object arrays alike, e.g. a byte[]
            // becomes a JSON array of numbers.
            for (int i = 0; i < Array.getLength(data); i++) serializedArray.put(toJSON(Array.get(data, i)));
            return serializedArray;
        } else return ((data instanceof Boolean) ? ((boolean) data ? "true" : "false") : data);
    }

    private static List<String> ksyTypeAttrIds(KaitaiStruct typeInstance) throws Exception {
        // The format version comes from the struct's _root, so every struct in one dump resolves
        // against the same .ksy file.
        int memdumpVersion = get(get(typeInstance, "_root"), "version");
        KsyParser ksyParser = ksyParsersByVersion.get(memdumpVersion);
        if (ksyParser == null) {
            // The name resolves relative to the struct class's package, e.g. version 5 loads
            // memdump_005.ksy from there.
            ksyParser = new KsyParser(typeInstance.getClass().getResourceAsStream(String.format("memdump_%03d.ksy", memdumpVersion)));
            ksyParsersByVersion.put(memdumpVersion, ksyParser);
        }
        // The class simple name is converted to underscore form to find the matching .ksy type.
        return ksyParser.typeAttrIds(StringUtil.camelCaseToUnderscore(typeInstance.getClass().getSimpleName()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object instance, String getterName) throws Exception {
        // Only public zero-argument methods are found; the unchecked cast defers any type mismatch
        // to the caller's assignment, where it throws ClassCastException.
        return (T) instance.getClass().getMethod(getterName).invoke(instance);
    }
}
