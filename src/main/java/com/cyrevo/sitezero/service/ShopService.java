/*
 * Builds a 54-slot chest GUI listing the weapons a match player may buy, and carries out purchases
 * clicked in it. openShop checks the buy phase, that the player is alive and, when configured,
 * that they stand in their side's buy zone; it then fills fixed slot ranges, each with a header
 * item followed by weapon items. handlePurchase repeats the phase and life checks and finds the
 * weapon through the id stored in the clicked item's persistent data. It then refuses duplicates,
 * wrong-team weapons and unaffordable items. Finally it gives the item, charges money, records the
 * loadout and ammo, and refreshes the scoreboard.
 */
package com.cyrevo.sitezero.service;

import com.cyrevo.sitezero.SiteZero;
import com.cyrevo.sitezero.match.Match;
import com.cyrevo.sitezero.model.PlayerSession;
import com.cyrevo.sitezero.model.Team;
import com.cyrevo.sitezero.weapon.Weapon;
import com.cyrevo.sitezero.weapon.WeaponType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Manages the weapon shop GUI and purchases.
 */
public class ShopService {
    
    public static final Component SHOP_TITLE = Component.text("Weapon Shop");
    
    private final SiteZero plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();
    
    public ShopService(SiteZero plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Open shop for a player.
     */
    public void openShop(Player player) {
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        if (match == null) return;
        
        // Outside the buy phase the player gets the configured message and no GUI opens.
        if (!match.isBuyAllowed()) {
            String message = plugin.getMessageManager().getMessage("shop.buy-time-only");
            player.sendMessage(message);
            return;
        }
        
        // Check if player is alive
        PlayerSession aliveCheck = plugin.getMatchManager().getPlayerSession(player);
        // Dead players are turned away without a message; players without a session pass this
        // check.
        if (aliveCheck != null && !aliveCheck.isAlive()) {
            // Shop only for alive players
            return;
        }
        
        // Check if buy zone check is enabled
        if (plugin.getConfigManager().requireBuyZone()) {
            PlayerSession session = plugin.getMatchManager().getPlayerSession(player);
            // With no session the zone check is skipped entirely. A player whose session has no
            // team, or whose side has no zone set, is treated as outside a zone and refused.
            if (session != null) {
                boolean inBuyZone = false;
                if (session.getTeam() == Team.ATTACKERS) {
                    if (match.getArena().getAttackerBuyZone() != null) {
                        inBuyZone = match.getArena().getAttackerBuyZone().contains(player.getLocation());
                    }
                } else if (session.getTeam() == Team.DEFENDERS) {
                    if (match.getArena().getDefenderBuyZone() != null) {
                        inBuyZone = match.getArena().getDefenderBuyZone().contains(player.getLocation());
                    }
                }
                
                if (!inBuyZone) {
                    player.sendMessage(mm.deserialize("<red>You must be in a buy zone to purchase items!"));
                    return;
                }
            }
        }
        
        // Six rows of nine slots. Each category starts at a fixed slot, with its header there and
        // weapons filling up to the next category's start. Extra weapons in a full category are
        // dropped rather than spilling over. For example, pistols get the header at 0 and at most
        // 8 weapons in 1–8, while machine guns get only slots 33–35.
        Inventory shop = Bukkit.createInventory(null, 54, SHOP_TITLE);
        
        PlayerSession session = plugin.getMatchManager().getPlayerSession(player);
        Team playerTeam = session != null ? session.getTeam() : null;
        
        // Add pistols
        int slot = 0;
        addCategoryHeader(shop, slot++, "§6§lPistols", Material.IRON_HOE);
        for (Weapon weapon : plugin.getWeaponManager().getWeaponsByType(WeaponType.PISTOL)) {
            if (!weapon.isAllowedFor(playerTeam)) continue;
            // The slot limit is checked after the team filter, so weapons hidden from this team
            // take no slots.
            if (slot >= 9) break;
            addWeaponItem(shop, slot++, weapon);
        }
        
        // Add SMGs
        slot = 9;
        addCategoryHeader(shop, slot++, "§b§lSMGs", Material.IRON_PICKAXE);
        for (Weapon weapon : plugin.getWeaponManager().getWeaponsByType(WeaponType.SMG)) {
            if (!weapon.isAllowedFor(playerTeam)) continue;
            if (slot >= 18) break;
            addWeaponItem(shop, slot++, weapon);
        }
        
        // Add Rifles
        slot = 18;
        addCategoryHeader(shop, slot++, "§c§lRifles", Material.IRON_SWORD);
        for (Weapon weapon : plugin.getWeaponManager().getWeaponsByType(WeaponType.RIFLE)) {
            if (!weapon.isAllowedFor(playerTeam)) continue;
            if (slot >= 27) break;
            addWeaponItem(shop, slot++, weapon);
        }
        
        // Add Snipers
        slot = 27;
        addCategoryHeader(shop, slot++, "§2§lSnipers", Material.BOW);
        for (Weapon weapon : plugin.getWeaponManager().getWeaponsByType(WeaponType.SNIPER)) {
            if (!weapon.isAllowedFor(playerTeam)) continue;
            if (slot >= 32) break;
            addWeaponItem(shop, slot++, weapon);
        }
        
        // Add Machine Guns
        slot = 32;
        addCategoryHeader(shop, slot++, "§2§lMachine Guns", Material.IRON_HORSE_ARMOR);
        for (Weapon weapon : plugin.getWeaponManager().getWeaponsByType(WeaponType.MG)) {
            if (!weapon.isAllowedFor(playerTeam)) continue;
            if (slot >= 36) break;
            addWeaponItem(shop, slot++, weapon);
        }
        
        // Add Shotguns
        slot = 36;
        addCategoryHeader(shop, slot++, "§6§lShotguns", Material.GOLDEN_SHOVEL);
        for (Weapon weapon : plugin.getWeaponManager().getWeaponsByType(WeaponType.SHOTGUN)) {
            if (!weapon.isAllowedFor(playerTeam)) continue;
            if (slot >= 41) break;
            addWeaponItem(shop, slot++, weapon);
        }
        
        // Add Armor
        slot = 41;
        addCategoryHeader(shop, slot++, "§9§lArmor", Material.IRON_CHESTPLATE);
        for (Weapon weapon : plugin.getWeaponManager().getWeaponsByType(WeaponType.ARMOR)) {
            if (!weapon.isAllowedFor(playerTeam)) continue;
            if (slot >= 45) break;
            addWeaponItem(shop, slot++, weapon);
        }
        
        // Add Utility
        slot = 45;
        addCategoryHeader(shop, slot++, "§a§lUtility", Material.SHEARS);
        for (Weapon weapon : plugin.getWeaponManager().getWeaponsByType(WeaponType.UTILITY)) {
            // Knives are not sold in the shop
            if (weapon.getId().toLowerCase().contains("knife")) continue;
            if (weapon.getId().toLowerCase().contains("defuse")) {
                // Only show defuse kit if player is defender
                if (session != null && session.getTeam() == Team.DEFENDERS) {
                    // A break here ends the whole utility loop once slot 53 has been used.
                    if (slot >= 54) break;
                    addWeaponItem(shop, slot++, weapon);
                }
            } else {
                if (slot >= 54) break;
                addWeaponItem(shop, slot++, weapon);
            }
        }
        
        player.openInventory(shop);
    }
    
    /**
     * Add category header to shop.
     */
    private void addCategoryHeader(Inventory shop, int slot, String category, Material icon) {
        ItemStack item = new ItemStack(icon);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(category, NamedTextColor.YELLOW));
        item.setItemMeta(meta);
        shop.setItem(slot, item);
    }
    
