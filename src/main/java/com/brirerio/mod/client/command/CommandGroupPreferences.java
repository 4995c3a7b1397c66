/*
 * Derives group display names and custom-group facts from the current server snapshot through
 * ClientCommandGroupStatus; nothing is stored on the client. Known group types map to fixed
 * translated names, other groups show their server name, and slots with no snapshot entry fall
 * back to translated names by slot number 0 to 5.
 */
package com.brirerio.mod.client.command;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class CommandGroupPreferences {
    private CommandGroupPreferences() {}

    public static Component displayName(int group) {
        ClientCommandGroupStatus.Group server = ClientCommandGroupStatus.group(group);
        if (server != null) {
            // A known type wins over the server-side name, so renaming such a group does not
            // change what is shown here.
            Component fixedName = fixedGroupName(server.type());
            if (fixedName != null) {
                return fixedName;
            }
            return Component.literal(server.name());
        }
        // Fallback for when no group exists at this slot, for example before any snapshot has
        // arrived.
        return switch (group) {
            case 0 -> Component.translatable("screen.medieval-machinery.command.group.none");
            case 1 -> Component.translatable("screen.medieval-machinery.command.group.infantry");
            case 2 -> Component.translatable("screen.medieval-machinery.command.group.shooters");
            case 3 -> Component.translatable("screen.medieval-machinery.command.group.knights");
            case 4 -> Component.translatable("screen.medieval-machinery.command.group.mounted");
            case 5 -> Component.translatable("screen.medieval-machinery.command.group.machinists");
            default -> Component.literal("-");
        };
    }

    private static Component fixedGroupName(String type) {
        if (type == null) return null;
        // Unknown types, including "custom", give null so the caller shows the server name
        // instead.
        MutableComponent component = switch (type) {
            case "infantry" -> Component.translatable("screen.medieval-machinery.command.group.infantry");
            case "ranged" -> Component.translatable("screen.medieval-machinery.command.group.shooters");
            case "knights" -> Component.translatable("screen.medieval-machinery.command.group.knights");
            case "mounted" -> Component.translatable("screen.medieval-machinery.command.group.mounted");
            case "machinists" -> Component.translatable("screen.medieval-machinery.command.group.machinists");
            default -> null;
        };
        return component;
    }

    public static boolean isCustomEnabled(int group) {
        ClientCommandGroupStatus.Group server = ClientCommandGroupStatus.group(group);
        return server != null && "custom".equals(server.type());
    }

    public static int firstFreeCustomGroup() {
        // The next slot after the last existing group, since slots are list positions plus one; 4
        // groups give 5. Anything past 512 returns -1.
        int next = ClientCommandGroupStatus.groups().size() + 1;
        return next <= 512 ? next : -1;
    }

    public static String customName(int group) {
        ClientCommandGroupStatus.Group server = ClientCommandGroupStatus.group(group);
        // Empty when the slot has no group, which the rename screen uses as the field's starting
        // text.
        return server == null ? "" : server.name();
    }

    public static void removeCustomGroup(int group) {
        // No client-side group state to remove.
    }
}
