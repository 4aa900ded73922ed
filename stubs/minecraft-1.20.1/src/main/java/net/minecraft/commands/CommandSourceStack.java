// Stand-in for Minecraft 1.20.1's CommandSourceStack (SRG member names), written from the mod's callers:
// feedback goes to a sink (the chat of a client command source).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final Consumer<Component> output;

    public CommandSourceStack(Consumer<Component> output) { this.output = output; }

    /** sendFailure */
    public void m_81352_(Component message) { output.accept(message); }

    /** sendSuccess(message, broadcastToAdmins) */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { output.accept(message.get()); }
}
