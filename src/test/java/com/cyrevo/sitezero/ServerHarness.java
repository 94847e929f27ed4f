package com.cyrevo.sitezero;

import com.cyrevo.sitezero.match.Match;
import com.cyrevo.sitezero.model.PlayerSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.yaml.snakeyaml.Yaml;
import standin.Console;

/**
 * Runs the plug-in in the Paper stand-in, loaded from the class path as the server loads it, and
 * drives it with console lines. Ticks are unpaced.
 */
public class ServerHarness {
    /** Short phases so rounds finish in a few hundred ticks. */
    private static final String[] FAST_MATCH = {
        "match.buy-time", "1", "match.round-end-delay", "1", "match.plant-time", "1", "match.defuse-time", "3",
        "match.defuse-kit-time", "1", "match.bomb-timer", "3", "match.countdown-time", "1",
        "match.extended-buy-time", "0", "update-checker", "false"
    };

    /** Pistols that may fire on every click, so tests do not wait on the wall clock. */
    private static final String[] FAST_PISTOLS = {
        "weapons.pistol_glock.fire-rate", "100000", "weapons.pistol_usp.fire-rate", "100000"
    };

    public final File root;
    public Console console;
    public Server server;

    public ServerHarness(File root) {
        this.root = root;
    }

    public File dataFile(String path) {
        return new File(root, "plugins/SiteZero/" + path);
    }

    /** Writes the bundled config.yml with short match phases and the given key/value pairs into the data folder. */
    public ServerHarness config(String... keyValues) {
        // FAST_MATCH is written first, so the caller's pairs override it.
        return bundled("config.yml", FAST_MATCH).bundled("config.yml", keyValues);
    }

    /** Writes the bundled weapons.yml with fast pistols and the given key/value pairs into the data folder. */
    public ServerHarness weapons(String... keyValues) {
        return bundled("weapons.yml", FAST_PISTOLS).bundled("weapons.yml", keyValues);
    }

