/*
 * Tests RuleSet, built by fromList from a list of maps with one rule per map, against one fixed
 * attribute source: a player going from world_nether to world who holds only portals.link. Each
 * test builds its rules through rules(), which appends every parse error to the errors list, so a
 * test can check both isAllowed and what was reported.
 */
package dev.telsania.linkedportals.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telsania.linkedportals.rules.attributes.IAttributeMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RuleSetTest {
    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test
     * and holds only that test's parse errors.
     */
    private final List<String> errors = new ArrayList<>();

    /** A player in world_nether travelling to world, holding only portals.link. */
    private final IAttributeMgr attributes = new IAttributeMgr() {
        @Override
        public String getString(String attributeName) {
            // An attribute name not in this map gives null, because Map.get returns null for a
            // missing key.
            return Map.of("from.world.name", "world_nether", "to.world.name", "world").get(attributeName);
        }

        @Override
        public boolean hasPermission(String permissionName) {
            return Set.of("portals.link").contains(permissionName);
        }
    };

    private RuleSet rules(Map<?, ?>... maps) {
        return RuleSet.fromList(List.of(maps), errors::add);
    }

    @Test
    void anEmptySetAllowsAll() {
        RuleSet rules = rules();
        assertTrue(rules.isAllowed(attributes));
        assertEquals("all allowed", rules.toString());
    }

    @Test
    void theFirstMatchingRuleDecides() {
        assertFalse(rules(Map.of("action", "deny", "from.world.name", "world_nether"), Map.of("action", "allow"))
                .isAllowed(attributes));
        // This deny rule needs to.world.name to be world_nether, but the player goes to world, so
        // the rule does not match and the allow rule after it decides.
        assertTrue(rules(Map.of("action", "deny", "to.world.name", "world_nether"), Map.of("action", "allow"))
                .isAllowed(attributes));
        // every condition of a rule must hold, and a rule without action allows
        assertTrue(rules(Map.of("permission", "portals.link", "to.world.name", "world")).isAllowed(attributes));
        assertEquals("[allow when player has permission 'portals.link'; deny always]",
                rules(Map.of("permission", "portals.link"), Map.of("action", "deny")).toString());
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void noMatchingRuleRefuses() {
        assertFalse(rules(Map.of("permission", "portals.unlink")).isAllowed(attributes));
    }

    @Test
    void aBadRuleIsReportedAndLeftOut() {
        // A HashMap is used because Map.of throws on a null value, and this rule needs a
        // permission key with no value.
        Map<String, Object> missingValue = new HashMap<>();
        missingValue.put("permission", null);
        // Three bad maps come first (an unexpected key colour, an action of maybe, a permission
        // without a value), and the test expects one error for each and only the final deny kept.
        RuleSet rules = rules(Map.of("action", "deny", "colour", "red"), Map.of("action", "maybe"), missingValue,
                Map.of("action", "deny"));

        assertEquals("[deny always]", rules.toString());
        assertEquals(3, errors.size(), errors.toString());
        assertTrue(errors.get(0).contains("colour"), errors.get(0));
        assertTrue(errors.get(1).contains("maybe"), errors.get(1));
        assertTrue(errors.get(2).contains("permission"), errors.get(2));
    }
}
