// Stand-in for the Paper API: how a ray trace treats fluids (the flat world has none).
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
