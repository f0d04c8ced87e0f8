// Stand-in for Minecraft's client singleton: only what weaponcraft calls, plus the host's hooks.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.model.ModelManager;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public ClientPacketListener connection;
    public int guiWidth = 960, guiHeight = 540;

    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    /** One PlayerRenderer per skin model (each with an ItemInHandLayer); the host posts AddLayers with this map. */
    public final Map<PlayerSkin.Model, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers = new EnumMap<>(PlayerSkin.Model.class);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private Minecraft() {
        for (PlayerSkin.Model m : PlayerSkin.Model.values()) {
            playerRenderers.put(m, new PlayerRenderer(itemRenderer, m == PlayerSkin.Model.SLIM));
        }
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public ClientPacketListener getConnection() { return connection; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public ModelManager getModelManager() { return modelManager; }

    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued client tasks (the host calls this after each console line). */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** Opens a screen (initialised with the GUI size); null closes the current one. */
    public void setScreen(Screen newScreen) {
        this.screen = newScreen;
        if (newScreen != null) newScreen.init(this, guiWidth, guiHeight);
    }

    /** Host hook: the window changed size; the open screen is resized. */
    public void resizeGui(int w, int h) {
        guiWidth = w;
        guiHeight = h;
        if (screen != null) screen.resize(this, w, h);
    }
}
