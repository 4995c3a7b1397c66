// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.commands.arguments.selector;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Reads a target: a player name, a UUID, or @p/@a/@r/@s/@e with the options
 * limit, sort, distance, type and name.
 */
public class EntitySelectorParser {
    private final StringReader reader;
    private final boolean allowSelectors;
    private int maxResults = Integer.MAX_VALUE;
    private boolean includesEntities;
    private boolean worldLimited;
    private Predicate<Entity> predicate = e -> true;
    private Double minDistance;
    private Double maxDistance;
    private EntitySelector.Order order = EntitySelector.Order.ARBITRARY;
    private boolean currentEntity;
    private String playerName;
    private UUID entityUUID;
    private EntityType<?> type;
    private boolean usesSelector;

    public EntitySelectorParser(StringReader reader, boolean allowSelectors) {
        this.reader = reader;
        this.allowSelectors = allowSelectors;
    }

    public EntitySelector parse() throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            if (!allowSelectors) {
                throw CommandSyntaxException.error("Selector not allowed", reader);
            }
            reader.skip();
            parseSelector();
        } else {
            parseNameOrUUID();
        }
        return new EntitySelector(maxResults, includesEntities, worldLimited, predicate, minDistance, maxDistance,
                order, currentEntity, playerName, entityUUID, type, usesSelector);
    }

    private void parseNameOrUUID() throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Invalid name or UUID", reader);
        }
        try {
            entityUUID = UUID.fromString(text);
            includesEntities = true;
            maxResults = 1;
            return;
        } catch (IllegalArgumentException notUuid) {
            // a player name
        }
        if (text.length() > 16) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Invalid name or UUID", reader);
        }
        playerName = text;
        maxResults = 1;
    }

    private void parseSelector() throws CommandSyntaxException {
        usesSelector = true;
        if (!reader.canRead()) {
            throw CommandSyntaxException.error("Missing selector type", reader);
        }
        int start = reader.getCursor();
        char c = reader.read();
        switch (c) {
            case 'p' -> {
                maxResults = 1;
                order = EntitySelector.Order.NEAREST;
            }
            case 'a' -> {
            }
            case 'r' -> {
                maxResults = 1;
                order = EntitySelector.Order.RANDOM;
            }
            case 's' -> {
                maxResults = 1;
                includesEntities = true;
                currentEntity = true;
            }
            case 'e' -> includesEntities = true;
            default -> {
                reader.setCursor(start);
                throw CommandSyntaxException.error("Unknown selector type '@" + c + "'", reader);
            }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            parseOptions();
        }
    }

    private void parseOptions() throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            reader.skipWhitespace();
            int start = reader.getCursor();
            String key = reader.readUnquotedString();
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            boolean negated = false;
            if (reader.canRead() && reader.peek() == '!') {
                reader.skip();
                negated = true;
            }
            // Only five options are read here, and any other key fails as unknown, while Minecraft
            // also accepts options such as x, y, z, dx, tag, team, scores, nbt and gamemode. This
            // stub also takes an option given twice, with the later one overriding for limit,
            // sort, distance and a plain type. It also takes limit or sort with @s. Minecraft
            // refuses both cases as options that are not applicable there.
            switch (key) {
                case "limit" -> {
                    int limit = reader.readInt();
                    if (limit < 1) {
                        throw CommandSyntaxException.error("Limit must be at least 1", reader);
                    }
                    maxResults = limit;
                }
                case "sort" -> {
                    String sort = reader.readUnquotedString();
                    order = switch (sort) {
                        case "nearest" -> EntitySelector.Order.NEAREST;
                        case "furthest" -> EntitySelector.Order.FURTHEST;
                        case "random" -> EntitySelector.Order.RANDOM;
                        case "arbitrary" -> EntitySelector.Order.ARBITRARY;
                        default -> throw CommandSyntaxException.error("Invalid or unknown sort type '" + sort + "'", reader);
                    };
                }
                case "distance" -> parseDistance();
                case "type" -> {
                    // Entity type tags such as #minecraft:skeletons are not read here: the '#'
                    // makes tryParse return null, so they end in the unknown type error, whereas
                    // Minecraft accepts tags for this option.
                    int typeStart = reader.getCursor();
                    while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') {
                        reader.skip();
                    }
                    String id = reader.getString().substring(typeStart, reader.getCursor());
                    ResourceLocation location = ResourceLocation.tryParse(id);
                    EntityType<?> found = location == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(location).orElse(null);
                    if (found == null) {
                        reader.setCursor(typeStart);
                        throw CommandSyntaxException.error("Unknown entity type '" + id + "'", reader);
                    }
                    if (negated) {
                        predicate = predicate.and(e -> e.getType() != found);
                    } else {
                        type = found;
                        includesEntities = includesEntities || !location.toString().equals("minecraft:player");
                    }
                }
                case "name" -> {
                    String name = reader.readString();
                    boolean not = negated;
                    predicate = predicate.and(e -> e.getName().getString().equals(name) != not);
                }
                default -> {
                    reader.setCursor(start);
                    throw CommandSyntaxException.error("Unknown option '" + key + "'", reader);
                }
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            } else if (!reader.canRead() || reader.peek() != ']') {
                throw CommandSyntaxException.error("Expected end of options", reader);
            }
        }
        reader.expect(']');
    }

    /** distance=N, N.., ..N or N..M (blocks). */
    private void parseDistance() throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedNumber(reader.peek()))) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            int dots = text.indexOf("..");
            if (dots < 0) {
                minDistance = maxDistance = Double.parseDouble(text);
            } else {
                String low = text.substring(0, dots);
                String high = text.substring(dots + 2);
                // Negative bounds such as distance=-5.. are stored as given in this stub, while
                // Minecraft rejects a negative distance.
                minDistance = low.isEmpty() ? null : Double.parseDouble(low);
                maxDistance = high.isEmpty() ? null : Double.parseDouble(high);
            }
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Invalid distance '" + text.toLowerCase(Locale.ROOT) + "'", reader);
        }
        worldLimited = true;
    }
}
