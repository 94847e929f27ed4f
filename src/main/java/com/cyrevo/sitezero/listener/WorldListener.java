package com.cyrevo.sitezero.listener;

import com.cyrevo.sitezero.SiteZero;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;

/**
 * Makes arenas in worlds loaded after the plug-in usable once their world loads.
 */
public class WorldListener implements Listener {

    private final SiteZero plugin;

    public WorldListener(SiteZero plugin) {
        this.plugin = plugin;
    }

    /**
     * Each world load re-reads every incomplete arena that no match uses, whatever world it was
     * waiting for.
     */
    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        plugin.getArenaManager().reloadIncompleteArenas();
    }
}
