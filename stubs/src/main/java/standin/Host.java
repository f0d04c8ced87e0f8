// Stand-in for the game's launcher: loads the mods as NeoForge does, joins a world and reads the player's actions.
package standin;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.lwjgl.glfw.GLFW;

public final class Host {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern MIXIN_CONFIG = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static final List<Class<?>> GAME_BUS_CLASSES = new ArrayList<>();

    public final IEventBus modBus = BusBuilder.builder().build();
    public final RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    public final Minecraft mc = Minecraft.getInstance();
    public final boolean dedicated;
    public ServerPlayer serverPlayer;
    public final LivingEntity target = new LivingEntity();
    private int mouseX, mouseY, dropsSeen;
    private Screen shownScreen;

    /** Starts the game with the console's options (--dedicated, --seed N) and loads every mod found. */
    public Host(String... args) throws Exception {
        List<String> opts = Arrays.asList(args);
        dedicated = opts.contains("--dedicated");
        int s = opts.indexOf("--seed");
        long seed = s >= 0 ? Long.parseLong(opts.get(s + 1)) : 0L;
        mc.setScreen(null);
        mc.player = null;
        mc.connection = null;
        for (Class<?> c : GAME_BUS_CLASSES) NeoForge.EVENT_BUS.unregister(c);
        GAME_BUS_CLASSES.clear();
        loadMods();
        // One RegisterEvent serves every registry here; NeoForge posts one per registry key.
        modBus.post(new RegisterEvent());
        modBus.post(payloads);
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new EntityRenderersEvent.AddLayers(mc.playerRenderers));
        ModelBakery bakery = new ModelBakery(mc.getModelManager());
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            BakedModel m = bakery.bakeItemModel(id);
            if (m != null) mc.getModelManager().models.put(new ModelResourceLocation(id, "inventory"), m);
        }
        modBus.post(new ModelEvent.ModifyBakingResult(mc.getModelManager().models, bakery));
        target.setLevel(new Level(false));
        // Hashes the bare name; the game's offline UUID hashes "OfflinePlayer:" plus the name, so
        // the two differ.
        serverPlayer = new ServerPlayer(new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"));
        serverPlayer.setLevel(new Level(false));
        // Seeded from --seed, 0 when absent, so the player's rolls repeat from run to run, unlike
        // the game's unseeded entity random.
        serverPlayer.setRandom(RandomSource.create(seed));
        LocalPlayer local = new LocalPlayer(serverPlayer.getGameProfile());
        local.setLevel(new ClientLevel());
        mc.player = local;
        mc.connection = new ClientPacketListener(new Connection(payloads, serverPlayer, local));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
    }

    /** Finds each mod by its META-INF/neoforge.mods.toml, constructs its @Mod class and registers its subscribers. */
    private void loadMods() throws Exception {
        for (URL url : modTomls()) {
            String text = read(url);
            Matcher m = MOD_ID.matcher(text);
            if (!m.find()) continue;
            String modId = m.group(1);
            List<String> mixinPackages = new ArrayList<>();
            for (String config : mixinConfigs(text)) {
                try (var in = Host.class.getClassLoader().getResourceAsStream(config)) {
                    var json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    mixinPackages.add(json.get("package").getAsString().replace('.', '/') + "/");
                }
            }
            List<Class<?>> classes = classesBeside(url, mixinPackages);
            for (Class<?> c : classes) {
                Mod mod = c.getAnnotation(Mod.class);
                // Only a constructor taking exactly one IEventBus is used; NeoForge also accepts
                // ModContainer and Dist parameters, which here fail with NoSuchMethodException.
                if (mod != null && mod.value().equals(modId)) c.getConstructor(IEventBus.class).newInstance(modBus);
            }
            for (Class<?> c : classes) {
                EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                if (sub == null || !sub.modid().equals(modId)) continue;
                List<Dist> sides = Arrays.asList(sub.value());
                // A CLIENT subscriber is registered in both modes, and one listing only
                // DEDICATED_SERVER is registered only with --dedicated, so --dedicated loads both
                // sets; on NeoForge a physical side loads only the subscribers that list it.
                if (!sides.contains(Dist.CLIENT) && !(dedicated && sides.contains(Dist.DEDICATED_SERVER))) continue;
                if (sub.bus() == EventBusSubscriber.Bus.MOD) {
                    modBus.register(c);
                } else {
                    NeoForge.EVENT_BUS.register(c);
                    GAME_BUS_CLASSES.add(c);
                }
            }
        }
    }

    private static List<URL> modTomls() throws IOException {
        return Collections.list(Host.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"));
    }

    private static String read(URL url) throws IOException {
        try (var in = url.openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** The [[mixins]] configs a mods.toml names. */
    private static List<String> mixinConfigs(String toml) {
        return MIXIN_CONFIG.matcher(toml).results().map(r -> r.group(1)).toList();
    }

    /** Boots Mixin with every mod's configs, as NeoForge's loader does, and answers the class loader the game runs in. */
    public static ClassLoader gameLoader() throws Exception {
        List<String> configs = new ArrayList<>();
        for (URL url : modTomls()) configs.addAll(mixinConfigs(read(url)));
        return StandinMixinService.boot(configs);
    }

    /** Every class in the directory or jar that holds the given META-INF file, loaded without running it; Mixin loads the mixin packages' own. */
    private static List<Class<?>> classesBeside(URL toml, List<String> skipped) throws Exception {
        List<String> names = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            try (var jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                        .filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        }
        List<Class<?>> out = new ArrayList<>();
        for (String n : names) {
            if (skipped.stream().anyMatch(n::startsWith)) continue;
            out.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, Host.class.getClassLoader()));
        }
        return out;
    }

    /** The console; it runs inside the game class loader, which this main starts from the application loader. */
    public static void main(String[] args) throws Exception {
        if (!(Host.class.getClassLoader() instanceof GameClassLoader)) {
            ClassLoader game = gameLoader();
            Class.forName(Host.class.getName(), true, game).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        Host host = new Host(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!host.run(line)) break;
        }
    }

    /** Runs one console action, then the queued client tasks; prints what the player would see. False on quit. */
    public boolean run(String line) throws Exception {
        int hash = line.indexOf('#');
        String[] w = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        Screen screen = mc.screen;
        switch (w[0]) {
            case "" -> { }
            case "key" -> key("escape".equals(rest) ? GLFW.GLFW_KEY_ESCAPE : GLFW.GLFW_KEY_A + Character.toLowerCase(rest.charAt(0)) - 'a');
            case "move" -> { mouseX = i(a[0]); mouseY = i(a[1]); }
            case "click" -> { mouseX = i(a[0]); mouseY = i(a[1]); if (screen != null) screen.mouseClicked(mouseX, mouseY, button(a, 2)); }
            case "release" -> { mouseX = i(a[0]); mouseY = i(a[1]); if (screen != null) screen.mouseReleased(mouseX, mouseY, button(a, 2)); }
            case "drag" -> {
                int x0 = i(a[0]), y0 = i(a[1]), dx = i(a[2]), dy = i(a[3]), steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
                for (int n = 1; n <= steps && screen != null; n++) {
                    mouseX = x0 + dx * n / steps; mouseY = y0 + dy * n / steps;
                    screen.mouseDragged(mouseX, mouseY, button(a, 4), (double) dx / steps, (double) dy / steps);
                }
            }
            case "scroll" -> { mouseX = i(a[0]); mouseY = i(a[1]); if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(a[2])); }
            case "shift" -> Screen.shiftDown = "on".equals(rest);
            case "type" -> { if (screen != null) for (char c : rest.toCharArray()) screen.charTyped(c, 0); }
            case "resize" -> mc.resizeGui(i(a[0]), i(a[1]));
            case "screenshot" -> {
                for (String s : screenshot(new File(rest))) System.out.println("[text] " + s);
            }
            case "say" -> say(rest);
            case "inventory" -> {
                var items = serverPlayer.getInventory().items;
                for (int n = 0; n < items.size(); n++) {
                    if (!items.get(n).isEmpty()) System.out.println("[inventory] " + n + ": " + items.get(n).getHoverName().getString());
                }
            }
            case "hold" -> serverPlayer.getInventory().selected = i(a[0]);
            case "tooltip" -> { for (Component c : tooltip(serverPlayer.getInventory().items.get(i(a[0])))) System.out.println("[tooltip] " + c.getString()); }
            case "attack" -> { for (int n = 0, times = a.length > 0 ? i(a[0]) : 1; n < times; n++) System.out.println("[hit] " + attack()); }
            case "creative" -> {
                var tab = modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)).getEntries();
                if (a.length > 0) serverPlayer.getInventory().add(tab.get(i(a[0])).copy());
                else for (int n = 0; n < tab.size(); n++) System.out.println("[creative] " + n + " tools_and_utilities: " + tab.get(n).getHoverName().getString());
            }
            case "op" -> { serverPlayer.opLevel = i(a[0]); mc.player.opLevel = i(a[0]); }
            case "quit" -> { return false; }
            default -> System.out.println("[host] unknown action: " + w[0]);
        }
        mc.runTasks();
        if (mc.player != null) { // the inventory sync: the client player holds copies of the server player's stacks
            var from = serverPlayer.getInventory();
            var to = mc.player.getInventory();
            for (int n = 0; n < from.items.size(); n++) to.items.set(n, from.items.get(n).copy());
            // The selected slot flows from server to client here; in the game the client picks the
            // hotbar slot and tells the server.
            to.selected = from.selected;
        }
        var drops = serverPlayer.dropped;
        for (; dropsSeen < drops.size(); dropsSeen++) System.out.println("[drop] " + drops.get(dropsSeen).getHoverName().getString());
        if (mc.screen != shownScreen) {
            shownScreen = mc.screen;
            System.out.println("[screen] " + (shownScreen == null ? "none" : shownScreen.getClass().getSimpleName()));
        }
        return true;
    }

    private static int i(String s) { return Integer.parseInt(s); }

    private static int button(String[] a, int at) { return a.length > at ? i(a[at]) : 0; }

    /** A key goes to the open screen; with none open, key mappings see it and InputEvent.Key is posted. */
    private void key(int code) {
        if (mc.screen != null) {
            mc.screen.keyPressed(code, 0, 0);
        } else {
            KeyMapping.click(code);
            NeoForge.EVENT_BUS.post(new InputEvent.Key(code, 0, GLFW.GLFW_PRESS, 0));
        }
    }

    /** A line starting with / runs as a client command; errors come back as chat. */
    private void say(String text) {
        if (!text.startsWith("/")) {
            mc.player.displayClientMessage(Component.literal("<Player> " + text), false);
            return;
        }
        try {
            commands.execute(text.substring(1), new CommandSourceStack(mc.player));
        } catch (CommandSyntaxException e) {
            mc.player.displayClientMessage(Component.literal(e.getMessage()), false);
        }
    }

    /** Renders the open screen at the last mouse position, posts ScreenEvent.Render.Post and writes the PNG. */
    public List<String> screenshot(File png) throws IOException {
        GuiGraphics g = new GuiGraphics(mc.guiWidth, mc.guiHeight);
        if (mc.screen != null) {
            mc.screen.render(g, mouseX, mouseY, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(mc.screen, g, mouseX, mouseY, 0f));
        }
        g.finishFrame();
        ImageIO.write(g.image, "png", png);
        return g.strings;
    }

    /** Name, the item's own lines, the main-hand modifiers block, then ItemTooltipEvent. */
    public List<Component> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods != null && !mods.modifiers().isEmpty()) {
            lines.add(Component.empty());
            lines.add(Component.translatable("item.modifiers.mainhand"));
            // Each entry is shown under the main-hand heading whatever its slot group and
            // operation, as its raw amount; the game groups lines by slot, formats them by
            // operation and adds the player's base attack damage to the base modifier, so a +6.00
            // line here reads 7 there.
            for (var e : mods.modifiers()) {
                lines.add(Component.literal(String.format(Locale.ROOT, "%+.2f ", e.modifier().amount()))
                        .append(Component.translatable(e.attribute().getDescriptionId())));
            }
        }
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, lines));
        return lines;
    }

    /** One hit on the target with the main-hand item: base 1 plus its attack damage, then the crit and damage events. */
    public String attack() {
        ItemStack stack = serverPlayer.getMainHandItem();
        float damage = 1f;
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods != null) {
            // Every ATTACK_DAMAGE amount is added flat, whatever its operation or slot; the game
            // also applies multiplying operations, the attack cooldown and enchantments. A +6
            // modifier gives 1 + 6 = 7.
            for (var e : mods.modifiers()) if (e.attribute() == Attributes.ATTACK_DAMAGE) damage += (float) e.modifier().amount();
        }
        // The player stands on the ground: no vanilla crit, multiplier 1.0.
        CriticalHitEvent crit = NeoForge.EVENT_BUS.post(new CriticalHitEvent(serverPlayer, target, 1.0f, false));
        if (crit.isCriticalHit()) damage *= crit.getDamageMultiplier();
        // Reports the amount as the damage event leaves it; armor, resistance and absorption,
        // which the game applies later, are left out.
        var hurt = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(target, new DamageSource(serverPlayer), damage));
        return String.format(Locale.ROOT, "damage %.2f%s", hurt.getAmount(), crit.isCriticalHit() ? " (critical)" : "");
    }
}
