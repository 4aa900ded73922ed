// Stand-in for Minecraft 1.20.1's MinecraftServer (SRG member names), written from the mod's callers:
// one level, a player list, its data (the packs' data/ resources) and a task queue run by the owner's loop (runAllTasks).
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class MinecraftServer implements java.util.concurrent.Executor {
    private final ServerLevel overworld = new ServerLevel();
    private final PlayerList playerList = new PlayerList();
    private final ReloadableResourceManager resources = new ReloadableResourceManager("data");
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Difficulty difficulty = Difficulty.NORMAL;
    private volatile boolean running = true;

    /** overworld */
    public ServerLevel m_129783_() { return overworld; }

    /** getResourceManager: the server's data */
    public ResourceManager m_177941_() { return resources; }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** setDifficulty(difficulty, forced) */
    public void m_129827_(Difficulty difficulty, boolean forced) { this.difficulty = difficulty; }

    /** halt(waitForShutdown) */
    public void m_7570_(boolean wait) { running = false; }

    @Override public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks (the server thread's loop). */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
