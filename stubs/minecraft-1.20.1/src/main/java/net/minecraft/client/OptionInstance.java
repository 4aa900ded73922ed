// Stand-in for Minecraft 1.20.1's OptionInstance (SRG member names), written from the mod's callers.
package net.minecraft.client;

public class OptionInstance<T> {
    private final String key;
    private volatile T value;

    public OptionInstance(String key, T initial) {
        this.key = key;
        this.value = initial;
    }

    /** get */
    public T m_231551_() { return value; }

    /** set */
    public void m_231514_(T value) { this.value = value; }

    @Override public String toString() { return key + "=" + value; }
}
