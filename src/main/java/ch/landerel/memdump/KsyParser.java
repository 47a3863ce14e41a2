package ch.landerel.memdump;

import org.yaml.snakeyaml.Yaml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a Kaitai Struct description (.ksy) for the attribute order of its types.
 */
public class KsyParser {
    private final Map<String, Object> types;

    @SuppressWarnings("unchecked")
    public KsyParser(InputStream ksyStream) throws Exception {
        if (ksyStream == null) throw new Exception("No .ksy description found.");
        try {
            Map<String, Object> ksy = new Yaml().load(ksyStream);
            types = (Map<String, Object>) ksy.get("types");
        } finally {
            ksyStream.close();
        }
    }

    /**
     * The ids of the type's seq attributes in declaration order, e.g. "bc_mode", "ignition_state".
     */
    @SuppressWarnings("unchecked")
    public List<String> typeAttrIds(String typeId) throws Exception {
        Map<String, Object> type = (types == null) ? null : (Map<String, Object>) types.get(typeId);
        if (type == null) throw new Exception("Type " + typeId + " is not in the .ksy description.");
        List<String> attrIds = new ArrayList<>();
        List<Map<String, Object>> seq = (List<Map<String, Object>>) type.get("seq");
        if (seq != null) for (Map<String, Object> attr: seq) attrIds.add(String.valueOf(attr.get("id")));
        return attrIds;
    }
}
