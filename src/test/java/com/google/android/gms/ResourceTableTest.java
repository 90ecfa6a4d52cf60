/*
 * Checks by reflection that three generated resource tables agree and are well formed. read turns
 * a table class into sorted maps from nested class name to field name and static value, and every
 * test works on those maps. The base and maps tables must equal R field by field. R's
 * non-styleable ids must sit in package 0x7f, with one type per nested class and no repeated id.
 * Each styleable index in every table must select the matching attr id from its array.
 */
package com.google.android.gms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;

public class ResourceTableTest {
    /**
     * Only the styleable test walks this list; the other tests name their tables directly.
     */
    private static final Class<?>[] TABLES = {
        R.class, com.google.android.gms.base.R.class, com.google.android.gms.maps.R.class
    };

    /** The nested classes of a table by name, each with its fields by name and value. */
    private static Map<String, Map<String, Object>> read(Class<?> table) throws IllegalAccessException {
        // Sorted maps make iteration order, and so the first reported failure, the same on every
        // run.
        Map<String, Map<String, Object>> nested = new TreeMap<>();
        for (Class<?> type : table.getClasses()) {
            Map<String, Object> fields = new TreeMap<>();
            for (Field field : type.getFields()) {
                // Reads each public field as a static value: int constants come back boxed as
                // Integer, and int arrays stay arrays.
                fields.put(field.getName(), field.get(null));
            }
            nested.put(type.getSimpleName(), fields);
        }
        return nested;
    }

    private static void assertSameTableAsGms(Class<?> table) throws IllegalAccessException {
        Map<String, Map<String, Object>> expected = read(R.class);
        Map<String, Map<String, Object>> actual = read(table);
        // The key sets are compared first so that actual.get(type) below cannot return null for a
        // missing class.
        assertEquals(expected.keySet(), actual.keySet());
        for (String type : expected.keySet()) {
            assertEquals(type, expected.get(type).keySet(), actual.get(type).keySet());
            for (Map.Entry<String, Object> field : expected.get(type).entrySet()) {
                String name = table.getName() + "." + type + "." + field.getKey();
                Object value = actual.get(type).get(field.getKey());
                // Arrays need assertArrayEquals because equals on arrays compares identity, not
                // content.
                if (field.getValue() instanceof int[]) {
                    assertArrayEquals(name, (int[]) field.getValue(), (int[]) value);
                } else {
                    assertEquals(name, field.getValue(), value);
                }
            }
        }
    }

    @Test
    public void baseHoldsTheSameTable() throws Exception {
        assertSameTableAsGms(com.google.android.gms.base.R.class);
    }

    @Test
    public void mapsHoldsTheSameTable() throws Exception {
        assertSameTableAsGms(com.google.android.gms.maps.R.class);
    }

    @Test
    public void eachNestedClassHasItsOwnTypeAndEveryIdIsUnique() throws Exception {
        Map<Integer, String> typeOwners = new HashMap<>();
        Map<Integer, String> idOwners = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> type : read(R.class).entrySet()) {
            // styleable holds arrays and indexes, not ids, so the Integer cast and type checks
            // below would fail on it.
            if (type.getKey().equals("styleable")) {
                continue;
            }
            Integer typeId = null;
            for (Map.Entry<String, Object> field : type.getValue().entrySet()) {
                String name = type.getKey() + "." + field.getKey();
                int id = (Integer) field.getValue();
                // For example, 0x7f010005 & 0xff000000 gives 0x7f000000, which passes.
                assertEquals(name + " is in package 0x7f", 0x7f000000, id & 0xff000000);
                if (typeId == null) {
                    // The first field fixes the class's type, e.g. 0x7f010005 becomes 0x7f010000.
                    // put returns the earlier owner, so a non-null result means two classes share
                    // one type.
                    typeId = id & 0xffff0000;
                    assertNull(type.getKey() + " shares its type with", typeOwners.put(typeId, type.getKey()));
                }
                assertEquals(name + " has the type of its class", (int) typeId, id & 0xffff0000);
                // A repeated id makes put return the name that already held it.
                assertNull(name + " shares its id with", idOwners.put(id, name));
            }
        }
    }

    @Test
    public void everyStyleableIndexSelectsItsAttr() throws Exception {
        for (Class<?> table : TABLES) {
            Map<String, Map<String, Object>> nested = read(table);
            Map<String, Object> styleable = nested.get("styleable");
            Map<String, Object> attr = nested.get("attr");
            for (Map.Entry<String, Object> field : styleable.entrySet()) {
                if (field.getValue() instanceof int[]) {
                    continue;
                }
                String name = table.getName() + ".styleable." + field.getKey();
                String array = null;
                // The longest matching array name wins. With arrays A and A_B, field A_B_c picks
                // A_B, so the attr name left is c.
                for (Map.Entry<String, Object> candidate : styleable.entrySet()) {
                    String prefix = candidate.getKey() + "_";
                    if (candidate.getValue() instanceof int[] && field.getKey().startsWith(prefix)
                            && (array == null || candidate.getKey().length() > array.length())) {
                        array = candidate.getKey();
                    }
                }
                assertNotNull(name + " names an array", array);
                Object attrId = attr.get(field.getKey().substring(array.length() + 1));
                assertNotNull(name + " names an attr", attrId);
                // The index must select, in its array, the same id that the named attr holds.
                assertEquals(name, attrId, ((int[]) styleable.get(array))[(Integer) field.getValue()]);
            }
        }
    }
}
