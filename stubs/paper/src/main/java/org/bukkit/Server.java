// Stand-in for the Paper API and server: loads plug-ins from plugin.yml, keeps worlds, players and commands, and ticks.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.TickScheduler;

/**
 * Unlike a Paper server, nothing runs on its own: time moves only when tick is called, players
 * come and go only through join and quit, and console lines are also kept in a list for getOutput.
 */
public class Server {
    private final File root;
    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = Logger.getLogger("Minecraft");
    private final PluginManager pluginManager = new PluginManager();
    private final TickScheduler scheduler = new TickScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();

    /** A server whose folder is root (plug-ins in root/plugins); what it prints goes to out, if any. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        SimpleFormatter formatter = new SimpleFormatter();
        logger.setUseParentHandlers(false);
        Arrays.stream(logger.getHandlers()).forEach(logger::removeHandler);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String source = "Minecraft".equals(record.getLoggerName()) ? "" : "[" + record.getLoggerName() + "] ";
                print("[" + record.getLevel() + "] " + source + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    print(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        worlds.put("world", new World("world"));
    }

    /** Stand-in: prints a console line and keeps it for tests. */
    public void print(String line) {
        output.add(line);
        if (out != null) {
            out.println(line);
        }
    }

    /** Stand-in: every line printed so far. */
    public List<String> getOutput() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public String getName() {
        return "Paper stand-in";
    }

    public String getVersion() {
        return "1.21-standin";
    }

    /**
     * Always false here, whereas Paper reports the online-mode setting from server.properties.
     */
    public boolean getOnlineMode() {
        return false;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public TickScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public Collection<Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    /** The online player with this name, ignoring case. */
    public Player getPlayer(String name) {
        // Only a whole name matches here; Bukkit's getPlayer(String) also returns the closest
        // online name that starts with the given text.
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** Stand-in: loads a world and fires WorldLoadEvent. */
    public World createWorld(String name) {
        World world = worlds.get(name);
        if (world == null) {
            world = new World(name);
            worlds.put(name, world);
            print("Loaded world " + name);
            pluginManager.callEvent(new WorldLoadEvent(world));
        }
        return world;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public boolean isDefaultPermission(String permission) {
        Object def = permissionDefaults.get(permission);
        return def != null && "true".equalsIgnoreCase(def.toString());
    }

    /** Stand-in: loads every plug-in jar in root/plugins. */
    public void loadPlugins() throws IOException, ReflectiveOperationException {
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        Arrays.sort(jars);
        // Each jar is enabled as soon as it is read, in file-name order, whereas Paper first loads
        // all plug-ins and orders them by their depend and softdepend entries.
        for (File jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            loadPlugin(loader, loader.findResource("plugin.yml"));
        }
    }

    /** Stand-in: creates the plug-in that plugin.yml names, registers its commands and permissions, enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader, URL pluginYml) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(pluginYml.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader);
        description.getCommands().forEach((name, settings) -> {
            Object aliases = settings == null ? null : settings.get("aliases");
            List<String> names = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : aliases != null ? List.of(aliases.toString()) : List.of();
            PluginCommand command = new PluginCommand(plugin);
            // Only the label and aliases are registered; Bukkit also registers each under the
            // plug-in's name as a prefix, as in name:label.
            commands.put(name.toLowerCase(), command);
            names.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
        });
        description.getPermissions().forEach((name, settings) ->
                permissionDefaults.put(name, settings == null ? "op" : settings.getOrDefault("default", "op")));
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Stand-in: runs "label args..." for the sender, as typed after the slash. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A command with no executor set counts as unknown here, whereas in Bukkit a plug-in
        // command runs the plug-in itself as its executor by default.
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            // Unlike Bukkit, the command's permission from plugin.yml is not tested first, and a
            // false result sends no usage message.
            return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Stand-in: the completions for the last word of a command line; null from the plug-in offers player names. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.stripLeading().split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null || words.length < 2) {
            return List.of();
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, words[0], args);
        if (result != null) {
            return result;
        }
        String last = args[args.length - 1].toLowerCase();
        return getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase().startsWith(last)).toList();
    }

    /** Stand-in: a player connects at the spawn of the first world. */
    public Player join(String name, boolean op) {
        Player player = new Player(this, name, op, getWorlds().get(0).getSpawnLocation());
        players.put(player.getUniqueId(), player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Stand-in: a player disconnects. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.disconnect();
        print(player.getName() + " left the game");
    }

    /** Stand-in: one tick: scheduled tasks, then projectiles and potion effects. */
    public void tick() {
        scheduler.tick();
        getWorlds().forEach(World::tick);
        getOnlinePlayers().forEach(Player::tickEffects);
    }

    /** Stand-in: disables the plug-ins, last loaded first. */
    public void shutdown() {
        List<Plugin> plugins = pluginManager.getPlugins();
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
        scheduler.shutdown();
        print("Server stopped");
    }
}
