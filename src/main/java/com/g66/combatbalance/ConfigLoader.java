/*
 * Reads combat_balance.toml into static lookup tables and answers queries against them. load
 * clears the three tables and writes a comment-only default file when none exists. It then turns
 * each top-level table into a rule keyed by an exact item id, an entity type id (or both), or an
 * item tag when the key starts with '#'. Each rule pairs a mode with attribute overrides, parsed
 * from plain numbers or amount/operation tables, and shorthand names are mapped to namespaced
 * attribute ids. getMatchingItemRules and getEntityRule read these tables, so they return nothing
 * until load has run.
 */
package com.g66.combatbalance;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

public final class ConfigLoader {

    private static final String CONFIG_FILE = "combat_balance.toml";

    /**
     * Keyed by registry id in file order; two selectors that parse to the same id, such as
     * "diamond_sword" and "minecraft:diamond_sword", keep only the later rule.
     */
    private static final Map<ResourceLocation, AttributeRule> ITEM_RULES = new LinkedHashMap<>();
    /**
     * A list rather than a map, so every matching tag rule is reported, in file order.
     */
    private static final List<ItemTagRule> ITEM_TAG_RULES = new ArrayList<>();
    private static final Map<ResourceLocation, AttributeRule> ENTITY_RULES = new LinkedHashMap<>();
    /**
     * Shorthand names mapped to vanilla ids with a "generic." path; used both for bare config keys
     * and for minecraft-namespace ids that are not registered as written.
     */
    private static final Map<String, ResourceLocation> ATTRIBUTE_ID_ALIASES = Map.ofEntries(
            alias("armor", "generic.armor"),
            alias("armor_toughness", "generic.armor_toughness"),
            alias("attack_damage", "generic.attack_damage"),
            alias("attack_speed", "generic.attack_speed"),
            alias("knockback_resistance", "generic.knockback_resistance"),
            alias("max_health", "generic.max_health"),
            alias("movement_speed", "generic.movement_speed")
    );

    private ConfigLoader() {
    }

    public static void load() {
        // Clearing first lets a rerun on /reload start from scratch; if reading then fails, the
        // tables are left empty or partly filled, not holding the previous rules.
        ITEM_RULES.clear();
        ITEM_TAG_RULES.clear();
        ENTITY_RULES.clear();

        Path configPath = FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE);
        // A missing file is replaced by the comment-only default, so the read below finds no
        // tables and registers no rules.
        if (!Files.exists(configPath)) {
            createDefaultConfig(configPath);
        }