    /** Writes a bundled file with the given key/value pairs (values read as YAML) into the data folder. */
    public ServerHarness bundled(String resource, String... keyValues) {
        File file = dataFile(resource);
        // Only the first call copies the bundled resource. Later calls edit the file in the data
        // folder, so earlier values are kept.
        YamlConfiguration yaml = file.exists() ? YamlConfiguration.loadConfiguration(file)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(
                        getClass().getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8));
        // keyValues holds key/value pairs. An odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            // Values are parsed as YAML: "4" becomes an integer, "true" a boolean, and a quoted
            // string stays text.
            yaml.set(keyValues[i], new Yaml().load(keyValues[i + 1]));
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Starts the server; the named players connect before the plug-in is enabled. */
    public ServerHarness start(String... onlineBeforeEnable) {
        // A file already written by `config()` or `bundled()` is kept. Otherwise the fast defaults
        // are written, so every start has short phases.
        if (!dataFile("config.yml").exists()) {
            config();
        }
        if (!dataFile("weapons.yml").exists()) {
            weapons();
        }
        console = new Console(root, System.out, false);
        server = console.getServer();
        // These players are online before `loadPlugin`, so the plug-in meets them at enable.
        for (String name : onlineBeforeEnable) {
            run("join " + name);
        }
        ClassLoader loader = getClass().getClassLoader();
        try {
            server.loadPlugin(loader, loader.getResource("plugin.yml"));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public void stop() {
        if (console != null && console.isRunning()) {
            console.run("stop");
        }
    }

    public void restart() {
        stop();
        start();
    }

    public SiteZero plugin() {
        return SiteZero.getInstance();
    }

    public void run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
    }

    public void tick(int ticks) {
        console.tick(ticks);
    }

    /** Waits until the database worker has done all that was asked of it, then runs what it scheduled. */
    public void awaitDatabase() {
        // The random id touches no player's stats. The lookup waits behind the worker's earlier
        // work.
        plugin().getDatabase().getPlayerStats(UUID.randomUUID()).join();
        // This tick runs what the worker scheduled back on the server.
        tick(1);
    }

    public Player join(String name, boolean op) {
        run("join " + name + (op ? " op" : ""));
        awaitDatabase();
        return player(name);
    }

    public Player player(String name) {
        return server.getPlayer(name);
    }

    public List<String> messages(String name) {
        return player(name).getMessages();
    }

    public boolean got(String name, String text) {
        return messages(name).stream().anyMatch(m -> m.contains(text));
    }

    public boolean logged(String text) {
        return server.getOutput().stream().anyMatch(line -> line.contains(text));
    }

    /**
     * Sets up a ready, enabled arena: lobby at the spawn, attackers at z=-20.5 facing +Z, defenders
     * at z=20.5 facing -Z, spectators above the lobby, site A at x,z 10..14, site B at x -14..-10,
     * z 10..14, a boundary of 40 blocks around the lobby. The admin is left
     * out of the way at -30.5 64 -30.5.
     */
    public void setupArena(String id) {
        // The op admin joins once and is reused by later arenas.
        if (player("admin") == null) {
            join("admin", true);
        }
        run("admin /sz createarena " + id,
            "admin tp 0.5 64 0.5 0 0", "admin /sz setlobby " + id,
            "admin tp 0.5 64 -20.5 0 0", "admin /sz setspawn " + id + " attackers",
            "admin tp 0.5 64 20.5 180 0", "admin /sz setspawn " + id + " defenders",
            "admin tp 0.5 70 0.5 0 0", "admin /sz setspawn " + id + " spectator",
            "admin tp 10 64 10", "admin /sz setsite " + id + " A pos1",
            "admin tp 14 64 14", "admin /sz setsite " + id + " A pos2",
            "admin tp -14 64 10", "admin /sz setsite " + id + " B pos1",
            "admin tp -10 64 14", "admin /sz setsite " + id + " B pos2",
            "admin tp -40 60 -40", "admin /sz setboundary " + id + " pos1",
            "admin tp 40 80 40", "admin /sz setboundary " + id + " pos2",
            "admin /sz enablearena " + id, "admin tp -30.5 64 -30.5 0 0");
    }

    /** Players join the arena on the team before their name's slash, e.g. "alice,carol/bob"; the match is started. */
    public void startMatch(String arena, String teams) {
        // teams needs exactly one slash. Without one, `sides[1]` does not exist.
        String[] sides = teams.split("/");
        for (int side = 0; side < 2; side++) {
            for (String name : sides[side].split(",")) {
                if (player(name) == null) {
                    join(name, false);
                }
                run(name + " /sz join " + arena, name + " /sz team " + (side == 0 ? "attackers" : "defenders"));
            }
        }
        run("sz start " + arena);
    }

    public Match match(String name) {
        return plugin().getMatchManager().getPlayerMatch(player(name));
    }

    public PlayerSession session(String name) {
        return plugin().getMatchManager().getPlayerSession(player(name));
    }

    /** Turns the shooter where they stand to face the point height above the target's feet, and clicks. */
    public void shoot(String shooter, String target, double height) {
        Location eye = player(shooter).getEyeLocation();
        Location aim = player(target).getLocation().add(0, height, 0);
        // Example: an eye 1.62 above the feet, aiming at height 1.0 on a target 10 blocks along
        // +Z, gives dy = -0.62, yaw 0 and a pitch of about 3.5° (looking down).
        double dx = aim.getX() - eye.getX();
        double dy = aim.getY() - eye.getY();
        double dz = aim.getZ() - eye.getZ();
        Location feet = player(shooter).getLocation();
        // The shooter keeps their feet position; only yaw and pitch change.
        run(shooter + " tp " + feet.getX() + " " + feet.getY() + " " + feet.getZ() + " "
                + Math.toDegrees(Math.atan2(-dx, dz)) + " " + Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz))),
                shooter + " left");
    }

    /** The shooter, holding a gun in slot 1, shoots the target in the head until it is dead. */
    public void kill(String shooter, String target) {
        run(shooter + " slot 1");
        // At most 10 shots, and it stops as soon as the target is dead.
        for (int shot = 0; shot < 10 && session(target).isAlive(); shot++) {
            shoot(shooter, target, 1.62);
        }
    }

    public String weaponId(ItemStack item) {
        // Empty slots and items without meta give null.
        return item == null || !item.hasItemMeta() ? null : item.getItemMeta().getPersistentDataContainer()
                .get(plugin().getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
    }

    /** The weapon id in each slot of the inventory (null for other items and empty slots). */
    public List<String> weaponIds(Inventory inventory) {
        return Arrays.stream(inventory.getContents()).map(this::weaponId).toList();
    }

    /** The weapon ids of the shop the player has open. */
    public List<String> offered(String name) {
        Player player = player(name);
        return player.getOpenInventory() == null ? List.of() : weaponIds(player.getOpenInventory().getTopInventory());
    }

    /** Opens the shop and clicks the weapon. */
    public void buy(String name, String weaponId) {
        run(name + " /sz shop");
        run(name + " click " + offered(name).indexOf(weaponId));
    }

    /** Holds the carried weapon. */
    public void hold(String name, String weaponId) {
        // The inventory index doubles as the slot number given to the slot command.
        run(name + " slot " + weaponIds(player(name).getInventory()).indexOf(weaponId));
    }

    /** Ticks through the one-second buy time until the round is live. */
    public void goLive() {
        // 25 ticks cover the one-second buy time of 20 ticks.
        tick(25);
    }
}
