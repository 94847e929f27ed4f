// Stand-in for the Paper API: the attributes the plug-in reads.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20.0), MOVEMENT_SPEED(0.1);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
