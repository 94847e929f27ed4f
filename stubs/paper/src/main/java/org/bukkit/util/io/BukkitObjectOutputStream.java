// Stand-in for the Paper API: an object stream that writes item stacks (they are serializable here).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        // Unlike Bukkit's stream, this stub does no ConfigurationSerializable replacement.
        super(out);
    }
}
