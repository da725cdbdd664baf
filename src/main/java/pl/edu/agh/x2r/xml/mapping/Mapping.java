package pl.edu.agh.x2r.xml.mapping;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Despite the name, rather an object representation of raw mapping than actual one. It contains a list of class maps.
 * 
 */
public class Mapping {

    /**
     * Namespaces used in the mapping file.
     */
    private Map<String, String> namespaceMap;

    private List<ClassMap> classMaps = new LinkedList<ClassMap>();

    public Mapping() {
        namespaceMap = new HashMap<String, String>();
    }

    public List<ClassMap> getClassMaps() {
        return Collections.unmodifiableList(classMaps);
    }

    public void addClassMap(ClassMap map) {
        classMaps.add(map);
    }

    public Map<String, String> getNamespaceMap() {
        return namespaceMap;
    }

    /**
     * @param elementNamespace
     * @return prefix of a given namespace, or null if the namespace is not in the list
     */
    public String getPrefix(String elementNamespace) {
        for (Map.Entry<String, String> e : namespaceMap.entrySet()) {
            if (e.getValue().equals(elementNamespace)) {
                return e.getKey();
            }
        }
        return null;
    }
}