    /**
     * Add weapon item to shop.
     */
    private void addWeaponItem(Inventory shop, int slot, Weapon weapon) {
        // The item from createItem is what carries the weapon id that getWeaponId later reads back
        // when the player clicks it.
        ItemStack item = weapon.createItem();
        ItemMeta meta = item.getItemMeta();
        
        // Add price info to lore
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Price: $" + weapon.getPrice(), NamedTextColor.GREEN));
        lore.add(Component.text("Damage: " + weapon.getDamage(), NamedTextColor.GRAY));
        lore.add(Component.text("Fire Rate: " + weapon.getFireRate(), NamedTextColor.GRAY));
        // The magazine line is left out for weapons whose magazine size is 0 or less.
        if (weapon.getMagazineSize() > 0) {
            lore.add(Component.text("Magazine: " + weapon.getMagazineSize(), NamedTextColor.GRAY));
        }
        lore.add(Component.empty());
        lore.add(Component.text("Click to purchase", NamedTextColor.YELLOW));
        meta.lore(lore);
        
        item.setItemMeta(meta);
        shop.setItem(slot, item);
    }

    /**
     * Reads the id stored under the weapon manager's key; returns null for empty slots, items
     * without meta, or items lacking the key.
     */
    private String getWeaponId(ItemStack item) {
        if (item != null && item.hasItemMeta()) {
            return item.getItemMeta().getPersistentDataContainer().get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
        }
        return null;
    }
    
