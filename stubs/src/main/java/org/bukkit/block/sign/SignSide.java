// A stand-in for the Paper server: the four lines of one side of a sign snapshot.
package org.bukkit.block.sign;

public final class SignSide {
    private final String[] lines;

    public SignSide(String[] lines) {
        this.lines = lines;
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line == null ? "" : line;
    }

    public String[] getLines() {
        return lines.clone();
    }
}
