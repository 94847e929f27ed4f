// Stand-in for the Paper server's console: reads lines and runs them, as the README lists. The same
// interpreter serves the tests. Started from a jar it ticks at 20 a second like a real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

public class Console {
    private static final double PICKUP_RANGE = 1.5;

    private final Server server;
    private final ConsoleSender sender;
    private final boolean paced;
    private volatile boolean running = true;
    private long nextTickAt = System.nanoTime();

    /** paced: each tick waits for its 50 ms, as on a real server; unpaced ticks run at once. */
    public Console(File root, PrintStream out, boolean paced) {
        this.server = new Server(root, out);
        this.sender = new ConsoleSender(server);
        this.paced = paced;
    }

    public Server getServer() {
        return server;
    }

    public boolean isRunning() {
        return running;
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File("."), System.out, true);
        console.server.loadPlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (console.running) {
            String line = lines.poll(console.untilNextTick(), TimeUnit.NANOSECONDS);
            if (line != null) {
                console.run(line);
            } else {
                console.tick(1);
            }
        }
        System.exit(0);
    }

    private long untilNextTick() {
        return Math.max(0, nextTickAt - System.nanoTime());
    }

    /** Advances n ticks; paced ticks keep to 20 a second. */
    public void tick(int n) {
        for (int i = 0; i < n && running; i++) {
            if (paced) {
                try {
                    TimeUnit.NANOSECONDS.sleep(untilNextTick());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                nextTickAt = Math.max(nextTickAt, System.nanoTime() - 50_000_000L) + 50_000_000L;
            }
            server.tick();
        }
    }

    /** Runs one console line. */
    public void run(String line) {
        String[] words = line.strip().split("\\s+");
        if (words[0].isEmpty()) {
            return;
        }
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> server.quit(player(words[1]));
            case "world" -> server.createWorld(words[1]);
            case "tick" -> tick(Integer.parseInt(words[1]));
            case "stop" -> {
                server.shutdown();
                running = false;
            }
            default -> {
                Player player = server.getPlayer(words[0]);
                if (player != null && words.length > 1) {
                    playerLine(player, words, line.stripLeading().substring(words[0].length()).stripLeading());
                } else {
                    server.dispatchCommand(sender, line.strip().replaceFirst("^/", ""));
                }
            }
        }
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    private void playerLine(Player player, String[] words, String rest) {
        PlayerInventory inventory = player.getInventory();
        if (rest.startsWith("/")) {
            server.dispatchCommand(player, rest.substring(1));
            return;
        }
        switch (words[1]) {
            // Fired on the calling thread, not asynchronously as Paper does, and the original text
            // is broadcast even if a listener replaces the event's message.
            case "chat" -> chat(player, rest.substring(4).strip());
            case "tp" -> walk(player, words);
            case "left" -> {
                call(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND));
                call(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING));
            }
            case "right" -> call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND));
            case "hit" -> {
                Player target = player(words[2]);
                // Deals a fixed 1.0 whatever the attacker holds, where a real attack takes its
                // damage from the weapon.
                if (!call(new EntityDamageByEntityEvent(player, target, DamageCause.ENTITY_ATTACK))) {
                    target.damage(1.0);
                }
            }
            case "damage" -> {
                double amount = Double.parseDouble(words[2]);
                DamageCause cause = words.length > 3 ? DamageCause.valueOf(words[3].toUpperCase()) : DamageCause.CUSTOM;
                if (!call(new EntityDamageEvent(player, cause))) {
                    player.damage(amount);
                }
            }
            case "slot" -> {
                int slot = Integer.parseInt(words[2]);
                if (!call(new PlayerItemHeldEvent(player))) {
                    inventory.setHeldItemSlot(slot);
                }
            }
            // Only fires the event: the hands are not swapped afterwards, which a real server does
            // when the event is not cancelled.
            case "swap" -> call(new PlayerSwapHandItemsEvent(player));
            case "drop" -> drop(player);
            case "pickup" -> pickup(player);
            case "sneak" -> player.setSneaking(words[2].equals("on"));
            case "click" -> {
                if (player.getOpenInventory() == null) {
                    server.print("[" + player.getName() + "] has no inventory open");
                } else {
                    // Nothing here moves the clicked item after the event, unlike a real server's
                    // handling of an uncancelled click.
                    call(new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(words[2])));
                }
            }
            case "inv" -> printInventory(player);
            case "board" -> printBoard(player);
            case "tab" -> server.print("[" + player.getName() + " tab] "
                    + String.join(", ", server.tabComplete(player, rest.substring(3).stripLeading().replaceFirst("^/", ""))));
            default -> server.print("Unknown player action: " + words[1]);
        }
    }

    /** Fires the event and tells whether it was cancelled. */
    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        return event instanceof Cancellable c && c.isCancelled();
    }

    private void chat(Player player, String text) {
        if (!call(new AsyncChatEvent(player, Component.text(text)))) {
            server.getOnlinePlayers().forEach(p -> p.sendMessage("<" + player.getName() + "> " + text));
        }
    }

    private void walk(Player player, String[] words) {
        Location from = player.getLocation();
        Location to = new Location(player.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                Double.parseDouble(words[4]), words.length > 6 ? Float.parseFloat(words[5]) : from.getYaw(),
                words.length > 6 ? Float.parseFloat(words[6]) : from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        if (!call(event)) {
            player.teleport(event.getTo());
        }
    }

    private void drop(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItem(inventory.getHeldItemSlot());
        if (held == null) {
            return;
        }
        inventory.setItem(inventory.getHeldItemSlot(), null);
        Item item = player.getWorld().dropItem(player.getLocation(), held);
        if (call(new PlayerDropItemEvent(player, item))) {
            item.remove();
            inventory.setItem(inventory.getHeldItemSlot(), held);
        }
    }

    private void pickup(Player player) {
        List<Item> near = player.getWorld().getEntitiesByClass(Item.class).stream()
                .filter(item -> item.getLocation().distance(player.getLocation()) <= PICKUP_RANGE)
                .sorted(Comparator.comparingDouble(item -> item.getLocation().distance(player.getLocation())))
                .toList();
        for (Item item : near) {
            // Only PlayerAttemptPickupItemEvent is fired; Paper also fires EntityPickupItemEvent
            // before an item is taken.
            if (!call(new PlayerAttemptPickupItemEvent(player, item)) && !item.isDead()
                    && player.getInventory().addItem(item.getItemStack()).isEmpty()) {
                item.remove();
            }
        }
    }

    private void printInventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        String name = player.getName();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                String held = slot == inventory.getHeldItemSlot() ? " (held)" : "";
                server.print("[" + name + " inv] " + slot + ": " + inventory.getItem(slot) + held);
            }
        }
        if (inventory.getHelmet() != null) {
            server.print("[" + name + " inv] helmet: " + inventory.getHelmet());
        }
        if (inventory.getChestplate() != null) {
            server.print("[" + name + " inv] chestplate: " + inventory.getChestplate());
        }
        StringBuilder effects = new StringBuilder();
        player.getActivePotionEffects().forEach(e -> effects.append(", ").append(e.getType()).append(' ').append(e.getDuration()));
        if (player.getSpectatorTarget() instanceof Player target) {
            effects.append(", spectating ").append(target.getName());
        }
        server.print("[" + name + "] " + player.getGameMode() + ", health " + player.getHealth() + ", at "
                + player.getLocation() + effects);
    }

    private void printBoard(Player player) {
        Objective sidebar = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (sidebar == null) {
            server.print("[" + player.getName() + " board] (none)");
            return;
        }
        server.print("[" + player.getName() + " board] "
                + PlainTextComponentSerializer.plainText().serialize(sidebar.displayName()));
        for (String entry : sidebar.getEntriesByScore()) {
            server.print("[" + player.getName() + " board] " + ChatColor.stripColor(entry));
        }
    }
}