    /**
     * Handle shop purchase.
     */
    public void handlePurchase(Player player, ItemStack clickedItem) {
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;
        
        Match match = plugin.getMatchManager().getPlayerMatch(player);
        // If the buy phase ended while the GUI was open, the GUI is closed instead of buying.
        if (match == null || !match.isBuyAllowed()) {
            player.closeInventory();
            return;
        }
        
        // Category headers carry no lore, so clicks on them stop here silently; only items built
        // by addWeaponItem get lore.
        if (!clickedItem.hasItemMeta() || !clickedItem.getItemMeta().hasLore()) return;
        
        // Get weapon ID from clicked item
        String clickedWeaponId = getWeaponId(clickedItem);
        Weapon weapon = clickedWeaponId != null ? plugin.getWeaponManager().getWeapon(clickedWeaponId) : null;
        if (weapon == null) {
            player.sendMessage("§cItem not found in shop!");
            return;
        }

        PlayerSession session = plugin.getMatchManager().getPlayerSession(player);
        if (session != null && !session.isAlive()) {
            player.closeInventory();
            return;
        }
        
        if (session != null && !weapon.isAllowedFor(session.getTeam())) {
            player.sendMessage(mm.deserialize("<red>This weapon is not available for your team!"));
            return;
        }
        
        WeaponType purchaseType = weapon.getType();
        if (purchaseType == WeaponType.ARMOR) {
            // Armor is refused only when points are already at or above the configured start armor
            // and no helmet is still needed. For example, with a start armor of 100, a player at
            // 100 without a helmet can still buy an item whose id contains "helmet", but not plain
            // armor. Below full points, any armor purchase goes through.
            if (session != null && session.getArmorPoints() >= plugin.getConfigManager().getStartArmor()) {
                boolean needHelmet = weapon.getId().toLowerCase().contains("helmet") && !session.hasHelmet();
                if (!needHelmet) {
                    player.sendMessage(plugin.getMessageManager().getMessage("shop.already-have"));
                    return;
                }
            }
        } else {
            // Any other weapon is refused if some inventory stack already carries the same weapon
            // id.
            for (ItemStack item : player.getInventory().getContents()) {
                if (weapon.getId().equals(getWeaponId(item))) {
                    String message = plugin.getMessageManager().getMessage("shop.already-have");
                    player.sendMessage(message);
                    return;
                }
            }
        }
        
        // Check if player can afford
        if (weapon.getPrice() > 0 && !plugin.getEconomyService().canAfford(player, weapon.getPrice())) {
            String message = plugin.getMessageManager().getMessage("shop.insufficient-funds")
                    .replace("{amount}", String.valueOf(weapon.getPrice()));
            player.sendMessage(message);
            return;
        }
        
        // Check if should drop/replace current weapon (only for PRIMARY/PISTOL)
        if (purchaseType.isPrimary() || purchaseType == WeaponType.PISTOL) {
            // Find items in the same category and remove them to avoid double loadout
            Set<String> sameCategoryIds = new HashSet<>();
            // For primary or pistol purchases, every inventory item whose id belongs to the same
            // WeaponType is cleared first. Buying a new weapon of a type therefore replaces the
            // old one instead of giving two.
            for (Weapon w : plugin.getWeaponManager().getWeaponsByType(purchaseType)) {
                sameCategoryIds.add(w.getId());
            }

            for (int i = 0; i < player.getInventory().getSize(); i++) {
                ItemStack item = player.getInventory().getItem(i);
                String itemWeaponId = getWeaponId(item);
                if (itemWeaponId != null && sameCategoryIds.contains(itemWeaponId)) {
                    player.getInventory().setItem(i, null);
                }
            }
        }
        
        // Give weapon
        ItemStack weaponItem = weapon.createItem(true);

        if (weapon.getType() == WeaponType.ARMOR) {
            boolean helmet = weapon.getId().toLowerCase().contains("helmet");
            // Armor goes into the chestplate slot, replacing whatever is there. Helmet variants
            // also set a plain chainmail helmet.
            player.getInventory().setChestplate(weaponItem);
            if (helmet) {
                player.getInventory().setHelmet(new ItemStack(Material.CHAINMAIL_HELMET));
            }
            if (session != null) {
                session.setArmorPoints(plugin.getConfigManager().getStartArmor());
                // Points are reset to the configured start armor, and the helmet flag stays set
                // once owned, even if this purchase has no helmet.
                session.setHelmet(helmet || session.hasHelmet());
            }
        } else {
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(weaponItem);
            // addItem returns what did not fit; if anything is left, the purchase stops before any
            // money is taken.
            if (!leftover.isEmpty()) {
                player.sendMessage(mm.deserialize("<red>Your inventory is full!"));
                return;
            }
        }
        
        // Charge player
        if (weapon.getPrice() > 0) {
            // Money is taken only after the item has been placed, so a full inventory costs
            // nothing.
            plugin.getEconomyService().removeMoney(player, weapon.getPrice());
        }
        
        // Track in loadout
        if (session != null) {
            session.addToLoadout(weaponItem);
            
            // Initialize ammo
            if (weapon.getMagazineSize() > 0) {
                // The magazine and reserve are set from the weapon's defaults under its id, so
                // buying a weapon resets its ammo counts.
                session.setAmmo(weapon.getId(), weapon.getMagazineSize());
                session.setReserveAmmo(weapon.getId(), weapon.getReserveAmmo());
            }
        }
        
        // The weapon name's '&' colour codes are translated before it is put into the configured
        // success message.
        String message = plugin.getMessageManager().getMessage("shop.purchase-success")
                .replace("{item}", ChatColor.translateAlternateColorCodes('&', weapon.getName()))
                .replace("{price}", String.valueOf(weapon.getPrice()));
        player.sendMessage(message);
        
        // Update scoreboard
        if (match != null) {
            // Refreshes the sidebar so it shows the new money and armor values.
            plugin.getScoreboardService().updateScoreboard(player, match);
        }
        
        // Play sound
        if (plugin.getConfigManager().useSounds()) {
            // Plays only when sounds are enabled in config.
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        }
    }
}