        // The file config is closed by try-with-resources, and any exception while reading or
        // parsing ends the loop and is logged below.
        try (CommentedFileConfig config = CommentedFileConfig.builder(configPath).sync().build()) {
            config.load();

            for (UnmodifiableConfig.Entry entry : config.entrySet()) {
                String selector = entry.getKey();
                // Only tables become rules; a top-level plain value such as a stray key = 1 is
                // skipped without a warning.
                if (!(entry.getValue() instanceof UnmodifiableConfig section)) {
                    continue;
                }

                // The rule is parsed before the selector is checked, so attribute warnings appear
                // even for selectors rejected afterwards.
                AttributeRule rule = parseRule(selector, section);
                if (rule == null) {
                    continue;
                }

                // Tag selectors are not checked for existence here; an unknown tag simply matches
                // no stack.
                if (selector.startsWith("#")) {
                    registerItemTagRule(selector, rule);
                    continue;
                }

                // tryParse supplies the minecraft namespace when none is given, so "zombie" and
                // "minecraft:zombie" resolve to the same id.
                ResourceLocation id = ResourceLocation.tryParse(selector);
                if (id == null) {
                    CombatBalanceMod.LOGGER.warn("Invalid selector '{}'.", selector);
                    continue;
                }

                boolean isItem = BuiltInRegistries.ITEM.containsKey(id);
                boolean isEntity = BuiltInRegistries.ENTITY_TYPE.containsKey(id);

                if (!isItem && !isEntity) {
                    CombatBalanceMod.LOGGER.warn("Selector '{}' matched neither an item nor an entity type.", selector);
                    continue;
                }

                // An id present in both registries is stored in both tables with the same rule
                // object.
                if (isItem) {
                    ITEM_RULES.put(id, rule);
                    CombatBalanceMod.LOGGER.info("Registered item rule for '{}'", id);
                }

                if (isEntity) {
                    ENTITY_RULES.put(id, rule);
                    CombatBalanceMod.LOGGER.info("Registered entity rule for '{}'", id);
                }

                if (isItem && isEntity) {
                    CombatBalanceMod.LOGGER.warn("Selector '{}' matches both an item and an entity type. Rule will apply to both.", selector);
                }
            }

            CombatBalanceMod.LOGGER.info(
                    "Loaded {} exact item rule(s), {} item tag rule(s), {} entity rule(s) from {}.",
                    ITEM_RULES.size(),
                    ITEM_TAG_RULES.size(),
                    ENTITY_RULES.size(),
                    CONFIG_FILE
            );
        } catch (Exception e) {
            CombatBalanceMod.LOGGER.error("Failed to load {}.", CONFIG_FILE, e);
        }
    }

    /**
     * Tag rules are added first, in file order, and at most one exact-id rule is added last. For a
     * stack matching one tag rule and an exact rule the list is [tag, exact]; with no match it is
     * empty, never null.
     */
    public static List<MatchedItemRule> getMatchingItemRules(ItemStack stack) {
        // Sized for the largest possible result: every tag rule plus one exact rule.
        List<MatchedItemRule> matches = new ArrayList<>(ITEM_TAG_RULES.size() + 1);
        for (ItemTagRule tagRule : ITEM_TAG_RULES) {
            if (stack.is(tagRule.tag())) {
                matches.add(new MatchedItemRule(tagRule.selector(), tagRule.rule()));
            }
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId != null) {
            AttributeRule exactRule = ITEM_RULES.get(itemId);
            if (exactRule != null) {
                matches.add(new MatchedItemRule(itemId.toString(), exactRule));
            }
        }

        return matches;
    }

    /**
     * Returns null when the type has no registry key or no rule was loaded for it.
     */
    public static AttributeRule getEntityRule(EntityType<?> entityType) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        return entityId == null ? null : ENTITY_RULES.get(entityId);
    }

    /**
     * A registered id comes back unchanged. An unregistered minecraft-namespace id whose path is a
     * shorthand, such as minecraft:armor, becomes minecraft:generic.armor. Any other unregistered
     * id also comes back unchanged, so callers must still check that it is registered.
     */
    public static ResourceLocation canonicalizeAttributeId(ResourceLocation id) {
        if (BuiltInRegistries.ATTRIBUTE.containsKey(id)) {
            return id;
        }

        ResourceLocation remapped = "minecraft".equals(id.getNamespace()) ? ATTRIBUTE_ID_ALIASES.get(id.getPath()) : null;
        return remapped != null ? remapped : id;
    }

    private static void registerItemTagRule(String selector, AttributeRule rule) {
        // Strips the leading '#'; the remainder uses the same default-namespace parsing as exact
        // selectors, so "#knives" becomes minecraft:knives.
        ResourceLocation tagId = ResourceLocation.tryParse(selector.substring(1));
        if (tagId == null) {
            CombatBalanceMod.LOGGER.warn("Invalid item tag selector '{}'.", selector);
            return;
        }

        TagKey<Item> tag = TagKey.create(Registries.ITEM, tagId);
        ITEM_TAG_RULES.add(new ItemTagRule(selector, tag, rule));
        CombatBalanceMod.LOGGER.info("Registered item tag rule for '#{}'", tagId);
    }

    /**
     * The optional "rule" key sets the mode, and every other key names an attribute. A bad
     * attribute is dropped alone with a warning, but an invalid mode or zero surviving attributes
     * discards the whole table by returning null.
     */
    private static AttributeRule parseRule(String selector, UnmodifiableConfig section) {
        RuleMode mode = RuleMode.parse(section.get("rule"));
        if (mode == null) {
            CombatBalanceMod.LOGGER.warn("Invalid rule on selector '{}': {}", selector, section.get("rule"));
            return null;
        }

        Map<ResourceLocation, AttributeOverride> attributes = new LinkedHashMap<>();

        for (UnmodifiableConfig.Entry attrEntry : section.entrySet()) {
            String rawAttributeName = attrEntry.getKey();
            // Skips the mode key, already read above.
            if ("rule".equals(rawAttributeName)) {
                continue;
            }

            ResourceLocation attributeId = parseAttributeId(rawAttributeName);
            if (attributeId == null) {
                CombatBalanceMod.LOGGER.warn("Invalid attribute '{}' on selector '{}'.", rawAttributeName, selector);
                continue;
            }

            // Even after aliasing the id must be registered; a misspelt name or an attribute whose
            // namespace isn't registered is dropped here.
            if (!BuiltInRegistries.ATTRIBUTE.containsKey(attributeId)) {
                CombatBalanceMod.LOGGER.warn("Unknown attribute '{}' on selector '{}'.", attributeId, selector);
                continue;
            }

            AttributeOverride override = parseOverride(selector, attributeId, attrEntry.getValue());
            if (override != null) {
                // A repeated attribute, for example armor and "minecraft:generic.armor" in one
                // table, keeps the later value.
                attributes.put(attributeId, override);
            }
        }

        if (attributes.isEmpty()) {
            CombatBalanceMod.LOGGER.warn("Selector '{}' had no valid attributes.", selector);
            return null;
        }

        return new AttributeRule(mode, attributes);
    }

    /**
     * The exact key is looked up in the shorthand table first, so "armor" maps without parsing.
     * Other keys are parsed and canonicalized, and a key that won't parse yields null.
     */
    private static ResourceLocation parseAttributeId(String rawName) {
        ResourceLocation alias = ATTRIBUTE_ID_ALIASES.get(rawName);
        if (alias != null) {
            return alias;
        }

        ResourceLocation parsed = ResourceLocation.tryParse(rawName);
        return parsed == null ? null : canonicalizeAttributeId(parsed);
    }

    /**
     * A plain number is a flat ADD_VALUE override: armor = 6 gives (6.0, ADD_VALUE). A table needs
     * a numeric amount and an optional operation: { amount = 0.05, operation =
     * "add_multiplied_base" } gives (0.05, ADD_MULTIPLIED_BASE). A string, a boolean or a table
     * without a numeric amount yields null with a warning.
     */
    private static AttributeOverride parseOverride(String selector, ResourceLocation attributeId, Object rawValue) {
        if (rawValue instanceof Number number) {
            return AttributeOverride.addition(number.doubleValue());
        }

        Object rawAmount = getField(rawValue, "amount");
        Object rawOperation = getField(rawValue, "operation");

        if (rawAmount instanceof Number amountNumber) {
            AttributeModifier.Operation operation = parseOperation(rawOperation);
            if (operation == null) {
                CombatBalanceMod.LOGGER.warn(
                        "Invalid operation for attribute '{}' on selector '{}': {}",
                        attributeId,
                        selector,
                        rawOperation
                );
                return null;
            }

            return new AttributeOverride(amountNumber.doubleValue(), operation);
        }

        CombatBalanceMod.LOGGER.warn(
                "Missing or invalid 'amount' for attribute '{}' on selector '{}': {}",
                attributeId,
                selector,
                rawValue
        );
        return null;
    }

    /**
     * Reads a key from a parsed TOML table or a plain map; any other value yields null, which the
     * caller reports as a missing amount.
     */
    private static Object getField(Object rawValue, String key) {
        if (rawValue instanceof UnmodifiableConfig cfg) {
            return cfg.get(key);
        }
        if (rawValue instanceof Map<?, ?> map) {
            return map.get(key);
        }
        return null;
    }

    /**
     * A missing operation defaults to ADD_VALUE. Any other value that isn't recognized returns
     * null, so the whole override is rejected. Numbers are cut by intValue, so 1.9 selects
     * ADD_MULTIPLIED_BASE and -0.5 selects ADD_VALUE.
     */
    private static AttributeModifier.Operation parseOperation(Object raw) {
        if (raw == null) {
            return AttributeModifier.Operation.ADD_VALUE;
        }

        if (raw instanceof Number number) {
            return switch (number.intValue()) {
                case 0 -> AttributeModifier.Operation.ADD_VALUE;
                case 1 -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
                case 2 -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
                default -> null;
            };
        }

        if (raw instanceof String s) {
            // Lowercasing with the root locale makes "ADD" and "Add" match the same way whatever
            // the system language.
            return switch (s.toLowerCase(Locale.ROOT)) {
                case "addition", "add", "add_value", "0" -> AttributeModifier.Operation.ADD_VALUE;
                case "multiply_base", "base", "add_multiplied_base", "1" -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
                case "multiply_total", "total", "add_multiplied_total", "2" -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
                default -> null;
            };
        }

        return null;
    }

    /**
     * Writes a template made only of comments, so a fresh install loads with no rules; if writing
     * fails, the error is only logged.
     */
    private static void createDefaultConfig(Path path) {
        String defaultToml =
                """
                # Vanilla shorthand is supported:
                # armor
                # armor_toughness
                # attack_damage
                # attack_speed
                # knockback_resistance
                # max_health
                # movement_speed
                #
                #
                # Optional rule:
                # rule = "replace" (default, sets the configured value directly)
                # rule = "add"     (adds on top of the already present value, useful with tags)
                #
                # Values can be:
                # - a number
                # - { amount = <number>, operation = "add_value|add_multiplied_base|add_multiplied_total" }
                #
                #
                # Item rule:
                # ["minecraft:diamond_sword"]
                # attack_damage = 9.0
                # attack_speed = 1.6
                #
                # Item tag rule:
                # ["#c:tools/knives"]
                # rule = "add"
                # attack_damage = 2.0
                #
                # Entity rule:
                # ["minecraft:zombie"]
                # max_health = 40.0
                # armor = 6.0
                # attack_damage = 8.0
                # movement_speed = 0.8
                #
                # Full namespaced attributes are also supported:
                # ["minecraft:netherite_chestplate"]
                # "caverns_and_chasms:lifesteal" = { amount = 0.05, operation = "add_multiplied_base" }
                # "caverns_and_chasms:weakness_aura" = 1.0
                """;

        try {
            // Creates the config directory first in case it does not exist yet.
            Files.createDirectories(path.getParent());
            Files.writeString(path, defaultToml);
            CombatBalanceMod.LOGGER.info("Created default config at: {}", path);
        } catch (IOException e) {
            CombatBalanceMod.LOGGER.error("Could not write default config.", e);
        }
    }

    private static Map.Entry<String, ResourceLocation> alias(String alias, String actualPath) {
        return Map.entry(alias, ResourceLocation.fromNamespaceAndPath("minecraft", actualPath));
    }

    /**
     * Parsed from the optional "rule" key: a missing key means REPLACE, "replace" and "add" match
     * in any case, and any other value, including a non-string, gives null.
     */
    public enum RuleMode {
        REPLACE,
        ADD;

        public static RuleMode parse(Object raw) {
            if (raw == null) {
                return REPLACE;
            }

            if (raw instanceof String s) {
                return switch (s.toLowerCase(Locale.ROOT)) {
                    case "replace" -> REPLACE;
                    case "add" -> ADD;
                    default -> null;
                };
            }

            return null;
        }
    }

    public record AttributeOverride(double amount, AttributeModifier.Operation operation) {
        public static AttributeOverride addition(double amount) {
            return new AttributeOverride(amount, AttributeModifier.Operation.ADD_VALUE);
        }
    }

    public record AttributeRule(RuleMode mode, Map<ResourceLocation, AttributeOverride> attributes) {
        public AttributeRule {
            // The overrides are copied into an unmodifiable map that keeps the parse order, so
            // later changes to the caller's map don't reach the rule.
            attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        }
    }

    /**
     * Pairs a rule with the selector text it came from: the '#'-prefixed tag selector or the item
     * id string.
     */
    public record MatchedItemRule(String selector, AttributeRule rule) {
    }

    /**
     * Keeps the original selector text for reporting alongside the tag key used for matching.
     */
    public record ItemTagRule(String selector, TagKey<Item> tag, AttributeRule rule) {
    }
}
