/*
 * Handles the /sitezero command by dispatching on the first argument to one handler per
 * subcommand. Each handler checks sender type, permission and argument count before it acts.
 * Player handlers join, leave, pick a team, open the shop or look up stats through the plugin's
 * match manager, shop service and database. Setup handlers edit an Arena's spawns, zones, bomb
 * sites and enabled flag, and persist each change with saveArena. Zone setup takes two calls, pos1
 * then pos2, and a derived point such as a spawn or plant location is computed from the zone
 * center only once the Zone reports complete.
 */
package com.cyrevo.sitezero.command;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.arena.Arena;
import com.cyrevo.sitezero.arena.BombSite;
import com.cyrevo.sitezero.match.Match;
import com.cyrevo.sitezero.match.MatchState;
import com.cyrevo.sitezero.model.PlayerSession;
import com.cyrevo.sitezero.model.Team;
import com.cyrevo.sitezero.model.Zone;
import com.cyrevo.sitezero.persistence.PlayerStats;
import com.cyrevo.sitezero.util.ArenaValidator;

import java.text.DecimalFormat;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command executor that reaches every manager through the plugin reference. It reuses one
 * MiniMessage parser for all inline replies.
 */
public class SiteZeroCommand implements CommandExecutor {
    private final SiteZero plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public SiteZeroCommand(SiteZero plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, even after an error, so Bukkit never falls back to printing the usage
     * text from the command registration.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the sender gets help rather than an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the subcommand is lowercased here, so "/sitezero JOIN" still dispatches. Later
        // arguments are normalised, or not, by each handler.
        String subCommand = args[0].toLowerCase();

        // Any exception thrown synchronously by a handler is turned into a generic red reply and a
        // severe log entry holding the full command line. Failures inside the asynchronous stats
        // lookup never reach this block and are handled by that lookup's own exceptionally
        // callback.
        try {
            switch (subCommand) {
                case "help" -> sendHelp(sender);
                case "reload" -> handleReload(sender);
                case "join" -> handleJoin(sender, args);
                case "leave" -> handleLeave(sender);
                case "stats" -> handleStats(sender, args);
                case "start" -> handleStart(sender, args);
                case "stop" -> handleStop(sender, args);
                case "createarena" -> handleCreateArena(sender, args);
                case "deletearena" -> handleDeleteArena(sender, args);
                case "setlobby" -> handleSetLobby(sender, args);
                case "setspawn" -> handleSetSpawn(sender, args);
                case "setsite" -> handleSetSite(sender, args);
                case "setbuyzone" -> handleSetBuyZone(sender, args);
                case "setboundary" -> handleSetBoundary(sender, args);
                case "enablearena" -> handleEnableArena(sender, args);
                case "disablearena" -> handleDisableArena(sender, args);
                case "showholograms" -> handleShowHolograms(sender, args);
                case "shop" -> handleShop(sender);
                case "team" -> handleTeam(sender, args);
                case "checklist" -> handleChecklist(sender, args);
                // An unknown subcommand shows help instead of an error message.
                default -> sendHelp(sender);
            }
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "An unexpected error occurred trying to execute that command");
            plugin.getLogger().severe("Error executing command '" + label + " " + String.join(" ", args) + "': " + e.getMessage());
            e.printStackTrace();
        }

