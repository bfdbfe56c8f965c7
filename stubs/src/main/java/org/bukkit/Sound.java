// Stand-in of the Paper API, not Paper: only the members RenroFen calls.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING
}
