/*
 * Checks an arena's setup and turns each check into one colored chat line, collecting the lines
 * with a single complete flag. validateArena does the checks, and sendChecklist prints the result
 * to a command sender between a header with the arena's display name and a closing verdict. Only
 * the four spawns and the two bombsites decide the flag. The buy zones and the enabled state add
 * lines but never clear it.
 */
package com.cyrevo.sitezero.util;

import com.cyrevo.sitezero.arena.Arena;
import com.cyrevo.sitezero.arena.BombSite;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class ArenaValidator {

    /**
     * Pairs the overall verdict with the lines in the order they were added; both fields are set
     * once and read directly by sendChecklist.
     */
    public static class ValidationResult {
        public final boolean isComplete;
        public final List<String> checklist;

        public ValidationResult(boolean isComplete, List<String> checklist) {
            this.isComplete = isComplete;
            this.checklist = checklist;
        }
    }

    /**
     * Each check appends exactly one line, so the list always has nine entries: four spawns, sites
     * A and B, two buy zones and the enabled state. The flag starts true, and any missing required
     * item sets it false for the rest of the call; for example, an arena with every spawn but no
     * site B yields false while the other eight lines are still reported.
     */
    public static ValidationResult validateArena(Arena arena) {
        List<String> checklist = new ArrayList<>();
        boolean isComplete = true;

        // Check lobby spawn
        if (arena.getLobbySpawn() != null) {
            checklist.add(ChatColor.GREEN + "✓ " + ChatColor.GRAY + "Lobby spawn set");
        } else {
            checklist.add(ChatColor.RED + "✗ " + ChatColor.GRAY + "Lobby spawn missing");
            isComplete = false;
        }

        // Check attacker spawn
        if (arena.getAttackerSpawn() != null) {
            checklist.add(ChatColor.GREEN + "✓ " + ChatColor.GRAY + "Attacker spawn set");
        } else {
            checklist.add(ChatColor.RED + "✗ " + ChatColor.GRAY + "Attacker spawn missing");
            isComplete = false;
        }

        // Check defender spawn
        if (arena.getDefenderSpawn() != null) {
            checklist.add(ChatColor.GREEN + "✓ " + ChatColor.GRAY + "Defender spawn set");
        } else {
            checklist.add(ChatColor.RED + "✗ " + ChatColor.GRAY + "Defender spawn missing");
            isComplete = false;
        }

        // Check spectator spawn
        if (arena.getSpectatorSpawn() != null) {
            checklist.add(ChatColor.GREEN + "✓ " + ChatColor.GRAY + "Spectator spawn set");
        } else {
            checklist.add(ChatColor.RED + "✗ " + ChatColor.GRAY + "Spectator spawn missing");
            isComplete = false;
        }

        // Check bombsites
        for (String siteId : new String[]{"A", "B"}) {
            BombSite site = arena.getBombSites().get(siteId);
            if (site == null) {
                checklist.add(ChatColor.RED + "✗ " + ChatColor.GRAY + "Bombsite " + siteId + " not configured");
                isComplete = false;
            } else if (site.getZone() == null || !site.getZone().isComplete()) {
                checklist.add(ChatColor.RED + "✗ " + ChatColor.GRAY + "Bombsite " + siteId + " zone incomplete (set pos1 and pos2)");
                isComplete = false;
            } else {
                checklist.add(ChatColor.GREEN + "✓ " + ChatColor.GRAY + "Bombsite " + siteId + " configured");
            }
        }

        // Optional items (buy zones)
        if (arena.getAttackerBuyZone() != null && arena.getAttackerBuyZone().getPos1() != null && arena.getAttackerBuyZone().getPos2() != null) {
            checklist.add(ChatColor.GREEN + "✓ " + ChatColor.GRAY + "Attacker buy zone set (optional)");
        } else {
            checklist.add(ChatColor.YELLOW + "○ " + ChatColor.GRAY + "Attacker buy zone not set (optional)");
        }

        if (arena.getDefenderBuyZone() != null && arena.getDefenderBuyZone().getPos1() != null && arena.getDefenderBuyZone().getPos2() != null) {
            checklist.add(ChatColor.GREEN + "✓ " + ChatColor.GRAY + "Defender buy zone set (optional)");
        } else {
            checklist.add(ChatColor.YELLOW + "○ " + ChatColor.GRAY + "Defender buy zone not set (optional)");
        }

        // Check if arena is enabled
        if (arena.isEnabled()) {
            checklist.add(ChatColor.GREEN + "✓ " + ChatColor.GRAY + "Arena enabled");
        } else {
            checklist.add(ChatColor.YELLOW + "○ " + ChatColor.GRAY + "Arena disabled");
        }

        return new ValidationResult(isComplete, checklist);
    }

    public static void sendChecklist(CommandSender sender, Arena arena) {
        // Validates afresh on every call, so the output reflects the arena's current settings.
        ValidationResult result = validateArena(arena);

        sender.sendMessage("");
        sender.sendMessage(ChatColor.GOLD + "===== Arena Setup Checklist: " +
            ChatColor.YELLOW + arena.getDisplayName() + ChatColor.GOLD + " =====");

        // Each line is indented two spaces under the header, and the blank messages around the
        // block separate it from other chat.
        for (String item : result.checklist) {
            sender.sendMessage("  " + item);
        }

        sender.sendMessage("");
        if (result.isComplete) {
            sender.sendMessage(ChatColor.GREEN + "✓ Arena is fully configured and ready to use!");
        } else {
            sender.sendMessage(ChatColor.YELLOW + "⚠ Arena is not fully configured yet.");
            sender.sendMessage(ChatColor.GRAY + "Complete all required items (marked with " +
                ChatColor.RED + "✗" + ChatColor.GRAY + ") before enabling.");
        }
        sender.sendMessage("");
    }
}