        return true;
    }

    /**
     * The admin lines are shown only to holders of sitezero.admin. Each handler checks its own
     * permission (sitezero.reload, sitezero.start, sitezero.setup), so what help lists and what a
     * sender may run are decided separately.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(mm.deserialize("<gray>===== <gold>SiteZero Commands</gold> ====="));
        sender.sendMessage(mm.deserialize("<yellow>/sitezero join [arena]</yellow> - Join a match"));
        sender.sendMessage(mm.deserialize("<yellow>/sitezero leave</yellow> - Leave current match"));
        sender.sendMessage(mm.deserialize("<yellow>/sitezero stats [player]</yellow> - View statistics"));
        sender.sendMessage(mm.deserialize("<yellow>/sitezero shop</yellow> - Open weapon shop"));
        sender.sendMessage(mm.deserialize("<yellow>/sitezero team attackers|defenders|auto</yellow> - Choose your team (lobby)"));

        if (sender.hasPermission("sitezero.admin")) {
            sender.sendMessage(mm.deserialize("<yellow>/sitezero start <arena></yellow> - Start a match"));
            sender.sendMessage(mm.deserialize("<yellow>/sitezero stop <arena></yellow> - Stop a match"));
            sender.sendMessage(mm.deserialize("<yellow>/sitezero reload</yellow> - Reload configuration"));
            sender.sendMessage(mm.deserialize("<yellow>/sitezero createarena <name></yellow> - Create an arena"));
            sender.sendMessage(mm.deserialize("<yellow>/sitezero deletearena <name></yellow> - Delete an arena"));
            sender.sendMessage(mm.deserialize("<yellow>/sitezero checklist <arena></yellow> - Show arena setup checklist"));
            sender.sendMessage(mm.deserialize("<yellow>/sitezero showholograms <arena></yellow> - Show bombsite holograms"));
        }
    }

    /**
     * Needs sitezero.reload. plugin.reload() returns false when arenas were skipped, and the
     * sender is then told that only config, messages and weapons were refreshed.
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("sitezero.reload")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        boolean arenasReloaded = plugin.reload();
        if (arenasReloaded) {
            sendMessage(sender, "general.reload-complete");
        } else {
            sender.sendMessage(mm.deserialize("<yellow>Reloaded config, messages and weapons. Arenas were NOT reloaded because matches are currently running."));
        }
    }

    /**
     * Joins a named arena, or the first enabled and ready arena when no name is given, then hands
     * the player to that arena's match.
     */
    private void handleJoin(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "general.player-only");
            return;
        }

        if (!player.hasPermission("sitezero.play")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        Arena arena = null;
        if (args.length > 1) {
            // A name that does not resolve stops the join here, so a mistyped arena never falls
            // through to the automatic pick below.
            arena = plugin.getArenaManager().getArena(args[1]);
            if (arena == null) {
                sendMessage(sender, "general.invalid-arena", "{arena}", args[1]);
                return;
            }
        } else {
            // Find first available arena
            for (Arena a : plugin.getArenaManager().getArenas()) {
                // The pick is the first match in the iteration order of getArenas(), so which
                // arena wins depends on the order of that collection.
                if (a.isEnabled() && a.isReady()) {
                    arena = a;
                    break;
                }
            }
            if (arena == null) {
                player.sendMessage(mm.deserialize("<red>No available arenas found!"));
                return;
            }
        }

        // These checks matter for an explicitly named arena; an arena chosen by the loop above
        // already passed both.
        if (!arena.isEnabled()) {
            sendMessage(sender, "general.arena-disabled");
            return;
        }

        if (!arena.isReady()) {
            player.sendMessage(mm.deserialize("<red>Arena is not fully configured!"));
            return;
        }

        // The match is fetched or created for the arena, and the remaining join rules are left to
        // Match.addPlayer.
        Match match = plugin.getMatchManager().getOrCreateMatch(arena);
        match.addPlayer(player);
    }

    /**
     * The player must currently be in a match; removal itself is left to Match.removePlayer.
     */
    private void handleLeave(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "general.player-only");
            return;
        }

        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) {
            player.sendMessage(mm.deserialize("<red>You are not in a match!"));
            return;
        }

        match.removePlayer(player);
    }

    /**
     * Only membership in some match is required here. The match state is not checked before the
     * shop service opens its menu.
     */
    private void handleShop(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "general.player-only");
            return;
        }

        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) {
            player.sendMessage(mm.deserialize("<red>You must be in a match to open the shop!"));
            return;
        }

        plugin.getShopService().openShop(player);
    }

    /**
     * Records a team preference for a player in a match that is still in its lobby phase.
     */
    private void handleTeam(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "general.player-only");
            return;
        }

        if (!player.hasPermission("sitezero.play")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) {
            player.sendMessage(mm.deserialize("<red>You are not in a match!"));
            return;
        }

        // Only WAITING and COUNTDOWN count as the lobby; any other state refuses the change.
        if (match.getState() != MatchState.WAITING && match.getState() != MatchState.COUNTDOWN) {
            player.sendMessage(mm.deserialize("<red>Teams can only be chosen in the lobby!"));
            return;
        }

        if (args.length < 2) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero team <attackers|defenders|auto>");
            return;
        }

        // With no session for the player the command ends silently, with no reply.
        PlayerSession session = plugin.getMatchManager().getPlayerSession(player);
        if (session == null) return;

        // The preference is stored on the session and a null preference stands for automatic
        // assignment. Any other word repeats the usage text.
        switch (args[1].toLowerCase()) {
            case "attackers" -> {
                session.setPreferredTeam(Team.ATTACKERS);
                player.sendMessage(mm.deserialize("<gold>You will join the Attackers (as far as balance allows)."));
            }
            case "defenders" -> {
                session.setPreferredTeam(Team.DEFENDERS);
                player.sendMessage(mm.deserialize("<blue>You will join the Defenders (as far as balance allows)."));
            }
            case "auto" -> {
                session.setPreferredTeam(null);
                player.sendMessage(mm.deserialize("<gray>Your team will be assigned automatically."));
            }
            default -> sendMessage(sender, "commands.usage", "{usage}", "/sitezero team <attackers|defenders|auto>");
        }
    }

    /**
     * Shows another player's stats when a name is given, or else the sender's own.
     */
    private void handleStats(CommandSender sender, String[] args) {
        UUID targetId;
        String targetName;

        if (args.length > 1) {
            // Bukkit's getPlayer(String) looks only at online players, so stats of an offline
            // player cannot be requested by name.
            Player target = plugin.getServer().getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(mm.deserialize("<red>Player not found!"));
                return;
            }
            targetId = target.getUniqueId();
            targetName = target.getName();
        } else {
            // A console sender without a name argument cannot mean itself, so it gets the usage
            // line.
            if (!(sender instanceof Player player)) {
                sendMessage(sender, "commands.usage", "{usage}", "/sitezero stats <player>");
                return;
            }
            targetId = player.getUniqueId();
            targetName = player.getName();
        }

        // The lookup is asynchronous and replies are sent from the callback once the future
        // completes. A null result means no stored row, and a fresh PlayerStats for the id is
        // shown instead of failing.
        plugin.getDatabase().getPlayerStats(targetId).thenAccept(stats -> {
            if (stats == null) {
                stats = new PlayerStats(targetId);
            }

            // "#.##" keeps at most two decimals and drops trailing zeros. For example, 10/3 shows
            // as 3.33 and 4.0 shows as 4.
            DecimalFormat df = new DecimalFormat("#.##");
            // With zero deaths the ratio is the kill count itself, which avoids dividing by zero.
            // For example, 7 kills and 0 deaths give 7, while 7 kills and 2 deaths give 3.5.
            double kd = stats.getDeaths() > 0 ? (double) stats.getKills() / stats.getDeaths() : stats.getKills();

            sendMessage(sender, "stats.header", "{player}", targetName);
            sendMessage(sender, "stats.kills", "{value}", String.valueOf(stats.getKills()));
            sendMessage(sender, "stats.deaths", "{value}", String.valueOf(stats.getDeaths()));
            sendMessage(sender, "stats.assists", "{value}", String.valueOf(stats.getAssists()));
            sendMessage(sender, "stats.kd-ratio", "{value}", df.format(kd));
            sendMessage(sender, "stats.wins", "{value}", String.valueOf(stats.getWins()));
            sendMessage(sender, "stats.losses", "{value}", String.valueOf(stats.getLosses()));
            sendMessage(sender, "stats.plants", "{value}", String.valueOf(stats.getBombsPlanted()));
            sendMessage(sender, "stats.defuses", "{value}", String.valueOf(stats.getBombsDefused()));
            sendMessage(sender, "stats.headshots", "{value}", String.valueOf(stats.getHeadshots()));
            sendMessage(sender, "stats.money-earned", "{value}", String.valueOf(stats.getMoneyEarned()));
        }).exceptionally(e -> {
            plugin.getLogger().log(Level.WARNING, "Stats lookup failed for " + targetName, e);
            sender.sendMessage(mm.deserialize("<red>Could not load stats for " + targetName + "."));
            return null;
        });
    }

    /**
     * Force-starts an arena's existing match. getMatch is used rather than getOrCreateMatch, so
     * there must already be a match, for example one created by a player joining.
     */
    private void handleStart(CommandSender sender, String[] args) {
        if (!sender.hasPermission("sitezero.start")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 2) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero start <arena>");
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) {
            sendMessage(sender, "general.invalid-arena", "{arena}", args[1]);
            return;
        }

        Match match = plugin.getMatchManager().getMatch(arena);
        if (match == null) {
            sender.sendMessage(mm.deserialize("<red>No match found for this arena!"));
            return;
        }

        // Whatever makes canStart() false is reported as too few players, quoting the configured
        // minimum.
        if (!match.canStart()) {
            sendMessage(sender, "match.not-enough-players", "{min}", String.valueOf(plugin.getConfigManager().getMinPlayers()));
            return;
        }

        // forceStart() returning false is reported as a match already in progress.
        if (match.forceStart()) {
            sender.sendMessage(mm.deserialize("<green>Match started!"));
        } else {
            sender.sendMessage(mm.deserialize("<red>Match is already in progress!"));
        }
    }

    /**
     * Checks the same sitezero.start permission as start, then stops the arena's match if one
     * exists.
     */
    private void handleStop(CommandSender sender, String[] args) {
        if (!sender.hasPermission("sitezero.start")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 2) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero stop <arena>");
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) {
            sendMessage(sender, "general.invalid-arena", "{arena}", args[1]);
            return;
        }

        Match match = plugin.getMatchManager().getMatch(arena);
        if (match == null) {
            sender.sendMessage(mm.deserialize("<red>No active match found for this arena!"));
            return;
        }

        // stop() is called whatever state the match is in.
        match.stop();
        sender.sendMessage(mm.deserialize("<green>Match stopped!"));
    }

    /**
     * Registers a new arena under the raw name given. createArena returning null is reported as
     * the arena already existing.
     */
    private void handleCreateArena(CommandSender sender, String[] args) {
        if (!sender.hasPermission("sitezero.setup")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 2) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero createarena <name>");
            return;
        }

        String arenaId = args[1];
        Arena arena = plugin.getArenaManager().createArena(arenaId);
        
        if (arena == null) {
            sender.sendMessage(mm.deserialize("<red>Arena already exists!"));
            return;
        }

        sendMessage(sender, "commands.arena-created", "{arena}", arenaId);
    }

    /**
     * Deletes an arena only when no players are in its match. An empty match is stopped first,
     * then holograms are removed, then the arena is deleted.
     */
    private void handleDeleteArena(CommandSender sender, String[] args) {
        if (!sender.hasPermission("sitezero.setup")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 2) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero deletearena <name>");
            return;
        }

        String arenaId = args[1];
        Arena arena = plugin.getArenaManager().getArena(arenaId);
        if (arena == null) {
            sendMessage(sender, "general.invalid-arena", "{arena}", arenaId);
            return;
        }

        Match activeMatch = plugin.getMatchManager().getMatch(arena);
        if (activeMatch != null) {
            // An occupied match blocks deletion, and the reply points the admin at the stop
            // command for this arena.
            if (!activeMatch.getPlayers().isEmpty()) {
                sender.sendMessage(mm.deserialize("<red>A match is running on this arena - stop it first (/sitezero stop " + arenaId + ")"));
                return;
            }
            // An empty match is stopped before the arena is removed, so the arena is never deleted
            // while its match is still registered.
            activeMatch.stop();
        }

        // Holograms are removed by arena id before deletion, while the arena object is still at
        // hand.
        plugin.getHologramManager().removeHolograms(arena.getId());

        // A false return from deleteArena is reported like an unknown arena.
        if (plugin.getArenaManager().deleteArena(arenaId)) {
            sendMessage(sender, "commands.arena-deleted", "{arena}", arenaId);
        } else {
            sendMessage(sender, "general.invalid-arena", "{arena}", arenaId);
        }
    }

    /**
     * Sets the lobby spawn. Without a third argument it uses the player's exact location. With
     * pos1 or pos2 it stores one corner of a lobby zone instead.
     */
    private void handleSetLobby(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "general.player-only");
            return;
        }

        if (!player.hasPermission("sitezero.setup")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 2) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero setlobby <arena> [pos1|pos2]");
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) {
            sendMessage(sender, "general.invalid-arena", "{arena}", args[1]);
            return;
        }

        // Zone mode: the zone is created on first use and keeps its earlier corner, so pos1 and
        // pos2 may be set in separate calls and in either order.
        if (args.length >= 3) {
            String pos = args[2].toLowerCase();
            if (!pos.equals("pos1") && !pos.equals("pos2")) {
                sendMessage(sender, "commands.usage", "{usage}", "/sitezero setlobby <arena> [pos1|pos2]");
                return;
            }
            if (arena.getLobbySpawnZone() == null) {
                arena.setLobbySpawnZone(new Zone());
            }
            applySpawnZonePos(arena.getLobbySpawnZone(), pos, player.getLocation());
            // Only when both corners exist does the lobby spawn become the zone center, using the
            // player's current yaw and pitch. After the first corner the old lobby spawn stays in
            // place.
            if (arena.getLobbySpawnZone().isComplete()) {
                arena.setLobbySpawn(centerWithFacing(arena.getLobbySpawnZone(), player.getLocation()));
            }
            plugin.getArenaManager().saveArena(arena);
            sendMessage(sender, "commands.spawn-set", "{type}", "lobby " + pos);
            return;
        }

        // Plain mode overwrites the spawn and leaves any lobby zone as it was.
        arena.setLobbySpawn(player.getLocation());
        plugin.getArenaManager().saveArena(arena);
        sendMessage(sender, "commands.spawn-set", "{type}", "lobby");
    }

    /**
     * The caller has already checked pos, so any value other than "pos1" is written as pos2.
     */
    private void applySpawnZonePos(Zone zone, String pos, Location loc) {
        if (pos.equals("pos1")) zone.setPos1(loc);
        else zone.setPos2(loc);
    }

    /**
     * Copies the facing's yaw and pitch onto the zone center, so a spawn placed at the center
     * looks where the admin was looking. A null center is returned as null unchanged.
     */
    private Location centerWithFacing(Zone zone, Location facing) {
        Location center = zone.getCenter();
        if (center != null) {
            center.setYaw(facing.getYaw());
            center.setPitch(facing.getPitch());
        }
        return center;
    }

    /**
     * Sets the attacker, defender or spectator spawn, either directly at the player's location or,
     * with pos1 or pos2, through a zone whose center becomes the spawn.
     */
    private void handleSetSpawn(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "general.player-only");
            return;
        }

        if (!player.hasPermission("sitezero.setup")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 3) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero setspawn <arena> <attackers|defenders|spectator> [pos1|pos2]");
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) {
            sendMessage(sender, "general.invalid-arena", "{arena}", args[1]);
            return;
        }

        // The location is read once so that the zone corner and the direction applied to the
        // center come from the same moment.
        Location loc = player.getLocation();
        String type = args[2].toLowerCase();
        // The type is checked before the optional pos argument, so a bad team word gets the usage
        // line even in zone mode.
        if (!type.equals("attackers") && !type.equals("defenders") && !type.equals("spectator")) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero setspawn <arena> <attackers|defenders|spectator> [pos1|pos2]");
            return;
        }

        // Optional zone mode - once both positions are set, the spawn point
        // becomes the zone center facing the player's direction.
        if (args.length >= 4) {
            String pos = args[3].toLowerCase();
            if (!pos.equals("pos1") && !pos.equals("pos2")) {
                sendMessage(sender, "commands.usage", "{usage}", "/sitezero setspawn <arena> <attackers|defenders|spectator> [pos1|pos2]");
                return;
            }
            // Each type has its own zone, created lazily. "spectator" is the only type left for
            // the default branch after the check above.
            Zone zone = switch (type) {
                case "attackers" -> { if (arena.getAttackerSpawnZone() == null) arena.setAttackerSpawnZone(new Zone()); yield arena.getAttackerSpawnZone(); }
                case "defenders" -> { if (arena.getDefenderSpawnZone() == null) arena.setDefenderSpawnZone(new Zone()); yield arena.getDefenderSpawnZone(); }
                default -> { if (arena.getSpectatorSpawnZone() == null) arena.setSpectatorSpawnZone(new Zone()); yield arena.getSpectatorSpawnZone(); }
            };
            applySpawnZonePos(zone, pos, loc);
            // Until the zone has both corners, the spawn for this type is left untouched and only
            // the corner is saved.
            if (zone.isComplete()) {
                Location center = centerWithFacing(zone, loc);
                switch (type) {
                    case "attackers" -> arena.setAttackerSpawn(center);
                    case "defenders" -> arena.setDefenderSpawn(center);
                    default -> arena.setSpectatorSpawn(center);
                }
            }
            plugin.getArenaManager().saveArena(arena);
            sendMessage(sender, "commands.spawn-set", "{type}", type + " " + pos);
            return;
        }

        // Plain mode writes the exact location, including the player's facing, and does not touch
        // that type's zone.
        switch (type) {
            case "attackers" -> arena.setAttackerSpawn(loc);
            case "defenders" -> arena.setDefenderSpawn(loc);
            default -> arena.setSpectatorSpawn(loc);
        }

        plugin.getArenaManager().saveArena(arena);
        sendMessage(sender, "commands.spawn-set", "{type}", type);
    }

    /**
     * Sets one corner of bomb site A or B and, once both corners exist, sets the plant location to
     * the zone center.
     */
    private void handleSetSite(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "general.player-only");
            return;
        }

        if (!player.hasPermission("sitezero.setup")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 4) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero setsite <arena> <A|B> <pos1|pos2>");
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) {
            sendMessage(sender, "general.invalid-arena", "{arena}", args[1]);
            return;
        }

        // The site id is uppercased, so "a" and "b" are accepted and stored as "A" and "B".
        String siteId = args[2].toUpperCase();
        if (!siteId.equals("A") && !siteId.equals("B")) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero setsite <arena> <A|B> <pos1|pos2>");
            return;
        }

        // computeIfAbsent adds the site to the arena's map at this point, so the entry exists in
        // memory from here on even if the pos argument below is rejected and nothing is saved.
        BombSite site = arena.getBombSites().computeIfAbsent(siteId, id -> new BombSite(id));
        Location loc = player.getLocation();

        String pos = args[3].toLowerCase();
        // The zone is created on the first corner of either kind, so setting pos2 before pos1 also
        // works.
        if (pos.equals("pos1")) {
            if (site.getZone() == null) site.setZone(new Zone());
            site.getZone().setPos1(loc);
        } else if (pos.equals("pos2")) {
            if (site.getZone() == null) site.setZone(new Zone());
            site.getZone().setPos2(loc);
        } else {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero setsite <arena> <A|B> <pos1|pos2>");
            return;
        }

        // Update plant location to zone center if zone is complete
        if (site.getZone().isComplete()) {
            // The plant location takes the center as returned, with no facing copied from the
            // player, unlike spawn zones.
            site.setPlantLocation(site.getZone().getCenter());
        }

        plugin.getArenaManager().saveArena(arena);
        sendMessage(sender, "commands.site-set", "{site}", siteId, "{pos}", pos);
    }

    /**
     * Sets a corner of the attacker or defender buy zone. The team word is checked before the
     * position word.
     */
    private void handleSetBuyZone(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "general.player-only");
            return;
        }

        if (!player.hasPermission("sitezero.setup")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 4) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero setbuyzone <arena> <attackers|defenders> <pos1|pos2>");
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) {
            sendMessage(sender, "general.invalid-arena", "{arena}", args[1]);
            return;
        }

        String team = args[2].toLowerCase();
        String pos = args[3].toLowerCase();
        Location loc = player.getLocation();

        Zone zone;
        // The buy zone is created as soon as the team word is valid, before pos is checked, so a
        // rejected pos can still leave a new empty zone on the arena in memory.
        if (team.equals("attackers")) {
            if (arena.getAttackerBuyZone() == null) arena.setAttackerBuyZone(new Zone());
            zone = arena.getAttackerBuyZone();
        } else if (team.equals("defenders")) {
            if (arena.getDefenderBuyZone() == null) arena.setDefenderBuyZone(new Zone());
            zone = arena.getDefenderBuyZone();
        } else {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero setbuyzone <arena> <attackers|defenders> <pos1|pos2>");
            return;
        }

        if (pos.equals("pos1")) {
            zone.setPos1(loc);
        } else if (pos.equals("pos2")) {
            zone.setPos2(loc);
        } else {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero setbuyzone <arena> <attackers|defenders> <pos1|pos2>");
            return;
        }

        // Unlike sites and spawn zones, a buy zone derives no point, so each corner is just saved.
        plugin.getArenaManager().saveArena(arena);
        sendMessage(sender, "commands.zone-set", "{team}", team, "{pos}", pos);
    }

    /**
     * Sets one corner of the arena boundary zone, which is created on first use.
     */
    private void handleSetBoundary(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sendMessage(sender, "general.player-only");
            return;
        }

        if (!player.hasPermission("sitezero.setup")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 3) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero setboundary <arena> <pos1|pos2>");
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) {
            sendMessage(sender, "general.invalid-arena", "{arena}", args[1]);
            return;
        }

        String pos = args[2].toLowerCase();
        Location loc = player.getLocation();

        // The boundary is created before pos is validated, the same way as buy zones.
        if (arena.getArenaBoundary() == null) {
            arena.setArenaBoundary(new Zone());
        }

        Zone boundary = arena.getArenaBoundary();
        if (pos.equals("pos1")) {
            boundary.setPos1(loc);
        } else if (pos.equals("pos2")) {
            boundary.setPos2(loc);
        } else {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero setboundary <arena> <pos1|pos2>");
            return;
        }

        plugin.getArenaManager().saveArena(arena);
        // This reply uses a legacy section-sign colour code rather than MiniMessage or a
        // configured message key.
        sender.sendMessage("§aArena boundary " + pos + " set!");
    }

    /**
     * Needs sitezero.setup and a known arena. ArenaValidator builds the setup checklist and sends
     * it to the sender.
     */
    private void handleChecklist(CommandSender sender, String[] args) {
        if (!sender.hasPermission("sitezero.setup")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 2) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero checklist <arena>");
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) {
            sendMessage(sender, "general.invalid-arena", "{arena}", args[1]);
            return;
        }

        ArenaValidator.sendChecklist(sender, arena);
    }

    /**
     * Builds bombsite holograms for the named arena on request; the confirmation echoes the arena
     * name as typed.
     */
    private void handleShowHolograms(CommandSender sender, String[] args) {
        if (!sender.hasPermission("sitezero.setup")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 2) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero showholograms <arena>");
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) {
            sendMessage(sender, "general.invalid-arena", "{arena}", args[1]);
            return;
        }

        plugin.getHologramManager().createBombsiteHolograms(arena);
        sender.sendMessage("§aBombsite holograms created for arena " + args[1] + "!");
    }

    /**
     * An arena can be enabled only when isReady() is true, so an incomplete arena cannot be
     * offered to the join command.
     */
    private void handleEnableArena(CommandSender sender, String[] args) {
        if (!sender.hasPermission("sitezero.setup")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 2) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero enablearena <name>");
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) {
            sendMessage(sender, "general.invalid-arena", "{arena}", args[1]);
            return;
        }

        if (!arena.isReady()) {
            sender.sendMessage(mm.deserialize("<red>Arena is not fully configured!"));
            return;
        }

        arena.setEnabled(true);
        plugin.getArenaManager().saveArena(arena);
        sendMessage(sender, "commands.arena-enabled", "{arena}", args[1]);
    }

    /**
     * Disabling needs no readiness check, and any match already running on the arena is left
     * alone.
     */
    private void handleDisableArena(CommandSender sender, String[] args) {
        if (!sender.hasPermission("sitezero.setup")) {
            sendMessage(sender, "general.no-permission");
            return;
        }

        if (args.length < 2) {
            sendMessage(sender, "commands.usage", "{usage}", "/sitezero disablearena <name>");
            return;
        }

        Arena arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) {
            sendMessage(sender, "general.invalid-arena", "{arena}", args[1]);
            return;
        }

        arena.setEnabled(false);
        plugin.getArenaManager().saveArena(arena);
        sendMessage(sender, "commands.arena-disabled", "{arena}", args[1]);
    }

    /**
     * Loads a configured message by key and applies replacements as placeholder and value pairs.
     * For example, ("{site}", "A", "{pos}", "pos1") replaces every {site} with A and every {pos}
     * with pos1.
     */
    private void sendMessage(CommandSender sender, String key, String... replacements) {
        String message = plugin.getMessageManager().getMessage(key);
        for (int i = 0; i < replacements.length; i += 2) {
            // A trailing placeholder with no value after it is skipped rather than raising an
            // index error.
            if (i + 1 < replacements.length) {
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }
        sender.sendMessage(message);
    }
}
