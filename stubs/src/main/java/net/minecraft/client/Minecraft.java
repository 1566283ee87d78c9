// Stand-in for the host (game): not the real game.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.StandInLevelRenderContext;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;

/**
 * The game client. Besides the members the mod calls it has the host's driving calls (boot, joinWorld,
 * tick, receiveChat, pressKey, typeChars, moveMouse, clickMouse, renderFrame, getTooltipLines, setTabList).
 */
public class Minecraft implements Executor {
    /** The window's GUI size (scaled pixels). */
    public static final int GUI_WIDTH = 427;
    /**
     * The GUI size is fixed at 427 by 240 here; the game works it out from the window size and the
     * GUI scale setting.
     */
    public static final int GUI_HEIGHT = 240;
    private static final Logger LOGGER = LogManager.getLogger("Minecraft");
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final File gameDirectory;
    private final User user;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable
    private ClientPacketListener connection;
    private double mouseX;
    private double mouseY;

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        // The player is always "Player" with a UUID derived from that name; the game takes the
        // user from its launch settings.
        String name = "Player";
        this.user = new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Nullable
    public static Minecraft getInstance() {
        return instance;
    }

    /** Creates the game (the loader calls it before the entrypoints). */
    public static synchronized Minecraft boot(File gameDirectory) {
        instance = new Minecraft(gameDirectory);
        openSoundDevice();
        return instance;
    }

    // As the game's sound engine does: one OpenAL device with its context current for the process.
    private static void openSoundDevice() {
        try {
            long device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) {
                LOGGER.warn("No OpenAL device: sound is off");
                return;
            }
            long context = ALC10.alcCreateContext(device, (IntBuffer) null);
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(ALC.createCapabilities(device));
        } catch (Throwable t) {
            LOGGER.warn("OpenAL unavailable: sound is off", t);
        }
    }

    public User getUser() {
        return user;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Always queued: the task runs at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        // Unlike this stub, the game runs the task at once when execute is called on its own
        // thread, and queues it only from other threads.
        tasks.add(task);
    }

    /** Enters a fresh empty level with a player at 0, 64, 0. */
    public void joinWorld() {
        LocalPlayer fresh = new LocalPlayer(new GameProfile(user.getName()));
        fresh.setPos(0, 64, 0);
        joinWorld(new ClientLevel(), fresh);
    }

    /** Enters the level with the player; the server connection is kept across level changes. */
    public void joinWorld(ClientLevel level, LocalPlayer player) {
        if (connection == null) {
            connection = new ClientPacketListener();
        }
        this.level = level;
        this.player = player;
        player.connection = connection;
        level.addEntity(player);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(this, level);
    }

    /** One client tick: the tasks queued before it, START_CLIENT_TICK, the screen's tick, END_CLIENT_TICK. */
    public void tick() {
        for (int n = tasks.size(); n > 0; n--) {
            tasks.poll().run();
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** A game message from the server: shown in chat (action bar messages are not) unless a listener hides it. */
    public void receiveChat(Component message, boolean overlay) {
        if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) {
            ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
            // Overlay messages go nowhere here; the game shows them in the action bar above the
            // hotbar.
            if (!overlay) {
                gui.getChat().addMessage(message);
            }
        } else {
            ClientReceiveMessageEvents.GAME_CANCELED.invoker().onReceiveGameMessageCanceled(message, overlay);
        }
    }

    /** Clicks every key mapping bound to the key; the open screen gets the key too. */
    public void pressKey(int key) {
        for (KeyMapping mapping : KeyMapping.ALL) {
            if (mapping.key == key) {
                mapping.clickCount++;
            }
        }
        if (gui.screen() != null) {
            gui.screen().keyPressed(new KeyEvent(key, 0, 0));
        }
    }

    public void typeChars(String text) {
        text.codePoints().forEach(c -> {
            if (gui.screen() != null) {
                gui.screen().charTyped(new CharacterEvent(c, 0));
            }
        });
    }

    /** Moves the mouse to a GUI position. */
    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** A click at the mouse position (button 0 left, 1 right, 2 middle; modifier bit 1 = shift). */
    public void clickMouse(int button, int modifiers) {
        if (gui.screen() != null) {
            gui.screen().mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, modifiers)), false);
        }
    }

    /**
     * One frame. The level (when in one) from the player's eyes: COLLECT_SUBMITS then END_MAIN, drawing into
     * RenderSystem.worldDraws(). Then the GUI: the HUD callbacks and the open screen.
     */
    public GuiGraphicsExtractor renderFrame() {
        // Every frame uses a partial tick of 1, while the game passes the true fraction of a tick
        // elapsed since the last one.
        float partialTick = 1.0F;
        RenderSystem.worldDraws().clear();
        if (level != null && player != null) {
            LevelRenderState state = new LevelRenderState();
            state.worldPartialTicks = partialTick;
            state.cameraRenderState.pos = player.getEyePosition(partialTick);
            LevelRenderContext context = new StandInLevelRenderContext(state, new PoseStack());
            LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
            LevelRenderEvents.END_MAIN.invoker().endMain(context);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        HudRenderCallback.EVENT.invoker().onHudRender(graphics, runsNormally -> partialTick);
        Screen screen = gui.screen();
        if (screen != null) {
            screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, partialTick);
        }
        return graphics;
    }

    /** The tooltip: the stack's name and lore, then what ItemTooltipCallback listeners add. */
    public List<Component> getTooltipLines(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            lines.addAll(lore.lines());
        }
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        return lines;
    }

    /** Replaces the tab list (needs a world) with one entry per line, in order. */
    public void setTabList(List<String> lines) {
        var players = connection.getListedOnlinePlayers();
        players.clear();
        for (int i = 0; i < lines.size(); i++) {
            players.add(new PlayerInfo(new GameProfile(String.format("!%03d", i)), Component.literal(lines.get(i))));
        }
    }
}
