// Stand-in for Minecraft 1.21.1's MinecraftServer (Mojang names), written from the mod's callers: an overworld, a
// player list and a task queue. The stand-in does not simulate the world; queued tasks run when runAllTasks is
// called (by Minecraft.runTick for the integrated server).
package net.minecraft.server;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public abstract class MinecraftServer {
    private final String levelId;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList();
    private volatile boolean running = true;

    protected MinecraftServer(String levelId) {
        this.levelId = levelId;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while (running && (task = tasks.poll()) != null) task.run();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public RegistryAccess.Frozen registryAccess() {
        return RegistryAccess.EMPTY;
    }

    /** Stops the server; queued tasks are dropped. */
    public void halt(boolean waitForShutdown) {
        running = false;
        tasks.clear();
    }
}
