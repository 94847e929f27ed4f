/*
 * Supplies tab-completion for the plugin's main command, choosing suggestions by how many
 * arguments have been typed and, after the first, by which subcommand was given. The first
 * argument gets a fixed list of player subcommands, extended with admin subcommands when the
 * sender holds the matching permission. Later positions get either arena names from the arena
 * manager or fixed keyword sets. Every list passes through a case-insensitive prefix filter on the
 * word being typed.
 */
package com.cyrevo.sitezero.command;

import com.cyrevo.sitezero.SiteZero;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class SiteZeroTabCompleter implements TabCompleter {

    private final SiteZero plugin;

    public SiteZeroTabCompleter(SiteZero plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Admin subcommands are added only when the sender holds the matching permission, so
        // senders without it never see them suggested.
        if (args.length == 1) {
            List<String> commands = new ArrayList<>(Arrays.asList("help", "join", "leave", "stats", "shop", "team"));

            if (sender.hasPermission("sitezero.start")) {
                commands.addAll(Arrays.asList("start", "stop"));
            }
            if (sender.hasPermission("sitezero.reload")) {
                commands.add("reload");
            }
            if (sender.hasPermission("sitezero.setup")) {
                commands.addAll(Arrays.asList("createarena", "deletearena", "setlobby", "setspawn", "setsite",
                        "setbuyzone", "setboundary", "enablearena", "disablearena", "checklist", "showholograms"));
            }

            return filterStartsWith(commands, args[0]);
        }

        if (args.length == 2) {
            // Lowercasing lets "JOIN" or "Join" pick the same branch; the arena names are copied
            // into a new list before filtering.
            switch (args[0].toLowerCase()) {
                case "join", "start", "stop", "deletearena", "setlobby", "enablearena", "disablearena", "checklist",
                     "showholograms":
                    return filterStartsWith(new ArrayList<>(plugin.getArenaManager().getArenaNames()), args[1]);
                case "team":
                    return filterStartsWith(Arrays.asList("attackers", "defenders", "auto"), args[1]);
                case "stats":
                    // Returning null lets Bukkit fall back to its default completion, which
                    // suggests online player names.
                    return null;
                case "setspawn", "setsite", "setbuyzone", "setboundary":
                    return filterStartsWith(new ArrayList<>(plugin.getArenaManager().getArenaNames()), args[1]);
            }
        }

        if (args.length == 3) {
            switch (args[0].toLowerCase()) {
                case "setspawn":
                    return filterStartsWith(Arrays.asList("attackers", "defenders", "spectator"), args[2]);
                case "setlobby":
                    return filterStartsWith(Arrays.asList("pos1", "pos2"), args[2]);
                case "setsite":
                    return filterStartsWith(Arrays.asList("A", "B"), args[2]);
                case "setbuyzone":
                    return filterStartsWith(Arrays.asList("attackers", "defenders"), args[2]);
                case "setboundary":
                    return filterStartsWith(Arrays.asList("pos1", "pos2"), args[2]);
            }
        }

        if (args.length == 4) {
            if (args[0].equalsIgnoreCase("setsite") ||
                args[0].equalsIgnoreCase("setbuyzone") ||
                args[0].equalsIgnoreCase("setspawn")) {
                return filterStartsWith(Arrays.asList("pos1", "pos2"), args[3]);
            }
        }

        // An empty list, unlike null, suppresses Bukkit's default player-name suggestions for
        // every position not handled above.
        return new ArrayList<>();
    }

    /**
     * An empty prefix matches every entry, so pressing tab on a blank argument lists everything;
     * with "se" typed, a sender holding sitezero.setup gets setlobby, setspawn, setsite,
     * setbuyzone and setboundary.
     */
    private List<String> filterStartsWith(List<String> list, String prefix) {
        return list.stream()
                .filter(s -> s.toLowerCase().startsWith(prefix.toLowerCase()))
                .collect(Collectors.toList());
    }
}
