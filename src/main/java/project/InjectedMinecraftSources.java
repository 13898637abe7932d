/*
 * Produces, as plain strings, the Java source of helper classes that are written into generated
 * Bukkit plugin projects. These cover wrappers for players, entities, blocks, worlds and item
 * stacks, plus static utilities and per-event context classes. Each getter builds one source text,
 * and getAllSources gathers them in a fixed order keyed by class name. The generated classes refer
 * to each other by simple name and call package-private members such as the Tag helpers, so they
 * must all land in one package. Bukkit and JDK types are written fully qualified because the
 * injected File, Server and Tag names would otherwise shadow them.
 */
package project;

import java.util.LinkedHashMap;

/**
 * Sorgenti Java da iniettare nei progetti Minecraft generati: wrapper
 * (VJPlayer, VJEntity, VJBlock, VJWorld, VJItem), classi di utilit&agrave;
 * statiche e contesti degli eventi.
 */
public class InjectedMinecraftSources {

    // ── VJPlayer ────────────────────────────────────────────────────────────
    public static String getVJPlayerSource() {
        // Generated wrapper holding a Bukkit Player in _p. col turns '&' codes into colour codes
        // and maps null to an empty string. setHealth clamps to 0..max, so heal(5) at 18 of 20
        // yields 20, and feed(amount) caps food at 20. actionBar first tries the BungeeCord chat
        // API and catches any Throwable, including a missing class, to fall back on sendActionBar.
        // teleport(x, y, z) clones the current location, so world, yaw and pitch survive. Effect
        // durations are seconds times 20 ticks, so 5 gives 100. execute strips one leading slash.
        // Tags are keyed by the UUID string, the same key VJEntity uses.
        return "public class VJPlayer {\n" +
            "    public final org.bukkit.entity.Player _p;\n" +
            "    public VJPlayer(org.bukkit.entity.Player p) { this._p = p; }\n\n" +
            "    private static String col(String s) { return s == null ? \"\" : org.bukkit.ChatColor.translateAlternateColorCodes('&', s); }\n\n" +

            "    // \u2500\u2500 Info base \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public String getName()         { return _p.getName(); }\n" +
            "    public String getDisplayName()  { return _p.getDisplayName(); }\n" +
            "    public void   setDisplayName(String n) { _p.setDisplayName(col(n)); }\n" +
            "    public java.util.UUID getUuid() { return _p.getUniqueId(); }\n" +
            "    public java.util.UUID getUUID() { return _p.getUniqueId(); }\n" +
            "    public int    getId()           { return _p.getEntityId(); }\n" +
            "    public String getAddress() {\n" +
            "        java.net.InetSocketAddress a = _p.getAddress();\n" +
            "        return a == null ? null : a.getAddress().getHostAddress();\n" +
            "    }\n" +
            "    public boolean getOnline()      { return _p.isOnline(); }\n" +
            "    public boolean isOnline()       { return _p.isOnline(); }\n" +
            "    public org.bukkit.World getWorld()       { return _p.getWorld(); }\n" +
            "    public org.bukkit.Location getLocation() { return _p.getLocation(); }\n" +
            "    public org.bukkit.Chunk getChunk()       { return _p.getLocation().getChunk(); }\n" +
            "    public double getX() { return _p.getLocation().getX(); }\n" +
            "    public double getY() { return _p.getLocation().getY(); }\n" +
            "    public double getZ() { return _p.getLocation().getZ(); }\n\n" +

            "    // \u2500\u2500 Salute / fame / saturazione \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public double  getHealth()      { return _p.getHealth(); }\n" +
            "    public void    setHealth(double h) { _p.setHealth(Math.max(0, Math.min(h, _p.getMaxHealth()))); }\n" +
            "    public double  getMaxHealth()   { return _p.getMaxHealth(); }\n" +
            "    public void    setMaxHealth(double h) { _p.setMaxHealth(h); }\n" +
            "    public int     getFood()        { return _p.getFoodLevel(); }\n" +
            "    public void    setFood(int f)   { _p.setFoodLevel(f); }\n" +
            "    public float   getSaturation()  { return _p.getSaturation(); }\n" +
            "    public void    setSaturation(float s) { _p.setSaturation(s); }\n" +
            "    public void    damage(double amount) { _p.damage(amount); }\n" +
            "    public void    heal()              { setHealth(getMaxHealth()); }\n" +
            "    public void    heal(double amount) { setHealth(getHealth() + amount); }\n" +
            "    public void    feed()              { setFood(20); }\n" +
            "    public void    feed(int amount)    { setFood(Math.min(20, getFood() + amount)); }\n" +
            "    public void    kill()              { _p.setHealth(0); }\n" +
            "    public boolean isDead()            { return !_p.isValid() || _p.isDead(); }\n\n" +

            "    // \u2500\u2500 Esperienza \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public int     getLevel()       { return _p.getLevel(); }\n" +
            "    public void    setLevel(int l)  { _p.setLevel(l); }\n" +
            "    public void    addLevel(int n)  { setLevel(getLevel() + n); }\n" +
            "    public float   getExperience()  { return _p.getExp(); }\n" +
            "    public void    setExperience(float e) { _p.setExp(Math.max(0f, Math.min(1f, e))); }\n" +
            "    public float   getExp()         { return _p.getExp(); }\n" +
            "    public void    setExp(float e)  { _p.setExp(Math.max(0f, Math.min(1f, e))); }\n" +
            "    public void    addExperience(int n) { _p.giveExp(n); }\n" +
            "    public void    addExp(int n)        { _p.giveExp(n); }\n\n" +

            "    // \u2500\u2500 Messaggi / UI \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void message(String text)     { _p.sendMessage(col(text)); }\n" +
            "    public void actionBar(String text) {\n" +
            "        try {\n" +
            "            _p.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR,\n" +
            "                    net.md_5.bungee.api.chat.TextComponent.fromLegacyText(col(text)));\n" +
            "        } catch (Throwable t) {\n" +
            "            _p.sendActionBar(col(text));\n" +
            "        }\n" +
            "    }\n" +
            "    public void title(String title)                 { title(title, \"\", 10, 70, 20); }\n" +
            "    public void title(String title, String subtitle) { title(title, subtitle, 10, 70, 20); }\n" +
            "    public void title(String title, String subtitle, int fadeIn, int stay, int fadeOut) {\n" +
            "        _p.sendTitle(col(title), col(subtitle == null ? \"\" : subtitle), fadeIn, stay, fadeOut);\n" +
            "    }\n" +
            "    public void subtitle(String subtitle) { title(\"\", subtitle); }\n" +
            "    public void clearTitle() { _p.resetTitle(); }\n\n" +

            "    // \u2500\u2500 Teletrasporto \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void teleport(org.bukkit.Location loc) { _p.teleport(loc); }\n" +
            "    public void teleport(double x, double y, double z) {\n" +
            "        org.bukkit.Location l = _p.getLocation().clone(); l.setX(x); l.setY(y); l.setZ(z); _p.teleport(l);\n" +
            "    }\n" +
            "    public void teleport(org.bukkit.World world, double x, double y, double z) {\n" +
            "        _p.teleport(new org.bukkit.Location(world, x, y, z));\n" +
            "    }\n" +
            "    public void teleport(VJPlayer other) { _p.teleport(other._p); }\n" +
            "    public void teleport(VJEntity other) { _p.teleport(other._e.getLocation()); }\n" +
            "    public void spawn() {\n" +
            "        org.bukkit.Location bed = _p.getBedSpawnLocation();\n" +
            "        _p.teleport(bed != null ? bed : _p.getWorld().getSpawnLocation());\n" +
            "    }\n" +
            "    public void jump() { org.bukkit.util.Vector v = _p.getVelocity(); _p.setVelocity(v.setY(0.42)); }\n\n" +

            "    // \u2500\u2500 Inventario \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public org.bukkit.inventory.PlayerInventory getInventory() { return _p.getInventory(); }\n" +
            "    public void give(org.bukkit.inventory.ItemStack item) { _p.getInventory().addItem(item); }\n" +
            "    public void give(VJItem item) { _p.getInventory().addItem(item._i); }\n" +
            "    public void setItem(org.bukkit.inventory.ItemStack item, int slot) { _p.getInventory().setItem(slot, item); }\n" +
            "    public void setItem(VJItem item, int slot) { _p.getInventory().setItem(slot, item._i); }\n" +
            "    public void remove(org.bukkit.inventory.ItemStack item) { _p.getInventory().removeItem(item); }\n" +
            "    public void remove(VJItem item) { _p.getInventory().removeItem(item._i); }\n" +
            "    public void clearInventory() { _p.getInventory().clear(); }\n" +
            "    public boolean hasItem(org.bukkit.inventory.ItemStack item) { return _p.getInventory().containsAtLeast(item, 1); }\n" +
            "    public boolean hasItem(VJItem item) { return _p.getInventory().containsAtLeast(item._i, 1); }\n" +
            "    public org.bukkit.inventory.ItemStack getItemHand() { return _p.getInventory().getItemInMainHand(); }\n" +
            "    public void setItemHand(org.bukkit.inventory.ItemStack item) { _p.getInventory().setItemInMainHand(item); }\n" +
            "    public void setItemHand(VJItem item) { _p.getInventory().setItemInMainHand(item._i); }\n\n" +

            "    // \u2500\u2500 Effetti \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void addEffect(org.bukkit.potion.PotionEffectType type, int seconds) {\n" +
            "        _p.addPotionEffect(new org.bukkit.potion.PotionEffect(type, seconds * 20, 0));\n" +
            "    }\n" +
            "    public void addEffect(org.bukkit.potion.PotionEffectType type, int seconds, int amplifier) {\n" +
            "        _p.addPotionEffect(new org.bukkit.potion.PotionEffect(type, seconds * 20, amplifier));\n" +
            "    }\n" +
            "    public void removeEffect(org.bukkit.potion.PotionEffectType type) { _p.removePotionEffect(type); }\n" +
            "    public void clearEffects() { for (org.bukkit.potion.PotionEffect e : new java.util.ArrayList<>(_p.getActivePotionEffects())) _p.removePotionEffect(e.getType()); }\n" +
            "    public boolean hasEffect(org.bukkit.potion.PotionEffectType type) { return _p.hasPotionEffect(type); }\n\n" +

            "    // \u2500\u2500 Movimento / volo \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void    setWalkSpeed(float s) { _p.setWalkSpeed(Math.max(-1f, Math.min(1f, s))); }\n" +
            "    public float   getWalkSpeed()        { return _p.getWalkSpeed(); }\n" +
            "    public void    setFlySpeed(float s)  { _p.setFlySpeed(Math.max(-1f, Math.min(1f, s))); }\n" +
            "    public float   getFlySpeed()         { return _p.getFlySpeed(); }\n" +
            "    public void    setFlying(boolean b)  { if (b) _p.setAllowFlight(true); _p.setFlying(b); }\n" +
            "    public boolean isFlying()            { return _p.isFlying(); }\n\n" +

            "    // \u2500\u2500 Modalit\u00e0 di gioco \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public org.bukkit.GameMode getGameMode()     { return _p.getGameMode(); }\n" +
            "    public void setGameMode(org.bukkit.GameMode gm) { _p.setGameMode(gm); }\n" +
            "    public org.bukkit.GameMode getGamemode()     { return _p.getGameMode(); }\n" +
            "    public void setGamemode(org.bukkit.GameMode gm) { _p.setGameMode(gm); }\n" +
            "    public boolean isCreative()  { return _p.getGameMode() == org.bukkit.GameMode.CREATIVE; }\n" +
            "    public boolean isSurvival()  { return _p.getGameMode() == org.bukkit.GameMode.SURVIVAL; }\n" +
            "    public boolean isAdventure() { return _p.getGameMode() == org.bukkit.GameMode.ADVENTURE; }\n" +
            "    public boolean isSpectator() { return _p.getGameMode() == org.bukkit.GameMode.SPECTATOR; }\n\n" +

            "    // \u2500\u2500 Permessi / op \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public boolean hasPermission(String perm) { return _p.hasPermission(perm); }\n" +
            "    public boolean isOp()                     { return _p.isOp(); }\n" +
            "    public void    setOp(boolean b)           { _p.setOp(b); }\n\n" +

            "    // \u2500\u2500 Comandi / chat \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void execute(String cmd) { _p.performCommand(cmd.startsWith(\"/\") ? cmd.substring(1) : cmd); }\n" +
            "    public void chat(String text)   { _p.chat(text); }\n" +
            "    public void kick()              { _p.kickPlayer(\"\"); }\n" +
            "    public void kick(String reason) { _p.kickPlayer(col(reason)); }\n\n" +

            "    // \u2500\u2500 Stato \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public boolean isSleeping()  { return _p.isSleeping(); }\n" +
            "    public boolean isSneaking()  { return _p.isSneaking(); }\n" +
            "    public void    setSneaking(boolean b) { _p.setSneaking(b); }\n" +
            "    public boolean isSprinting() { return _p.isSprinting(); }\n" +
            "    public void    setSprinting(boolean b) { _p.setSprinting(b); }\n\n" +

            "    // \u2500\u2500 Suoni / particelle \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void playSound(org.bukkit.Sound sound) { _p.playSound(_p.getLocation(), sound, 1f, 1f); }\n" +
            "    public void playSound(org.bukkit.Sound sound, float volume, float pitch) { _p.playSound(_p.getLocation(), sound, volume, pitch); }\n" +
            "    public void stopSound(org.bukkit.Sound sound) { _p.stopSound(sound); }\n" +
            "    public void spawnParticle(org.bukkit.Particle particle) { _p.spawnParticle(particle, _p.getLocation(), 10); }\n" +
            "    public void spawnParticle(org.bukkit.Particle particle, org.bukkit.Location loc) { _p.spawnParticle(particle, loc, 10); }\n" +
            "    public void spawnParticle(org.bukkit.Particle particle, org.bukkit.Location loc, int count) { _p.spawnParticle(particle, loc, count); }\n\n" +

            "    // \u2500\u2500 Distanza \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public double distance(VJPlayer other) { return _p.getLocation().distance(other._p.getLocation()); }\n" +
            "    public double distance(VJEntity other) { return _p.getLocation().distance(other._e.getLocation()); }\n" +
            "    public double distance(org.bukkit.Location loc) { return _p.getLocation().distance(loc); }\n" +
            "    public boolean isNear(VJPlayer other, double radius) { return distance(other) <= radius; }\n" +
            "    public boolean isNear(VJEntity other, double radius) { return distance(other) <= radius; }\n" +
            "    public boolean isNear(org.bukkit.Location loc, double radius) { return distance(loc) <= radius; }\n\n" +

            "    // \u2500\u2500 Tag (sistema custom, condiviso con VJEntity) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void setTag(String tag)    { Tag._addToTarget(_p.getUniqueId().toString(), tag); }\n" +
            "    public void removeTag(String tag) { Tag._removeFromTarget(_p.getUniqueId().toString(), tag); }\n" +
            "    public java.util.List<String> listTag() { return Tag._listForTarget(_p.getUniqueId().toString()); }\n" +
            "    public boolean isInTag(String tag) { return Tag._targetHas(_p.getUniqueId().toString(), tag); }\n" +
            "    public boolean hasTag(String tag)  { return Tag._targetHas(_p.getUniqueId().toString(), tag); }\n" +
            "    public void clearTags()           { Tag._clearTarget(_p.getUniqueId().toString()); }\n\n" +

            "    // \u2500\u2500 Accesso all'entit\u00e0 Bukkit \"grezza\", se serve \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public org.bukkit.entity.Player raw() { return _p; }\n" +
            "}\n";
    }

    // ── VJEntity ────────────────────────────────────────────────────────────
    public static String getVJEntitySource() {
        // Generated wrapper around any Bukkit Entity in _e. living() returns the entity as a
        // LivingEntity or null, and every health, effect and AI method checks it. On an item or
        // arrow, getHealth is 0, hasAI is false and the setters do nothing, while kill falls back
        // to remove(). lookAt keeps the position and teleports with a new facing: yaw is
        // atan2(-dx, dz) and pitch is -atan2(dy, horizontal distance). A target one block east and
        // one block up therefore gives yaw -90 and pitch -45. hide also clears visual fire, while
        // show only clears invisibility. Tag calls use the UUID string, matching VJPlayer.
        return "/**\n" +
            " * Wrapper generico per una qualsiasi entit\u00e0 Bukkit (mob, animale, player, oggetto\n" +
            " * caduto, ecc.). Espone le operazioni comuni a tutte le entit\u00e0; alcuni metodi\n" +
            " * (message, actionBar, title, heal legato alla salute massima \"player-style\")\n" +
            " * hanno effetto pieno solo se l'entit\u00e0 \u00e8 realmente un giocatore: se non lo \u00e8,\n" +
            " * non lanciano eccezioni ma restano no-op dove l'operazione non ha senso, in modo\n" +
            " * che scrivere \"entity.message(...)\" dopo un controllo \"if (entity = Player)\"\n" +
            " * funzioni sempre senza dover ridichiarare una variabile di tipo diverso.\n" +
            " */\n" +
            "public class VJEntity {\n" +
            "    public final org.bukkit.entity.Entity _e;\n" +
            "    public VJEntity(org.bukkit.entity.Entity e) { this._e = e; }\n\n" +
            "    private static String col(String s) { return s == null ? \"\" : org.bukkit.ChatColor.translateAlternateColorCodes('&', s); }\n\n" +

            "    // \u2500\u2500 Generale \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public int getId()            { return _e.getEntityId(); }\n" +
            "    public java.util.UUID getUUID() { return _e.getUniqueId(); }\n" +
            "    public String getName()       { return _e.getName(); }\n" +
            "    public org.bukkit.entity.EntityType getType() { return _e.getType(); }\n\n" +

            "    // \u2500\u2500 Tipo-check (per usare \"if (entity = Player)\" ecc.) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public boolean isPlayer()  { return _e instanceof org.bukkit.entity.Player; }\n" +
            "    public boolean isMob()     { return _e instanceof org.bukkit.entity.Mob; }\n" +
            "    public boolean isAnimal()  { return _e instanceof org.bukkit.entity.Animals; }\n" +
            "    public boolean isMonster() { return _e instanceof org.bukkit.entity.Monster; }\n" +
            "    public boolean isNPC()     { return _e.hasMetadata(\"NPC\"); }\n" +
            "    public boolean isLiving()  { return _e instanceof org.bukkit.entity.LivingEntity; }\n" +
            "    public VJPlayer asPlayer() { return isPlayer() ? new VJPlayer((org.bukkit.entity.Player) _e) : null; }\n\n" +

            "    // \u2500\u2500 Posizione \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public org.bukkit.Location getLocation() { return _e.getLocation(); }\n" +
            "    public void setLocation(org.bukkit.Location location) { _e.teleport(location); }\n" +
            "    public void setLocation(org.bukkit.Location location, org.bukkit.World world) {\n" +
            "        org.bukkit.Location l = location.clone(); l.setWorld(world); _e.teleport(l);\n" +
            "    }\n" +
            "    public void teleport(org.bukkit.Location loc) { _e.teleport(loc); }\n" +
            "    public org.bukkit.World getWorld()  { return _e.getWorld(); }\n" +
            "    public org.bukkit.Chunk getChunk()  { return _e.getLocation().getChunk(); }\n\n" +

            "    // \u2500\u2500 Salute \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    private org.bukkit.entity.LivingEntity living() {\n" +
            "        return _e instanceof org.bukkit.entity.LivingEntity ? (org.bukkit.entity.LivingEntity) _e : null;\n" +
            "    }\n" +
            "    public double getHealth() { org.bukkit.entity.LivingEntity l = living(); return l == null ? 0 : l.getHealth(); }\n" +
            "    public void setHealth(double h) {\n" +
            "        org.bukkit.entity.LivingEntity l = living();\n" +
            "        if (l != null) l.setHealth(Math.max(0, Math.min(h, l.getMaxHealth())));\n" +
            "    }\n" +
            "    public void damage(double amount) { org.bukkit.entity.LivingEntity l = living(); if (l != null) l.damage(amount); }\n" +
            "    public void kill()      { org.bukkit.entity.LivingEntity l = living(); if (l != null) l.setHealth(0); else _e.remove(); }\n" +
            "    public boolean isDead() { return _e.isDead() || !_e.isValid(); }\n\n" +

            "    // \u2500\u2500 Movimento \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public org.bukkit.util.Vector getVelocity()  { return _e.getVelocity(); }\n" +
            "    public void setVelocity(org.bukkit.util.Vector v) { _e.setVelocity(v); }\n" +
            "    public void lookAt(org.bukkit.Location loc) {\n" +
            "        org.bukkit.Location l = _e.getLocation();\n" +
            "        double dx = loc.getX() - l.getX(), dy = loc.getY() - l.getY(), dz = loc.getZ() - l.getZ();\n" +
            "        double dist = Math.sqrt(dx * dx + dz * dz);\n" +
            "        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));\n" +
            "        float pitch = (float) Math.toDegrees(-Math.atan2(dy, dist));\n" +
            "        l.setYaw(yaw); l.setPitch(pitch);\n" +
            "        _e.teleport(l);\n" +
            "    }\n" +
            "    public void lookAt(VJEntity other) { lookAt(other._e.getLocation()); }\n\n" +

            "    // \u2500\u2500 Stato \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public boolean isOnGround() { return _e.isOnGround(); }\n" +
            "    public boolean isInWater()  { return _e.getLocation().getBlock().isLiquid() && _e.getLocation().getBlock().getType() == org.bukkit.Material.WATER; }\n" +
            "    public boolean isInLava()   { return _e.getLocation().getBlock().getType() == org.bukkit.Material.LAVA; }\n" +
            "    public boolean isBurning()  { return _e.getFireTicks() > 0; }\n" +
            "    public void setFire(int seconds) { _e.setFireTicks(seconds * 20); }\n" +
            "    public void extinguish()    { _e.setFireTicks(0); }\n\n" +

            "    // \u2500\u2500 Effetti (solo entit\u00e0 viventi) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void addEffect(org.bukkit.potion.PotionEffectType type, int seconds) {\n" +
            "        org.bukkit.entity.LivingEntity l = living();\n" +
            "        if (l != null) l.addPotionEffect(new org.bukkit.potion.PotionEffect(type, seconds * 20, 0));\n" +
            "    }\n" +
            "    public void removeEffect(org.bukkit.potion.PotionEffectType type) { org.bukkit.entity.LivingEntity l = living(); if (l != null) l.removePotionEffect(type); }\n" +
            "    public void clearEffects() {\n" +
            "        org.bukkit.entity.LivingEntity l = living();\n" +
            "        if (l != null) for (org.bukkit.potion.PotionEffect e : new java.util.ArrayList<>(l.getActivePotionEffects())) l.removePotionEffect(e.getType());\n" +
            "    }\n" +
            "    public boolean hasEffect(org.bukkit.potion.PotionEffectType type) { org.bukkit.entity.LivingEntity l = living(); return l != null && l.hasPotionEffect(type); }\n\n" +

            "    // \u2500\u2500 Tag (sistema custom) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void addTag(String tag)    { Tag._addToTarget(_e.getUniqueId().toString(), tag); }\n" +
            "    public void removeTag(String tag) { Tag._removeFromTarget(_e.getUniqueId().toString(), tag); }\n" +
            "    public boolean hasTag(String tag) { return Tag._targetHas(_e.getUniqueId().toString(), tag); }\n" +
            "    public java.util.List<String> getTags() { return Tag._listForTarget(_e.getUniqueId().toString()); }\n" +
            "    public void clearTags()           { Tag._clearTarget(_e.getUniqueId().toString()); }\n\n" +

            "    // \u2500\u2500 Passeggeri \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void addPassenger(VJEntity e)    { _e.addPassenger(e._e); }\n" +
            "    public void removePassenger(VJEntity e) { _e.removePassenger(e._e); }\n" +
            "    public java.util.List<VJEntity> getPassengers() {\n" +
            "        java.util.List<VJEntity> out = new java.util.ArrayList<>();\n" +
            "        for (org.bukkit.entity.Entity p : _e.getPassengers()) out.add(new VJEntity(p));\n" +
            "        return out;\n" +
            "    }\n" +
            "    public boolean hasPassengers() { return !_e.getPassengers().isEmpty(); }\n\n" +

            "    // \u2500\u2500 Nome \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void setDisplayName(String name) { _e.setCustomName(col(name)); }\n" +
            "    public String getDisplayName()          { return _e.getCustomName(); }\n" +
            "    public void showName(boolean b)         { _e.setCustomNameVisible(b); }\n\n" +

            "    // \u2500\u2500 Gravit\u00e0 / AI / invulnerabilit\u00e0 / visibilit\u00e0 \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void setGravity(boolean b) { _e.setGravity(b); }\n" +
            "    public boolean hasGravity()       { return _e.hasGravity(); }\n" +
            "    public void setAI(boolean b)      { org.bukkit.entity.LivingEntity l = living(); if (l != null) l.setAI(b); }\n" +
            "    public boolean hasAI()            { org.bukkit.entity.LivingEntity l = living(); return l != null && l.hasAI(); }\n" +
            "    public void setInvulnerable(boolean b) { _e.setInvulnerable(b); }\n" +
            "    public boolean isInvulnerable()        { return _e.isInvulnerable(); }\n" +
            "    public void hide()          { _e.setVisualFire(false); _e.setInvisible(true); }\n" +
            "    public void show()          { _e.setInvisible(false); }\n" +
            "    public boolean isVisible()  { return !_e.isInvisible(); }\n\n" +

            "    // \u2500\u2500 Eliminazione \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void remove()      { _e.remove(); }\n" +
            "    public boolean isValid()  { return _e.isValid(); }\n\n" +

            "    // \u2500\u2500 Particelle / suoni \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void spawnParticle(org.bukkit.Particle particle) { _e.getWorld().spawnParticle(particle, _e.getLocation(), 10); }\n" +
            "    public void playSound(org.bukkit.Sound sound) { _e.getWorld().playSound(_e.getLocation(), sound, 1f, 1f); }\n" +
            "    public void stopSound(org.bukkit.Sound sound) {\n" +
            "        if (_e instanceof org.bukkit.entity.Player) ((org.bukkit.entity.Player) _e).stopSound(sound);\n" +
            "    }\n\n" +

            "    // \u2500\u2500 Metodi \"sicuri\" da giocatore: no-op se l'entit\u00e0 non \u00e8 un Player \u2500\u2500\n" +
            "    public void message(String text)   { if (isPlayer()) ((org.bukkit.entity.Player) _e).sendMessage(col(text)); }\n" +
            "    public void title(String title, String subtitle) {\n" +
            "        if (isPlayer()) ((org.bukkit.entity.Player) _e).sendTitle(col(title), col(subtitle == null ? \"\" : subtitle), 10, 70, 20);\n" +
            "    }\n" +
            "    public void actionBar(String text) { if (isPlayer()) ((org.bukkit.entity.Player) _e).sendActionBar(col(text)); }\n\n" +

            "    public org.bukkit.entity.Entity raw() { return _e; }\n" +
            "}\n";
    }

    // ── VJBlock ─────────────────────────────────────────────────────────────
    public static String getVJBlockSource() {
        // Generated wrapper around a Bukkit Block in _b. newBlock overwrites the block at that
        // position with the material, whereas at only wraps what is already there. breakBlock and
        // destroy set AIR with no drops; breakNaturally lets Bukkit drop items. isBreakable is
        // false only when the material name contains BEDROCK. Custom-tag keys are "block:" plus
        // the world name and coordinates, e.g. block:world:10:64:-5, so tags stick to a position
        // rather than to a wrapper. Nearby-entity queries centre on x+0.5, y+0.5, z+0.5 with
        // half-size 1, so block x=10 covers 9.5 to 11.5. A null getInventory makes open and clear
        // do nothing.
        return "public class VJBlock {\n" +
            "    public final org.bukkit.block.Block _b;\n\n" +
            "    public VJBlock(org.bukkit.block.Block b) { this._b = b; }\n\n" +
            "    /** Crea un riferimento a un blocco in una posizione qualsiasi (non serve un evento). */\n" +
            "    public static VJBlock newBlock(org.bukkit.Material material, org.bukkit.World world, int x, int y, int z) {\n" +
            "        org.bukkit.block.Block b = world.getBlockAt(x, y, z);\n" +
            "        b.setType(material);\n" +
            "        return new VJBlock(b);\n" +
            "    }\n" +
            "    public static VJBlock at(org.bukkit.World world, int x, int y, int z) {\n" +
            "        return new VJBlock(world.getBlockAt(x, y, z));\n" +
            "    }\n" +
            "    public static VJBlock at(org.bukkit.Location loc) { return new VJBlock(loc.getBlock()); }\n\n" +

            "    // \u2500\u2500 Materiale \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public org.bukkit.Material getMaterial()      { return _b.getType(); }\n" +
            "    public void setMaterial(org.bukkit.Material m) { _b.setType(m); }\n" +
            "    public org.bukkit.Material getType()          { return _b.getType(); }\n" +
            "    public boolean is(org.bukkit.Material m)      { return _b.getType() == m; }\n" +
            "    public boolean isAir()          { return _b.getType().isAir(); }\n" +
            "    public boolean isSolid()        { return _b.getType().isSolid(); }\n" +
            "    public boolean isLiquid()       { return _b.isLiquid(); }\n" +
            "    public boolean isBreakable()    { return !_b.getType().toString().contains(\"BEDROCK\"); }\n" +
            "    public boolean isReplaceable()  { return _b.isEmpty() || _b.isLiquid(); }\n" +
            "    public boolean canSeSky()       { return _b.getLightFromSky() > 0; }\n" +
            "    public boolean canSeeSky()      { return _b.getLightFromSky() > 0; }\n\n" +

            "    // \u2500\u2500 Scorciatoie \"is\" per famiglie di blocchi comuni \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public boolean isChest()     { return _b.getState() instanceof org.bukkit.block.Chest; }\n" +
            "    public boolean isDoor()      { return org.bukkit.Tag.DOORS.isTagged(_b.getType()); }\n" +
            "    public boolean isLeaves()    { return org.bukkit.Tag.LEAVES.isTagged(_b.getType()); }\n" +
            "    public boolean isWater()     { return _b.getType() == org.bukkit.Material.WATER; }\n" +
            "    public boolean isLava()      { return _b.getType() == org.bukkit.Material.LAVA; }\n" +
            "    public boolean isContainer() { return _b.getState() instanceof org.bukkit.inventory.InventoryHolder; }\n\n" +

            "    // \u2500\u2500 Posizione \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public org.bukkit.Location getLocation() { return _b.getLocation(); }\n" +
            "    public org.bukkit.World getWorld()       { return _b.getWorld(); }\n" +
            "    public org.bukkit.Chunk getChunk()       { return _b.getChunk(); }\n" +
            "    public int getX() { return _b.getX(); }\n" +
            "    public int getY() { return _b.getY(); }\n" +
            "    public int getZ() { return _b.getZ(); }\n\n" +

            "    // \u2500\u2500 Modifica \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void breakBlock()       { _b.setType(org.bukkit.Material.AIR); }\n" +
            "    public boolean breakNaturally() { return _b.breakNaturally(); }\n" +
            "    public void place(org.bukkit.Material m) { _b.setType(m); }\n" +
            "    public void destroy()          { _b.setType(org.bukkit.Material.AIR); }\n\n" +

            "    // \u2500\u2500 Blocchi vicini \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public VJBlock up()    { return new VJBlock(_b.getRelative(org.bukkit.block.BlockFace.UP)); }\n" +
            "    public VJBlock down()  { return new VJBlock(_b.getRelative(org.bukkit.block.BlockFace.DOWN)); }\n" +
            "    public VJBlock north() { return new VJBlock(_b.getRelative(org.bukkit.block.BlockFace.NORTH)); }\n" +
            "    public VJBlock south() { return new VJBlock(_b.getRelative(org.bukkit.block.BlockFace.SOUTH)); }\n" +
            "    public VJBlock east()  { return new VJBlock(_b.getRelative(org.bukkit.block.BlockFace.EAST)); }\n" +
            "    public VJBlock west()  { return new VJBlock(_b.getRelative(org.bukkit.block.BlockFace.WEST)); }\n" +
            "    public VJBlock relative(org.bukkit.block.BlockFace face) { return new VJBlock(_b.getRelative(face)); }\n\n" +

            "    // \u2500\u2500 Luce \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public byte getLight()      { return _b.getLightLevel(); }\n" +
            "    public byte getSkyLight()   { return _b.getLightFromSky(); }\n" +
            "    public byte getBlockLight() { return _b.getLightFromBlocks(); }\n\n" +

            "    // \u2500\u2500 Stato \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public boolean isPowered()      { return _b.isBlockPowered() || _b.isBlockIndirectlyPowered(); }\n" +
            "    public boolean isBurning()      { return _b.getType() == org.bukkit.Material.FIRE; }\n" +
            "    public boolean isWaterlogged() {\n" +
            "        return _b.getBlockData() instanceof org.bukkit.block.data.Waterlogged\n" +
            "                && ((org.bukkit.block.data.Waterlogged) _b.getBlockData()).isWaterlogged();\n" +
            "    }\n" +
            "    public boolean isLoaded()       { return _b.getChunk().isLoaded(); }\n" +
            "    public boolean hasInventory()   { return _b.getState() instanceof org.bukkit.inventory.InventoryHolder; }\n\n" +

            "    // \u2500\u2500 Tag (sistema custom) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    private String _tagKey() { return \"block:\" + _b.getWorld().getName() + \":\" + _b.getX() + \":\" + _b.getY() + \":\" + _b.getZ(); }\n" +
            "    public void addTag(String tag)    { Tag._addToTarget(_tagKey(), tag); }\n" +
            "    public void removeTag(String tag) { Tag._removeFromTarget(_tagKey(), tag); }\n" +
            "    public boolean hasTag(String tag) { return Tag._targetHas(_tagKey(), tag); }\n" +
            "    public java.util.List<String> getTags() { return Tag._listForTarget(_tagKey()); }\n\n" +

            "    // \u2500\u2500 Inventario (forni, chest, hopper...) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public org.bukkit.inventory.Inventory getInventory() {\n" +
            "        return _b.getState() instanceof org.bukkit.inventory.InventoryHolder\n" +
            "                ? ((org.bukkit.inventory.InventoryHolder) _b.getState()).getInventory() : null;\n" +
            "    }\n" +
            "    public void open(VJPlayer player) { org.bukkit.inventory.Inventory inv = getInventory(); if (inv != null) player._p.openInventory(inv); }\n" +
            "    public void clear() { org.bukkit.inventory.Inventory inv = getInventory(); if (inv != null) inv.clear(); }\n\n" +

            "    // \u2500\u2500 Entit\u00e0 vicine \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public java.util.List<VJEntity> getEntities() {\n" +
            "        java.util.List<VJEntity> out = new java.util.ArrayList<>();\n" +
            "        for (org.bukkit.entity.Entity e : _b.getWorld().getNearbyEntities(_b.getLocation().add(0.5, 0.5, 0.5), 1, 1, 1))\n" +
            "            out.add(new VJEntity(e));\n" +
            "        return out;\n" +
            "    }\n" +
            "    public java.util.List<VJPlayer> getPlayers() {\n" +
            "        java.util.List<VJPlayer> out = new java.util.ArrayList<>();\n" +
            "        for (org.bukkit.entity.Entity e : _b.getWorld().getNearbyEntities(_b.getLocation().add(0.5, 0.5, 0.5), 1, 1, 1))\n" +
            "            if (e instanceof org.bukkit.entity.Player) out.add(new VJPlayer((org.bukkit.entity.Player) e));\n" +
            "        return out;\n" +
            "    }\n" +
            "    public java.util.List<VJEntity> getLivingEntities() {\n" +
            "        java.util.List<VJEntity> out = new java.util.ArrayList<>();\n" +
            "        for (org.bukkit.entity.Entity e : getEntitiesRaw())\n" +
            "            if (e instanceof org.bukkit.entity.LivingEntity) out.add(new VJEntity(e));\n" +
            "        return out;\n" +
            "    }\n" +
            "    private java.util.List<org.bukkit.entity.Entity> getEntitiesRaw() {\n" +
            "        return _b.getWorld().getNearbyEntities(_b.getLocation().add(0.5, 0.5, 0.5), 1, 1, 1).stream().collect(java.util.stream.Collectors.toList());\n" +
            "    }\n\n" +

            "    // \u2500\u2500 Particelle / suoni \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public void spawnParticle(org.bukkit.Particle particle) {\n" +
            "        _b.getWorld().spawnParticle(particle, _b.getLocation().add(0.5, 0.5, 0.5), 10);\n" +
            "    }\n" +
            "    public void playSound(org.bukkit.Sound sound) {\n" +
            "        _b.getWorld().playSound(_b.getLocation(), sound, 1f, 1f);\n" +
            "    }\n\n" +

            "    // \u2500\u2500 Informazioni \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public org.bukkit.block.Biome getBiome()      { return _b.getBiome(); }\n" +
            "    public float getHardness()                    { return _b.getType().getHardness(); }\n" +
            "    public float getBlastResistance()              { return _b.getType().getBlastResistance(); }\n" +
            "    public java.util.Collection<org.bukkit.inventory.ItemStack> getDrops() { return _b.getDrops(); }\n" +
            "    public org.bukkit.block.BlockFace getFace()    { return org.bukkit.block.BlockFace.SELF; }\n\n" +

            "    public org.bukkit.block.Block raw() { return _b; }\n" +
            "}\n";
    }

    // ── VJWorld ─────────────────────────────────────────────────────────────
    public static String getVJWorldSource() {
        // Generated wrapper around a Bukkit World in _w. The list getters wrap each player or
        // entity in a new VJPlayer or VJEntity on every call. getBlocks returns the loaded chunks
        // through Arrays.asList, which gives a fixed-size list. isDay treats ticks below 12300 or
        // above 23850 as day, so 6000 and 23900 are day and 13000 is night; isNight is its
        // negation. setWeather(false) also turns thunder off, and isStorm reports thunder rather
        // than rain. Sounds use volume and pitch 1, and particles use a count of 10, as in the
        // other wrappers.
        return "public class VJWorld {\n" +
            "    public final org.bukkit.World _w;\n" +
            "    public VJWorld(org.bukkit.World w) { this._w = w; }\n\n" +

            "    public String getName() { return _w.getName(); }\n\n" +

            "    public java.util.List<VJPlayer> getPlayers() {\n" +
            "        java.util.List<VJPlayer> out = new java.util.ArrayList<>();\n" +
            "        for (org.bukkit.entity.Player p : _w.getPlayers()) out.add(new VJPlayer(p));\n" +
            "        return out;\n" +
            "    }\n" +
            "    public java.util.List<VJEntity> getEntities() {\n" +
            "        java.util.List<VJEntity> out = new java.util.ArrayList<>();\n" +
            "        for (org.bukkit.entity.Entity e : _w.getEntities()) out.add(new VJEntity(e));\n" +
            "        return out;\n" +
            "    }\n" +
            "    public java.util.List<VJEntity> getLivingEntities() {\n" +
            "        java.util.List<VJEntity> out = new java.util.ArrayList<>();\n" +
            "        for (org.bukkit.entity.LivingEntity e : _w.getLivingEntities()) out.add(new VJEntity(e));\n" +
            "        return out;\n" +
            "    }\n" +
            "    /** Blocchi caricati vicino allo spawn del mondo (l'API Bukkit non ha un \"elenco di tutti i blocchi\": qui si intende l'elenco dei chunk caricati). */\n" +
            "    public java.util.List<org.bukkit.Chunk> getBlocks() { return java.util.Arrays.asList(_w.getLoadedChunks()); }\n\n" +

            "    public org.bukkit.Location getSpawn()            { return _w.getSpawnLocation(); }\n" +
            "    public void setSpawn(org.bukkit.Location loc)     { _w.setSpawnLocation(loc); }\n\n" +

            "    public long getTime()          { return _w.getTime(); }\n" +
            "    public void setTime(long t)    { _w.setTime(t); }\n" +
            "    public boolean isDay()         { long t = _w.getTime(); return t < 12300 || t > 23850; }\n" +
            "    public boolean isNight()       { return !isDay(); }\n\n" +

            "    public void setWeather(boolean storm) { _w.setStorm(storm); if (!storm) _w.setThundering(false); }\n" +
            "    public boolean isRaining()     { return _w.hasStorm(); }\n" +
            "    public boolean isStorm()       { return _w.isThundering(); }\n\n" +

            "    public void createExplosion(org.bukkit.Location loc, float power) { _w.createExplosion(loc, power); }\n" +
            "    public VJEntity spawn(org.bukkit.entity.EntityType type, org.bukkit.Location loc) {\n" +
            "        return new VJEntity(_w.spawnEntity(loc, type));\n" +
            "    }\n" +
            "    public void drop(org.bukkit.inventory.ItemStack item, org.bukkit.Location loc) { _w.dropItem(loc, item); }\n" +
            "    public void drop(VJItem item, org.bukkit.Location loc) { _w.dropItem(loc, item._i); }\n\n" +

            "    public void playSound(org.bukkit.Location loc, org.bukkit.Sound sound) { _w.playSound(loc, sound, 1f, 1f); }\n" +
            "    public void spawnParticle(org.bukkit.Particle particle, org.bukkit.Location loc) { _w.spawnParticle(particle, loc, 10); }\n\n" +

            "    public boolean isLoaded(org.bukkit.Chunk chunk) { return chunk.isLoaded(); }\n" +
            "    public void loadChunk(org.bukkit.Chunk chunk)    { chunk.load(); }\n" +
            "    public void unloadChunk(org.bukkit.Chunk chunk)  { chunk.unload(); }\n\n" +

            "    public org.bukkit.World raw() { return _w; }\n" +
            "}\n";
    }

    // ── VJItem ──────────────────────────────────────────────────────────────
    public static String getVJItemSource() {
        // Generated wrapper around a Bukkit ItemStack in _i. meta() returns the stack's meta or,
        // when it has none, a fresh meta from the item factory for the material. Every edit goes
        // through apply, because meta changes reach the stack only via setItemMeta. getName falls
        // back to the material's enum name. getLore returns an empty list when there is no lore.
        // addLore and removeLore rebuild the whole list through setLore, which colours every line;
        // removeLore ignores an out-of-range index. addEnchant passes true, so levels above the
        // normal cap are accepted. isTool also counts swords, and isEmpty is true for air or for
        // an amount of zero or less.
        return "public class VJItem {\n" +
            "    public final org.bukkit.inventory.ItemStack _i;\n" +
            "    public VJItem(org.bukkit.inventory.ItemStack i) { this._i = i; }\n" +
            "    public VJItem(org.bukkit.Material material) { this._i = new org.bukkit.inventory.ItemStack(material); }\n" +
            "    public VJItem(org.bukkit.Material material, int amount) { this._i = new org.bukkit.inventory.ItemStack(material, amount); }\n\n" +

            "    private static String col(String s) { return s == null ? \"\" : org.bukkit.ChatColor.translateAlternateColorCodes('&', s); }\n\n" +

            "    public org.bukkit.Material getMaterial()       { return _i.getType(); }\n" +
            "    public void setMaterial(org.bukkit.Material m) { _i.setType(m); }\n" +
            "    public boolean is(org.bukkit.Material m)       { return _i.getType() == m; }\n\n" +

            "    public int getAmount()      { return _i.getAmount(); }\n" +
            "    public void setAmount(int n) { _i.setAmount(n); }\n\n" +

            "    private org.bukkit.inventory.meta.ItemMeta meta() {\n" +
            "        org.bukkit.inventory.meta.ItemMeta m = _i.getItemMeta();\n" +
            "        return m != null ? m : org.bukkit.Bukkit.getItemFactory().getItemMeta(_i.getType());\n" +
            "    }\n" +
            "    private void apply(org.bukkit.inventory.meta.ItemMeta m) { _i.setItemMeta(m); }\n\n" +

            "    public String getName() {\n" +
            "        org.bukkit.inventory.meta.ItemMeta m = meta();\n" +
            "        return m != null && m.hasDisplayName() ? m.getDisplayName() : _i.getType().toString();\n" +
            "    }\n" +
            "    public void setName(String name) {\n" +
            "        org.bukkit.inventory.meta.ItemMeta m = meta();\n" +
            "        m.setDisplayName(col(name));\n" +
            "        apply(m);\n" +
            "    }\n\n" +

            "    public java.util.List<String> getLore() {\n" +
            "        org.bukkit.inventory.meta.ItemMeta m = meta();\n" +
            "        return m != null && m.hasLore() ? m.getLore() : new java.util.ArrayList<>();\n" +
            "    }\n" +
            "    public void setLore(java.util.List<String> lore) {\n" +
            "        org.bukkit.inventory.meta.ItemMeta m = meta();\n" +
            "        java.util.List<String> colored = new java.util.ArrayList<>();\n" +
            "        for (String l : lore) colored.add(col(l));\n" +
            "        m.setLore(colored);\n" +
            "        apply(m);\n" +
            "    }\n" +
            "    public void addLore(String line) {\n" +
            "        java.util.List<String> lore = getLore();\n" +
            "        lore.add(col(line));\n" +
            "        setLore(lore);\n" +
            "    }\n" +
            "    public void removeLore(int index) {\n" +
            "        java.util.List<String> lore = getLore();\n" +
            "        if (index >= 0 && index < lore.size()) { lore.remove(index); setLore(lore); }\n" +
            "    }\n" +
            "    public void clearLore() { setLore(new java.util.ArrayList<>()); }\n\n" +

            "    public void addEnchant(org.bukkit.enchantments.Enchantment ench, int level) {\n" +
            "        org.bukkit.inventory.meta.ItemMeta m = meta();\n" +
            "        m.addEnchant(ench, level, true);\n" +
            "        apply(m);\n" +
            "    }\n" +
            "    public void removeEnchant(org.bukkit.enchantments.Enchantment ench) {\n" +
            "        org.bukkit.inventory.meta.ItemMeta m = meta();\n" +
            "        m.removeEnchant(ench);\n" +
            "        apply(m);\n" +
            "    }\n" +
            "    public boolean hasEnchant(org.bukkit.enchantments.Enchantment ench) { return _i.containsEnchantment(ench); }\n\n" +

            "    // \u2500\u2500 Scorciatoie di categoria \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    public boolean isSword()  { return _i.getType().toString().endsWith(\"_SWORD\"); }\n" +
            "    public boolean isTool() {\n" +
            "        String n = _i.getType().toString();\n" +
            "        return n.endsWith(\"_PICKAXE\") || n.endsWith(\"_AXE\") || n.endsWith(\"_SHOVEL\") || n.endsWith(\"_HOE\") || n.endsWith(\"_SWORD\");\n" +
            "    }\n" +
            "    public boolean isArmor() {\n" +
            "        String n = _i.getType().toString();\n" +
            "        return n.endsWith(\"_HELMET\") || n.endsWith(\"_CHESTPLATE\") || n.endsWith(\"_LEGGINGS\") || n.endsWith(\"_BOOTS\");\n" +
            "    }\n" +
            "    public boolean isFood()  { return _i.getType().isEdible(); }\n" +
            "    public boolean isBlock() { return _i.getType().isBlock(); }\n" +
            "    public boolean isEmpty() { return _i.getType().isAir() || _i.getAmount() <= 0; }\n\n" +

            "    public VJItem clone() { return new VJItem(_i.clone()); }\n" +
            "    public org.bukkit.inventory.ItemStack raw() { return _i; }\n" +
            "}\n";
    }

    // ── Tag (sistema custom, non i Tag di Bukkit) ────────────────────────────
    public static String getTagSource() {
        // Generated in-memory tag store kept as two mirrored maps: tag to target keys, and target
        // key to tags, each value a concurrent key set. Targets are UUID strings for entities and
        // block:world:x:y:z strings for blocks. Every helper updates both sides, so edits must go
        // through them to keep the maps in step. delete and _removeFromTarget leave empty sets
        // behind instead of removing keys. getEntities resolves only keys that parse as UUIDs and
        // whose entity the server still finds, which skips block keys and entities that are gone.
        // _listForTarget returns a fresh list, so callers may change it freely.
        return "/**\n" +
            " * Sistema di \"tag\" custom (NON i Tag di Bukkit tipo org.bukkit.Tag.DOORS,\n" +
            " * che sono un'altra cosa): un tag qui \u00e8 semplicemente un'etichetta di testo\n" +
            " * che puoi attaccare a player, entit\u00e0 o blocchi, utile per raggrupparli\n" +
            " * (es. \"VIP\", \"Boss\", \"Protected\", ...). Vive in memoria per la durata del\n" +
            " * server: non viene salvato su disco automaticamente (se ti serve persistente\n" +
            " * usa Config/Json per salvarlo tu nell'evento onDestroy/WhenStart).\n" +
            " */\n" +
            "public class Tag {\n" +
            "    private static final java.util.Map<String, java.util.Set<String>> tagToTargets = new java.util.concurrent.ConcurrentHashMap<>();\n" +
            "    private static final java.util.Map<String, java.util.Set<String>> targetToTags = new java.util.concurrent.ConcurrentHashMap<>();\n\n" +

            "    public static void create(String tag) {\n" +
            "        tagToTargets.computeIfAbsent(tag, t -> java.util.concurrent.ConcurrentHashMap.newKeySet());\n" +
            "    }\n\n" +

            "    public static void delete(String tag) {\n" +
            "        java.util.Set<String> targets = tagToTargets.remove(tag);\n" +
            "        if (targets != null) {\n" +
            "            for (String target : targets) {\n" +
            "                java.util.Set<String> tags = targetToTags.get(target);\n" +
            "                if (tags != null) tags.remove(tag);\n" +
            "            }\n" +
            "        }\n" +
            "    }\n\n" +

            "    /** Tutte le entit\u00e0 (player inclusi) attualmente marcate con questo tag. */\n" +
            "    public static java.util.List<VJEntity> getEntities(String tag) {\n" +
            "        java.util.List<VJEntity> out = new java.util.ArrayList<>();\n" +
            "        java.util.Set<String> targets = tagToTargets.get(tag);\n" +
            "        if (targets == null) return out;\n" +
            "        for (String key : targets) {\n" +
            "            try {\n" +
            "                java.util.UUID id = java.util.UUID.fromString(key);\n" +
            "                org.bukkit.entity.Entity e = org.bukkit.Bukkit.getServer().getEntity(id);\n" +
            "                if (e != null) out.add(new VJEntity(e));\n" +
            "            } catch (IllegalArgumentException ignored) {\n" +
            "                // non \u00e8 un UUID (probabilmente un blocco: \"block:mondo:x:y:z\") -> non \u00e8 un'entit\u00e0\n" +
            "            }\n" +
            "        }\n" +
            "        return out;\n" +
            "    }\n\n" +

            "    // \u2500\u2500 Usati internamente da VJPlayer / VJEntity / VJBlock \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    static void _addToTarget(String target, String tag) {\n" +
            "        create(tag);\n" +
            "        tagToTargets.get(tag).add(target);\n" +
            "        targetToTags.computeIfAbsent(target, t -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(tag);\n" +
            "    }\n" +
            "    static void _removeFromTarget(String target, String tag) {\n" +
            "        java.util.Set<String> targets = tagToTargets.get(tag);\n" +
            "        if (targets != null) targets.remove(target);\n" +
            "        java.util.Set<String> tags = targetToTags.get(target);\n" +
            "        if (tags != null) tags.remove(tag);\n" +
            "    }\n" +
            "    static boolean _targetHas(String target, String tag) {\n" +
            "        java.util.Set<String> tags = targetToTags.get(target);\n" +
            "        return tags != null && tags.contains(tag);\n" +
            "    }\n" +
            "    static java.util.List<String> _listForTarget(String target) {\n" +
            "        java.util.Set<String> tags = targetToTags.get(target);\n" +
            "        return tags == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(tags);\n" +
            "    }\n" +
            "    static void _clearTarget(String target) {\n" +
            "        java.util.Set<String> tags = targetToTags.remove(target);\n" +
            "        if (tags != null) for (String tag : tags) { java.util.Set<String> ts = tagToTargets.get(tag); if (ts != null) ts.remove(target); }\n" +
            "    }\n" +
            "}\n";
    }

    // ── VJEngine: riferimento al plugin in esecuzione (usato dalle classi statiche qui sotto) ──
    public static String getVJEngineSource() {
        // Generated holder of the running plugin. init stores the plugin and registers a new
        // Server instance as an event listener, which is how the MOTD and max-player overrides
        // reach the ping event. Every helper that reads VJEngine.plugin, such as Server.log, Task
        // and File, needs init to have run first, or plugin is still null. dataFolder creates the
        // plugin's data folder when it is missing and returns it. File, Config and Json resolve
        // their relative paths against that folder.
        return "/**\n" +
            " * Riferimento statico al plugin in esecuzione. Serve alle classi di utilit\u00e0\n" +
            " * (Task, File, Config, Json, Server, scoreboard/bossbar helper, ecc.) che\n" +
            " * vengono chiamate come \"Nome.metodo(...)\" senza avere accesso diretto\n" +
            " * all'istanza del plugin \u2014 comprese le TUE classi (public class Foo {...}),\n" +
            " * che non estendono JavaPlugin. Viene impostato/avviato automaticamente\n" +
            " * all'avvio (onEnable), prima di qualunque altro codice utente: non serve\n" +
            " * mai chiamarlo a mano.\n" +
            " */\n" +
            "public class VJEngine {\n" +
            "    public static org.bukkit.plugin.java.JavaPlugin plugin;\n\n" +
            "    public static void init(org.bukkit.plugin.java.JavaPlugin p) {\n" +
            "        plugin = p;\n" +
            "        org.bukkit.Bukkit.getPluginManager().registerEvents(new Server(), p);\n" +
            "    }\n\n" +
            "    public static java.io.File dataFolder() {\n" +
            "        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();\n" +
            "        return plugin.getDataFolder();\n" +
            "    }\n" +
            "}\n";
    }

    // ── Server: facciata statica per le operazioni a livello di server (log, motd, comandi...) ──
    public static String getServerSource() {
        return "/**\n" +
            " * Facciata statica per le operazioni \"a livello di server\": log, MOTD,\n" +
            " * esecuzione comandi, TPS, elenco player/mondi/plugin, ecc. \u00c8 una classe\n" +
            " * statica apposta per poterla richiamare da QUALSIASI classe del progetto\n" +
            " * (il file main con gli eventi, le tue classi di supporto, gli helper),\n" +
            " * non solo dal plugin principale.\n" +
            " */\n" +
            "public class Server implements org.bukkit.event.Listener {\n" +
            "    private static final String[] _motdLines = new String[2];\n" +
            "    private static Integer _maxPlayersOverride = null;\n\n" +

            "    public static void log(String msg)   { VJEngine.plugin.getLogger().info(msg); }\n" +
            "    public static void warn(String msg)  { VJEngine.plugin.getLogger().warning(msg); }\n" +
            "    public static void error(String msg) { VJEngine.plugin.getLogger().severe(msg); }\n" +
            "    public static void debug(String msg) { VJEngine.plugin.getLogger().fine(msg); }\n\n" +

            "    public static void broadcast(String text) {\n" +
            "        org.bukkit.Bukkit.broadcastMessage(org.bukkit.ChatColor.translateAlternateColorCodes('&', text));\n" +
            "    }\n\n" +

            "    /** riga 1/2 = descrizione del server nel menu Minecraft (MOTD). Righe > 2 (tooltip): non garantito su ogni versione, ignorato in modo sicuro. */\n" +
            "    public static void info(String text, int line) {\n" +
            "        if (line == 1 || line == 2) _motdLines[line - 1] = text;\n" +
            "    }\n\n" +

            "    public static void setMaxPlayer(int n) { _maxPlayersOverride = n; }\n" +
            "    public static void setMaxPlayer(String text) {\n" +
            "        VJEngine.plugin.getLogger().warning(\"Server.setMaxPlayer(String) non \u00e8 supportato in modo affidabile su tutte le versioni: usa un numero.\");\n" +
            "    }\n\n" +

            "    public static void executeCommand(String cmd) {\n" +
            "        org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), cmd);\n" +
            "    }\n\n" +

            "    public static void stop() { org.bukkit.Bukkit.shutdown(); }\n\n" +

            "    public static double getTPS() {\n" +
            "        try { return org.bukkit.Bukkit.getTPS()[0]; } catch (Throwable t) { return -1; }\n" +
            "    }\n" +
            "    public static String getVersion() { return org.bukkit.Bukkit.getVersion(); }\n" +
            "    public static String getName()    { return org.bukkit.Bukkit.getName(); }\n\n" +

            "    public static java.util.List<VJPlayer> getOnlinePlayers() {\n" +
            "        java.util.List<VJPlayer> out = new java.util.ArrayList<>();\n" +
            "        for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) out.add(new VJPlayer(p));\n" +
            "        return out;\n" +
            "    }\n" +
            "    public static int getMaxPlayers() { return org.bukkit.Bukkit.getMaxPlayers(); }\n\n" +

            "    public static java.util.List<VJWorld> getWorlds() {\n" +
            "        java.util.List<VJWorld> out = new java.util.ArrayList<>();\n" +
            "        for (org.bukkit.World w : org.bukkit.Bukkit.getWorlds()) out.add(new VJWorld(w));\n" +
            "        return out;\n" +
            "    }\n" +
            "    public static java.util.List<String> getPlugins() {\n" +
            "        java.util.List<String> out = new java.util.ArrayList<>();\n" +
            "        for (org.bukkit.plugin.Plugin p : org.bukkit.Bukkit.getPluginManager().getPlugins()) out.add(p.getName());\n" +
            "        return out;\n" +
            "    }\n\n" +

            "    @org.bukkit.event.EventHandler\n" +
            "    public void _onServerListPing(org.bukkit.event.server.ServerListPingEvent event) {\n" +
            "        if (_motdLines[0] != null || _motdLines[1] != null) {\n" +
            "            String l1 = _motdLines[0] != null ? _motdLines[0] : \"\";\n" +
            "            String l2 = _motdLines[1] != null ? _motdLines[1] : \"\";\n" +
            "            event.setMotd(org.bukkit.ChatColor.translateAlternateColorCodes('&', l1 + \"\\n\" + l2));\n" +
            "        }\n" +
            "        if (_maxPlayersOverride != null) event.setMaxPlayers(_maxPlayersOverride);\n" +
            "    }\n" +
            "}\n";
    }

    // ── Task: schedulazione di Runnable (sync/later/timer) ──────────────────
    public static String getTaskSource() {
        // Generated scheduler shortcuts that run on the main server thread; each returns the
        // Bukkit task id that cancel accepts. Times are in ticks, so at the nominal 20 ticks per
        // second delay(40, r) runs about two seconds later. repeat(20, r) runs at once and then
        // every second, because the two-argument form starts with a delay of 0. The three-argument
        // repeat sets the first delay separately from the period. All of them need VJEngine.plugin
        // to be set.
        return "public class Task {\n" +
            "    public static int run(Runnable r) {\n" +
            "        return VJEngine.plugin.getServer().getScheduler().runTask(VJEngine.plugin, r).getTaskId();\n" +
            "    }\n" +
            "    public static int delay(long ticks, Runnable r) {\n" +
            "        return VJEngine.plugin.getServer().getScheduler().runTaskLater(VJEngine.plugin, r, ticks).getTaskId();\n" +
            "    }\n" +
            "    public static int repeat(long periodTicks, Runnable r) {\n" +
            "        return VJEngine.plugin.getServer().getScheduler().runTaskTimer(VJEngine.plugin, r, 0L, periodTicks).getTaskId();\n" +
            "    }\n" +
            "    public static int repeat(long delayTicks, long periodTicks, Runnable r) {\n" +
            "        return VJEngine.plugin.getServer().getScheduler().runTaskTimer(VJEngine.plugin, r, delayTicks, periodTicks).getTaskId();\n" +
            "    }\n" +
            "    public static void cancel(int id) {\n" +
            "        VJEngine.plugin.getServer().getScheduler().cancelTask(id);\n" +
            "    }\n" +
            "}\n";
    }

    // ── File: lettura/scrittura di file nella cartella dati del plugin ──────
    public static String getFileSource() {
        // Generated file helper; resolve joins the given path onto VJEngine.dataFolder(). create
        // returns true when the file already exists; otherwise it makes missing parent folders and
        // creates the file. Failures come back as return values, not exceptions: read gives null,
        // readLines an empty list, and write and append false. write replaces the whole content.
        // append creates the file if needed and adds a newline after each call, so append("a")
        // then append("b") leaves "a\nb\n". Text is read and written as UTF-8 throughout.
        return "/**\n" +
            " * Utility per leggere/scrivere file dentro la cartella dati del plugin\n" +
            " * (plugins/&lt;NomePlugin&gt;/...). I percorsi passati sono sempre relativi\n" +
            " * a quella cartella, es. File.create(\"config.yml\") crea\n" +
            " * plugins/NomePlugin/config.yml.\n" +
            " */\n" +
            "public class File {\n" +
            "    private static java.io.File resolve(String path) { return new java.io.File(VJEngine.dataFolder(), path); }\n\n" +

            "    public static boolean create(String path) {\n" +
            "        try {\n" +
            "            java.io.File f = resolve(path);\n" +
            "            if (f.exists()) return true;\n" +
            "            java.io.File parent = f.getParentFile();\n" +
            "            if (parent != null && !parent.exists()) parent.mkdirs();\n" +
            "            return f.createNewFile();\n" +
            "        } catch (java.io.IOException e) { return false; }\n" +
            "    }\n\n" +

            "    public static boolean exists(String path)  { return resolve(path).exists(); }\n" +
            "    public static boolean isFolder(String path) { return resolve(path).isDirectory(); }\n" +
            "    public static boolean isFile(String path)   { return resolve(path).isFile(); }\n\n" +

            "    public static String read(String path) {\n" +
            "        try { return new String(java.nio.file.Files.readAllBytes(resolve(path).toPath()), java.nio.charset.StandardCharsets.UTF_8); }\n" +
            "        catch (java.io.IOException e) { return null; }\n" +
            "    }\n\n" +

            "    public static java.util.List<String> readLines(String path) {\n" +
            "        try { return java.nio.file.Files.readAllLines(resolve(path).toPath(), java.nio.charset.StandardCharsets.UTF_8); }\n" +
            "        catch (java.io.IOException e) { return new java.util.ArrayList<>(); }\n" +
            "    }\n\n" +

            "    public static boolean write(String path, String content) {\n" +
            "        try {\n" +
            "            java.io.File f = resolve(path);\n" +
            "            java.io.File parent = f.getParentFile();\n" +
            "            if (parent != null && !parent.exists()) parent.mkdirs();\n" +
            "            java.nio.file.Files.write(f.toPath(), content.getBytes(java.nio.charset.StandardCharsets.UTF_8));\n" +
            "            return true;\n" +
            "        } catch (java.io.IOException e) { return false; }\n" +
            "    }\n\n" +

            "    public static boolean append(String path, String content) {\n" +
            "        try {\n" +
            "            java.io.File f = resolve(path);\n" +
            "            java.io.File parent = f.getParentFile();\n" +
            "            if (parent != null && !parent.exists()) parent.mkdirs();\n" +
            "            java.nio.file.Files.write(f.toPath(), (content + \"\\n\").getBytes(java.nio.charset.StandardCharsets.UTF_8),\n" +
            "                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);\n" +
            "            return true;\n" +
            "        } catch (java.io.IOException e) { return false; }\n" +
            "    }\n" +
            "}\n";
    }

    // ── Config: lettura/scrittura di file YAML ──────────────────────────────
    public static String getConfigSource() {
        // Generated YAML wrapper. load makes parent folders and an empty file when the path is
        // missing, ignoring creation errors, then parses the file with YamlConfiguration. The
        // constructor is private, so load is the only way to get an instance. Getters follow
        // Bukkit defaults for absent keys, e.g. getInt gives 0. set and defaultValue only change
        // memory until save writes the whole document back, and save swallows I/O errors.
        // defaultValue leaves any existing value untouched, including one set earlier in the same
        // session.
        return "/**\n" +
            " * Configurazione YAML (usa il formato standard di Bukkit/Spigot). Il file\n" +
            " * \u00e8 relativo alla cartella dati del plugin, esattamente come \"File\".\n" +
            " */\n" +
            "public class Config {\n" +
            "    private final java.io.File _file;\n" +
            "    private final org.bukkit.configuration.file.YamlConfiguration _yaml;\n\n" +

            "    private Config(java.io.File file, org.bukkit.configuration.file.YamlConfiguration yaml) {\n" +
            "        this._file = file; this._yaml = yaml;\n" +
            "    }\n\n" +

            "    public static Config load(String path) {\n" +
            "        java.io.File f = new java.io.File(VJEngine.dataFolder(), path);\n" +
            "        if (!f.exists()) {\n" +
            "            java.io.File parent = f.getParentFile();\n" +
            "            if (parent != null && !parent.exists()) parent.mkdirs();\n" +
            "            try { f.createNewFile(); } catch (java.io.IOException ignored) {}\n" +
            "        }\n" +
            "        return new Config(f, org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(f));\n" +
            "    }\n\n" +

            "    public String  getString(String path)  { return _yaml.getString(path); }\n" +
            "    public String  getString(String path, String def)  { return _yaml.getString(path, def); }\n" +
            "    public int     getInt(String path)     { return _yaml.getInt(path); }\n" +
            "    public int     getInt(String path, int def)     { return _yaml.getInt(path, def); }\n" +
            "    public double  getDouble(String path)  { return _yaml.getDouble(path); }\n" +
            "    public boolean getBoolean(String path) { return _yaml.getBoolean(path); }\n" +
            "    public java.util.List<String> getStringList(String path) { return _yaml.getStringList(path); }\n" +
            "    public boolean has(String path) { return _yaml.contains(path); }\n\n" +

            "    public void set(String path, Object value) { _yaml.set(path, value); }\n\n" +

            "    /** Imposta un valore SOLO se il percorso non esiste gi\u00e0 (non sovrascrive). */\n" +
            "    public void defaultValue(String path, Object value) { if (!_yaml.contains(path)) _yaml.set(path, value); }\n\n" +

            "    public void save() {\n" +
            "        try { _yaml.save(_file); } catch (java.io.IOException ignored) {}\n" +
            "    }\n" +
            "}\n";
    }

    // ── Json: storage JSON con percorsi "a punti" e parser/serializzatore minimale ──
    public static String getJsonSource() {
        // Generated JSON store over nested LinkedHashMaps. load yields an empty root for a missing
        // or blank file. A parse error also yields an empty root but sets _unreadable, after which
        // save logs a warning and does not overwrite the file; a top-level array simply becomes an
        // empty root. set("player.stats.kills", 3) on an empty root builds
        // {"player":{"stats":{"kills":3}}}, replacing any non-map value along the path. The parser
        // returns every number as a Double, so that 3 reads back as "3.0", and getInt truncates
        // through parseDouble. has treats a stored JSON null as absent.
        return "/**\n" +
            " * Piccolo storage JSON con percorsi \"a punti\" (es. \"player.name\"), utile\n" +
            " * per salvare dati semplici (statistiche, profili, ecc.) senza dover\n" +
            " * scrivere un parser a mano. Il file \u00e8 relativo alla cartella dati del\n" +
            " * plugin, come \"File\" e \"Config\".\n" +
            " */\n" +
            "public class Json {\n" +
            "    private final java.io.File _file;\n" +
            "    private java.util.Map<String, Object> _root;\n" +
            "    private boolean _unreadable = false;\n\n" +

            "    private Json(java.io.File file, java.util.Map<String, Object> root) { this._file = file; this._root = root; }\n\n" +

            "    public static Json load(String path) {\n" +
            "        java.io.File f = new java.io.File(VJEngine.dataFolder(), path);\n" +
            "        java.util.Map<String, Object> root;\n" +
            "        boolean unreadable = false;\n" +
            "        if (f.exists()) {\n" +
            "            try {\n" +
            "                String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);\n" +
            "                Object parsed = text.trim().isEmpty() ? new java.util.LinkedHashMap<>() : _parse(text);\n" +
            "                root = (parsed instanceof java.util.Map) ? (java.util.Map<String, Object>) parsed : new java.util.LinkedHashMap<>();\n" +
            "            } catch (Exception e) { root = new java.util.LinkedHashMap<>(); unreadable = true; }\n" +
            "        } else {\n" +
            "            root = new java.util.LinkedHashMap<>();\n" +
            "        }\n" +
            "        Json j = new Json(f, root);\n" +
            "        j._unreadable = unreadable;\n" +
            "        return j;\n" +
            "    }\n\n" +

            "    private java.util.List<String> _parts(String path) { return java.util.Arrays.asList(path.split(\"\\\\.\")); }\n\n" +

            "    public void set(String path, Object value) {\n" +
            "        java.util.List<String> parts = _parts(path);\n" +
            "        java.util.Map<String, Object> cur = _root;\n" +
            "        for (int i = 0; i < parts.size() - 1; i++) {\n" +
            "            Object next = cur.get(parts.get(i));\n" +
            "            if (!(next instanceof java.util.Map)) { next = new java.util.LinkedHashMap<String, Object>(); cur.put(parts.get(i), next); }\n" +
            "            cur = (java.util.Map<String, Object>) next;\n" +
            "        }\n" +
            "        cur.put(parts.get(parts.size() - 1), value);\n" +
            "    }\n\n" +

            "    private Object _get(String path) {\n" +
            "        java.util.List<String> parts = _parts(path);\n" +
            "        Object cur = _root;\n" +
            "        for (String p : parts) {\n" +
            "            if (!(cur instanceof java.util.Map)) return null;\n" +
            "            cur = ((java.util.Map<String, Object>) cur).get(p);\n" +
            "        }\n" +
            "        return cur;\n" +
            "    }\n\n" +

            "    public String getString(String path)  { Object v = _get(path); return v == null ? null : String.valueOf(v); }\n" +
            "    public String getString(String path, String def) { Object v = _get(path); return v == null ? def : String.valueOf(v); }\n" +
            "    public int    getInt(String path)     { Object v = _get(path); return v == null ? 0 : (int) Double.parseDouble(String.valueOf(v)); }\n" +
            "    public double getDouble(String path)  { Object v = _get(path); return v == null ? 0 : Double.parseDouble(String.valueOf(v)); }\n" +
            "    public boolean getBoolean(String path){ Object v = _get(path); return v != null && Boolean.parseBoolean(String.valueOf(v)); }\n" +
            "    public boolean has(String path)       { return _get(path) != null; }\n\n" +

            "    public void save() {\n" +
            "        if (_unreadable) { VJEngine.plugin.getLogger().warning(\"Json: \" + _file.getName() + \" non leggibile al caricamento, non viene sovrascritto.\"); return; }\n" +
            "        try {\n" +
            "            java.io.File parent = _file.getParentFile();\n" +
            "            if (parent != null && !parent.exists()) parent.mkdirs();\n" +
            "            java.nio.file.Files.write(_file.toPath(), _write(_root).getBytes(java.nio.charset.StandardCharsets.UTF_8));\n" +
            "        } catch (java.io.IOException ignored) {}\n" +
            "    }\n\n" +

            "    // \u2500\u2500 Serializzazione JSON minimale (auto-contenuta, nessuna dipendenza) \u2500\u2500\n" +
            "    private static String _write(Object v) {\n" +
            "        StringBuilder sb = new StringBuilder();\n" +
            "        _writeValue(v, sb);\n" +
            "        return sb.toString();\n" +
            "    }\n" +
            "    private static void _writeValue(Object v, StringBuilder sb) {\n" +
            "        if (v == null) { sb.append(\"null\"); return; }\n" +
            "        if (v instanceof java.util.Map) {\n" +
            "            sb.append('{');\n" +
            "            boolean first = true;\n" +
            "            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) v).entrySet()) {\n" +
            "                if (!first) sb.append(','); first = false;\n" +
            "                sb.append('\"').append(_esc(String.valueOf(e.getKey()))).append('\"').append(':');\n" +
            "                _writeValue(e.getValue(), sb);\n" +
            "            }\n" +
            "            sb.append('}');\n" +
            "        } else if (v instanceof java.util.List) {\n" +
            "            sb.append('[');\n" +
            "            boolean first = true;\n" +
            "            for (Object o : (java.util.List<?>) v) { if (!first) sb.append(','); first = false; _writeValue(o, sb); }\n" +
            "            sb.append(']');\n" +
            "        } else if (v instanceof Number || v instanceof Boolean) {\n" +
            "            sb.append(v);\n" +
            "        } else {\n" +
            "            sb.append('\"').append(_esc(String.valueOf(v))).append('\"');\n" +
            "        }\n" +
            "    }\n" +
            "    private static String _esc(String s) {\n" +
            "        StringBuilder b = new StringBuilder();\n" +
            "        for (int i = 0; i < s.length(); i++) {\n" +
            "            char c = s.charAt(i);\n" +
            "            if (c == '\"' || c == '\\\\') b.append('\\\\').append(c);\n" +
            "            else if (c == '\\n') b.append(\"\\\\n\");\n" +
            "            else b.append(c);\n" +
            "        }\n" +
            "        return b.toString();\n" +
            "    }\n\n" +

            "    // \u2500\u2500 Parsing JSON minimale \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
            "    private static Object _parse(String s) { return new _P(s).value(); }\n" +
            "    private static final class _P {\n" +
            "        final String s; int i = 0;\n" +
            "        _P(String s) { this.s = s; }\n" +
            "        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }\n" +
            "        Object value() {\n" +
            "            ws(); char c = s.charAt(i);\n" +
            "            if (c == '{') return obj();\n" +
            "            if (c == '[') return arr();\n" +
            "            if (c == '\"') return str();\n" +
            "            if (c == 't') { i += 4; return Boolean.TRUE; }\n" +
            "            if (c == 'f') { i += 5; return Boolean.FALSE; }\n" +
            "            if (c == 'n') { i += 4; return null; }\n" +
            "            return num();\n" +
            "        }\n" +
            "        java.util.Map<String, Object> obj() {\n" +
            "            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();\n" +
            "            i++; ws();\n" +
            "            if (s.charAt(i) == '}') { i++; return m; }\n" +
            "            while (true) {\n" +
            "                ws(); String k = str(); ws(); i++; // ':'\n" +
            "                m.put(k, value()); ws();\n" +
            "                char c = s.charAt(i);\n" +
            "                if (c == ',') { i++; continue; }\n" +
            "                i++; break;\n" +
            "            }\n" +
            "            return m;\n" +
            "        }\n" +
            "        java.util.List<Object> arr() {\n" +
            "            java.util.List<Object> l = new java.util.ArrayList<>();\n" +
            "            i++; ws();\n" +
            "            if (s.charAt(i) == ']') { i++; return l; }\n" +
            "            while (true) {\n" +
            "                l.add(value()); ws();\n" +
            "                char c = s.charAt(i);\n" +
            "                if (c == ',') { i++; continue; }\n" +
            "                i++; break;\n" +
            "            }\n" +
            "            return l;\n" +
            "        }\n" +
            "        String str() {\n" +
            "            i++; StringBuilder sb = new StringBuilder();\n" +
            "            while (true) {\n" +
            "                char c = s.charAt(i++);\n" +
            "                if (c == '\"') break;\n" +
            "                if (c == '\\\\') {\n" +
            "                    char e = s.charAt(i++);\n" +
            "                    switch (e) {\n" +
            "                        case 'n': sb.append('\\n'); break;\n" +
            "                        case 't': sb.append('\\t'); break;\n" +
            "                        case 'r': sb.append('\\r'); break;\n" +
            "                        default: sb.append(e);\n" +
            "                    }\n" +
            "                } else sb.append(c);\n" +
            "            }\n" +
            "            return sb.toString();\n" +
            "        }\n" +
            "        Object num() {\n" +
            "            int start = i;\n" +
            "            while (i < s.length() && \"-+.eE0123456789\".indexOf(s.charAt(i)) >= 0) i++;\n" +
            "            return Double.parseDouble(s.substring(start, i));\n" +
            "        }\n" +
            "    }\n" +
            "}\n";
    }

    // ── Scoreboard: sidebar unica per tutto il plugin ──
    public static String getScoreboardSource() {
        return "/**\n" +
            " * Scoreboard laterale (sidebar) semplice e unica per tutto il plugin.\n" +
            " * \"scoreboard.setTitle(...)\" nel .jvl viene tradotto automaticamente su\n" +
            " * questa classe: non serve crearla a mano.\n" +
            " */\n" +
            "public class Scoreboard {\n" +
            "    private static org.bukkit.scoreboard.Scoreboard _board;\n" +
            "    private static org.bukkit.scoreboard.Objective _obj;\n" +
            "    private static final String[] _lines = new String[15];\n\n" +

            "    private static String col(String s) { return s == null ? \"\" : org.bukkit.ChatColor.translateAlternateColorCodes('&', s); }\n\n" +

            "    private static void ensure() {\n" +
            "        if (_board == null) {\n" +
            "            _board = org.bukkit.Bukkit.getScoreboardManager().getNewScoreboard();\n" +
            "            _obj = _board.registerNewObjective(\"vjboard\", \"dummy\", \"\");\n" +
            "            _obj.setDisplaySlot(org.bukkit.scoreboard.DisplaySlot.SIDEBAR);\n" +
            "        }\n" +
            "    }\n\n" +

            "    public static void setTitle(String title) { ensure(); _obj.setDisplayName(col(title)); }\n\n" +

            "    public static void setLine(int line, String text) {\n" +
            "        ensure();\n" +
            "        if (line < 1 || line > 15) return;\n" +
            "        String old = _lines[line - 1];\n" +
            "        if (old != null) _board.resetScores(old);\n" +
            "        // Ogni riga \u00e8 una \"entry\" fittizia con codici colore invisibili per restare univoca.\n" +
            "        String entry = col(text);\n" +
            "        StringBuilder unique = new StringBuilder(entry);\n" +
            "        while (_isTaken(unique.toString(), line)) unique.append(org.bukkit.ChatColor.RESET);\n" +
            "        _lines[line - 1] = unique.toString();\n" +
            "        _obj.getScore(unique.toString()).setScore(16 - line);\n" +
            "    }\n\n" +

            "    private static boolean _isTaken(String entry, int currentLine) {\n" +
            "        for (int i = 0; i < _lines.length; i++) if (i != currentLine - 1 && entry.equals(_lines[i])) return true;\n" +
            "        return false;\n" +
            "    }\n\n" +

            "    public static void show(VJPlayer player) { ensure(); player._p.setScoreboard(_board); }\n" +
            "    public static void hide(VJPlayer player) { player._p.setScoreboard(org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard()); }\n" +
            "    public static void update() { /* Bukkit aggiorna automaticamente; presente per compatibilit\u00e0 con la guida. */ }\n" +
            "}\n";
    }

    // ── BossBar: boss bar identificate dal loro titolo ──
    public static String getBossBarSource() {
        // Generated registry of boss bars keyed by the title exactly as passed, before colour
        // translation. Later calls must therefore repeat "&cBoss", not its coloured form. create
        // builds a white, solid bar only when the title is new. setProgress clamps into 0..1, so
        // 1.5 becomes 1.0 and -0.2 becomes 0.0. Every other method does nothing for an unknown
        // title. delete drops the entry and removes all players from the bar.
        return "/**\n" +
            " * Boss bar identificate dal loro titolo (come nella guida:\n" +
            " * \"bossbar.create(&quot;&amp;cBoss&quot;)\" poi richiamate sempre con lo stesso\n" +
            " * titolo). \"bossbar.xxx(...)\" nel .jvl viene tradotto automaticamente su\n" +
            " * questa classe: non serve crearla a mano.\n" +
            " */\n" +
            "public class BossBar {\n" +
            "    private static final java.util.Map<String, org.bukkit.boss.BossBar> _bars = new java.util.concurrent.ConcurrentHashMap<>();\n\n" +

            "    private static String col(String s) { return s == null ? \"\" : org.bukkit.ChatColor.translateAlternateColorCodes('&', s); }\n\n" +

            "    public static void create(String title) {\n" +
            "        _bars.computeIfAbsent(title, t -> org.bukkit.Bukkit.createBossBar(col(t), org.bukkit.boss.BarColor.WHITE, org.bukkit.boss.BarStyle.SOLID));\n" +
            "    }\n\n" +

            "    public static void setProgress(String title, double progress) {\n" +
            "        org.bukkit.boss.BossBar b = _bars.get(title);\n" +
            "        if (b != null) b.setProgress(Math.max(0, Math.min(1, progress)));\n" +
            "    }\n\n" +

            "    public static void setColor(String title, org.bukkit.boss.BarColor color) {\n" +
            "        org.bukkit.boss.BossBar b = _bars.get(title);\n" +
            "        if (b != null) b.setColor(color);\n" +
            "    }\n\n" +

            "    public static void show(String title, VJPlayer player) {\n" +
            "        org.bukkit.boss.BossBar b = _bars.get(title);\n" +
            "        if (b != null) b.addPlayer(player._p);\n" +
            "    }\n\n" +

            "    public static void hide(String title, VJPlayer player) {\n" +
            "        org.bukkit.boss.BossBar b = _bars.get(title);\n" +
            "        if (b != null) b.removePlayer(player._p);\n" +
            "    }\n\n" +

            "    public static void delete(String title) {\n" +
            "        org.bukkit.boss.BossBar b = _bars.remove(title);\n" +
            "        if (b != null) b.removeAll();\n" +
            "    }\n" +
            "}\n";
    }

    // ── Gui: inventario personalizzato, registrato per poterlo ritrovare dagli eventi ──
    public static String getGuiSource() {
        // Generated custom chest inventory. _registry maps each Bukkit Inventory back to its Gui,
        // so the GUI event contexts can find it through _forInventory. The constructor creates an
        // untitled inventory. setTitle replaces it with a new inventory carrying the coloured
        // title, copies the contents and swaps the registry entry. A player already viewing the
        // old inventory keeps it, and that inventory no longer maps to this Gui, so setTitle
        // belongs before open. Bukkit expects size to be a multiple of 9. setSlot and setItem do
        // the same thing, and update resends the inventory to viewers that are players.
        return "public class Gui {\n" +
            "    static final java.util.Map<org.bukkit.inventory.Inventory, Gui> _registry = new java.util.concurrent.ConcurrentHashMap<>();\n\n" +

            "    private final int _size;\n" +
            "    private String _title = \"\";\n" +
            "    private org.bukkit.inventory.Inventory _inv;\n\n" +

            "    private static String col(String s) { return s == null ? \"\" : org.bukkit.ChatColor.translateAlternateColorCodes('&', s); }\n\n" +

            "    private Gui(int size) {\n" +
            "        this._size = size;\n" +
            "        this._inv = org.bukkit.Bukkit.createInventory(null, size, \"\");\n" +   // titolo vero dopo setTitle()
            "        _registry.put(_inv, this);\n" +
            "    }\n\n" +

            "    public static Gui create(int size) { return new Gui(size); }\n\n" +

            "    public void setTitle(String title) {\n" +
            "        this._title = title;\n" +
            "        org.bukkit.inventory.Inventory fresh = org.bukkit.Bukkit.createInventory(null, _size, col(title));\n" +
            "        fresh.setContents(_inv.getContents());\n" +
            "        _registry.remove(_inv);\n" +
            "        _inv = fresh;\n" +
            "        _registry.put(_inv, this);\n" +
            "    }\n\n" +

            "    public void setSlot(int slot, VJItem item) { _inv.setItem(slot, item._i); }\n" +
            "    public void setSlot(int slot, org.bukkit.inventory.ItemStack item) { _inv.setItem(slot, item); }\n" +
            "    public void setItem(int slot, org.bukkit.Material material) { _inv.setItem(slot, new org.bukkit.inventory.ItemStack(material)); }\n" +
            "    public void setItem(int slot, VJItem item) { _inv.setItem(slot, item._i); }\n" +
            "    public void setItem(int slot, org.bukkit.inventory.ItemStack item) { _inv.setItem(slot, item); }\n\n" +

            "    public void open(VJPlayer player)  { player._p.openInventory(_inv); }\n" +
            "    public void close(VJPlayer player) { player._p.closeInventory(); }\n" +
            "    public void update()               { for (org.bukkit.entity.HumanEntity v : _inv.getViewers()) if (v instanceof org.bukkit.entity.Player) ((org.bukkit.entity.Player) v).updateInventory(); }\n\n" +

            "    public String getTitle() { return _title; }\n" +
            "    public int getSize()     { return _size; }\n" +
            "    public org.bukkit.inventory.Inventory getInventory() { return _inv; }\n\n" +

            "    static Gui _forInventory(org.bukkit.inventory.Inventory inv) { return _registry.get(inv); }\n" +
            "}\n";
    }

    // ── Classi di contesto degli eventi (break, interact, place, join, quit,
    //   move, damage, death, chat, command, gui) ─────────────────────────────
    public static String getEventContextsSource() {
        // All context classes go into one source text, which getAllSources stores under the single
        // key VJEventContexts.
        StringBuilder sb = new StringBuilder();
        sb.append("// Classi di \"contesto\" per gli eventi: espongono i getter descritti nella guida\n");
        sb.append("// (es. break.getBlock(), heal.getArgs()...). Non sono pubbliche: servono solo\n");
        sb.append("// alla classe del plugin generata, nello stesso package.\n\n");

        sb.append("class VJBreakCtx {\n");
        // _ev is the live event, so blockAction only has an effect while the event is still being
        // dispatched.
        sb.append("    private final org.bukkit.event.block.BlockBreakEvent _ev;\n");
        // Context constructors are package-private, so only code in the same package can build
        // one.
        sb.append("    VJBreakCtx(org.bukkit.event.block.BlockBreakEvent ev) { this._ev = ev; }\n");
        // Each call wraps a new VJBlock. Block tags are keyed by position, so separate wrappers of
        // the same block share their tags.
        sb.append("    public VJBlock getBlock()       { return new VJBlock(_ev.getBlock()); }\n");
        sb.append("    public org.bukkit.World getWorld() { return _ev.getBlock().getWorld(); }\n");
        sb.append("    public org.bukkit.Location getLocation() { return _ev.getBlock().getLocation(); }\n");
        // Reads the breaking player's main hand at the time of the call, not the off hand.
        sb.append("    public VJItem getItem()         { return new VJItem(_ev.getPlayer().getInventory().getItemInMainHand()); }\n");
        // Returns a constant SELF; the event supplies no face here.
        sb.append("    public org.bukkit.block.BlockFace getFace() { return org.bukkit.block.BlockFace.SELF; }\n");
        // Cancelling the break leaves the block in place.
        sb.append("    public void blockAction()       { _ev.setCancelled(true); }\n");
        sb.append("}\n\n");

        sb.append("class VJInteractCtx {\n");
        sb.append("    private final org.bukkit.event.player.PlayerInteractEvent _ev;\n");
        sb.append("    VJInteractCtx(org.bukkit.event.player.PlayerInteractEvent ev) { this._ev = ev; }\n");
        // getClickedBlock is null for clicks in the air, so this returns null then and callers
        // must check before use.
        sb.append("    public VJBlock getBlock()   { return _ev.getClickedBlock() != null ? new VJBlock(_ev.getClickedBlock()) : null; }\n");
        sb.append("    public VJEntity getEntity() { return null; } // un click su entit\u00e0 genera PlayerInteractEntityEvent, non questo evento\n");
        // Null when the event reports no item in the hand used.
        sb.append("    public VJItem getItem()     { return _ev.getItem() != null ? new VJItem(_ev.getItem()) : null; }\n");
        sb.append("    public org.bukkit.event.block.Action getAction() { return _ev.getAction(); }\n");
        sb.append("    public org.bukkit.World getWorld() { return _ev.getPlayer().getWorld(); }\n");
        // Falls back to the player's own location when no block was clicked, so a location is
        // returned for air clicks too.
        sb.append("    public org.bukkit.Location getLocation() { return _ev.getClickedBlock() != null ? _ev.getClickedBlock().getLocation() : _ev.getPlayer().getLocation(); }\n");
        // Cancels the whole interact event.
        sb.append("    public void blockAction()   { _ev.setCancelled(true); }\n");
        sb.append("}\n\n");

        sb.append("class VJPlaceCtx {\n");
        sb.append("    private final org.bukkit.event.block.BlockPlaceEvent _ev;\n");
        sb.append("    VJPlaceCtx(org.bukkit.event.block.BlockPlaceEvent ev) { this._ev = ev; }\n");
        // The newly placed block at its final position.
        sb.append("    public VJBlock getBlock()   { return new VJBlock(_ev.getBlock()); }\n");
        // The existing block the new one was placed against, as opposed to getBlock.
        sb.append("    public VJBlock getAgainst() { return new VJBlock(_ev.getBlockAgainst()); }\n");
        // Wraps the stack from the hand used to place, as the event reports it.
        sb.append("    public VJItem getItem()     { return new VJItem(_ev.getItemInHand()); }\n");
        sb.append("    public org.bukkit.World getWorld() { return _ev.getBlock().getWorld(); }\n");
        sb.append("    public org.bukkit.Location getLocation() { return _ev.getBlock().getLocation(); }\n");
        // Cancelling undoes this placement.
        sb.append("    public void blockAction()   { _ev.setCancelled(true); }\n");
        sb.append("}\n\n");

        // Join context has no blockAction, so handlers cannot cancel a join through it.
        sb.append("class VJJoinCtx {\n");
        sb.append("    private final org.bukkit.event.player.PlayerJoinEvent _ev;\n");
        sb.append("    VJJoinCtx(org.bukkit.event.player.PlayerJoinEvent ev) { this._ev = ev; }\n");
        sb.append("    public org.bukkit.World getWorld() { return _ev.getPlayer().getWorld(); }\n");
        // The spawn point of the player's current world, not the player's own position.
        sb.append("    public org.bukkit.Location getSpawn() { return _ev.getPlayer().getWorld().getSpawnLocation(); }\n");
        sb.append("    public String getAddress() {\n");
        // The socket address can be null, which is passed on as a null result.
        sb.append("        java.net.InetSocketAddress a = _ev.getPlayer().getAddress();\n");
        // Returns only the host address text without a port, e.g. 127.0.0.1.
        sb.append("        return a == null ? null : a.getAddress().getHostAddress();\n");
        sb.append("    }\n");
        sb.append("}\n\n");

        sb.append("class VJQuitCtx {\n");
        sb.append("    private final org.bukkit.event.player.PlayerQuitEvent _ev;\n");
        sb.append("    VJQuitCtx(org.bukkit.event.player.PlayerQuitEvent ev) { this._ev = ev; }\n");
        sb.append("    public org.bukkit.World getWorld() { return _ev.getPlayer().getWorld(); }\n");
        sb.append("    public org.bukkit.Location getLocation() { return _ev.getPlayer().getLocation(); }\n");
        // Returns the event's quit message, the text shown to others, rather than a disconnect
        // cause; it can be null.
        sb.append("    public String getReason() { return _ev.getQuitMessage(); }\n");
        sb.append("}\n\n");

        sb.append("class VJMoveCtx {\n");
        sb.append("    private final org.bukkit.event.player.PlayerMoveEvent _ev;\n");
        sb.append("    VJMoveCtx(org.bukkit.event.player.PlayerMoveEvent ev) { this._ev = ev; }\n");
        // From and to are the event's own locations; comparing their block coordinates tells
        // whether the player crossed into another block.
        sb.append("    public org.bukkit.Location getFrom() { return _ev.getFrom(); }\n");
        sb.append("    public org.bukkit.Location getTo()   { return _ev.getTo(); }\n");
        sb.append("    public org.bukkit.World getWorld()   { return _ev.getPlayer().getWorld(); }\n");
        // Cancelling rejects the move.
        sb.append("    public void blockAction()            { _ev.setCancelled(true); }\n");
        sb.append("}\n\n");

        sb.append("class VJDamageCtx {\n");
        sb.append("    private final org.bukkit.event.entity.EntityDamageEvent _ev;\n");
        sb.append("    VJDamageCtx(org.bukkit.event.entity.EntityDamageEvent ev) { this._ev = ev; }\n");
        // The Bukkit cause enum, e.g. FALL or LAVA.
        sb.append("    public org.bukkit.event.entity.EntityDamageEvent.DamageCause getCause() { return _ev.getCause(); }\n");
        // Only the EntityDamageByEntityEvent subclass knows a damager, so falls, fire and other
        // environmental damage give null. For a projectile hit, the damager is the projectile
        // itself, not whoever shot it.
        sb.append("    public VJEntity getAttacker() {\n");
        sb.append("        if (_ev instanceof org.bukkit.event.entity.EntityDamageByEntityEvent) {\n");
        sb.append("            return new VJEntity(((org.bukkit.event.entity.EntityDamageByEntityEvent) _ev).getDamager());\n");
        sb.append("        }\n");
        sb.append("        return null;\n");
        sb.append("    }\n");
        // The event's base damage, before armour and other modifiers are applied.
        sb.append("    public double getDamage()          { return _ev.getDamage(); }\n");
        sb.append("    public org.bukkit.World getWorld() { return _ev.getEntity().getWorld(); }\n");
        // Cancelling prevents this damage.
        sb.append("    public void blockAction()          { _ev.setCancelled(true); }\n");
        sb.append("}\n\n");

        // Covers player deaths only, since it wraps PlayerDeathEvent, and has no blockAction.
        sb.append("class VJDeathCtx {\n");
        sb.append("    private final org.bukkit.event.entity.PlayerDeathEvent _ev;\n");
        sb.append("    VJDeathCtx(org.bukkit.event.entity.PlayerDeathEvent ev) { this._ev = ev; }\n");
        // getKiller is set only when a player is credited with the kill, so mob and environmental
        // deaths give null. The killer is wrapped as a VJEntity, and asPlayer recovers a VJPlayer.
        sb.append("    public VJEntity getKiller() { return _ev.getEntity().getKiller() != null ? new VJEntity(_ev.getEntity().getKiller()) : null; }\n");
        sb.append("    public org.bukkit.event.entity.EntityDamageEvent.DamageCause getCause() {\n");
        // Read from the last recorded damage event on the dead player.
        sb.append("        org.bukkit.event.entity.EntityDamageEvent last = _ev.getEntity().getLastDamageCause();\n");
        // Null when no damage event was recorded.
        sb.append("        return last != null ? last.getCause() : null;\n");
        sb.append("    }\n");
        sb.append("    public org.bukkit.World getWorld() { return _ev.getEntity().getWorld(); }\n");
        sb.append("    public org.bukkit.Location getLocation() { return _ev.getEntity().getLocation(); }\n");
        sb.append("}\n\n");

        // AsyncPlayerChatEvent can be fired off the main thread, so handlers that touch the world
        // should hand that work to Task.run.
        sb.append("class VJChatCtx {\n");
        sb.append("    private final org.bukkit.event.player.AsyncPlayerChatEvent _ev;\n");
        sb.append("    VJChatCtx(org.bukkit.event.player.AsyncPlayerChatEvent ev) { this._ev = ev; }\n");
        // The message text as currently held by the event.
        sb.append("    public String getMessage() { return _ev.getMessage(); }\n");
        sb.append("    /** Bukkit \"vanilla\" non ha canali di chat: restituisce sempre \"default\" (segnaposto per plugin di canali futuri). */\n");
        sb.append("    public String getChannel() { return \"default\"; }\n");
        sb.append("    public org.bukkit.World getWorld() { return _ev.getPlayer().getWorld(); }\n");
        // Cancelling stops the message from being delivered.
        sb.append("    public void blockAction() { _ev.setCancelled(true); }\n");
        sb.append("}\n\n");

        // Built directly from a command's sender, arguments and label rather than from an event,
        // so it has no blockAction.
        sb.append("class VJCommandCtx {\n");
        sb.append("    private final org.bukkit.command.CommandSender _sender;\n");
        sb.append("    private final String[] _args;\n");
        sb.append("    private final String _label;\n");
        sb.append("    VJCommandCtx(org.bukkit.command.CommandSender sender, String[] args, String label) {\n");
        // The args array is stored as passed, and getArgs hands out that same array.
        sb.append("        this._sender = sender; this._args = args; this._label = label;\n");
        sb.append("    }\n");
        sb.append("    public org.bukkit.command.CommandSender getCommandSender() { return _sender; }\n");
        sb.append("    public String[] getArgs()  { return _args; }\n");
        sb.append("    public String   getLabel() { return _label; }\n");
        sb.append("    public org.bukkit.World getWorld() {\n");
        // Null for any sender that is not a Player, such as the console or a command block.
        sb.append("        return _sender instanceof org.bukkit.entity.Player ? ((org.bukkit.entity.Player) _sender).getWorld() : null;\n");
        sb.append("    }\n");
        sb.append("}\n\n");

        sb.append("// Contesto condiviso da \"@OnCommand\" SENZA nome (ogni comando, sia da player che da\n");
        sb.append("// console): non \u00e8 legato a un solo tipo di evento Bukkit, quindi riceve il comando\n");
        sb.append("// gi\u00e0 come testo e un'azione di \"blocco\" generica (vedi MinecraftPreprocessor).\n");
        sb.append("class VJAnyCommandCtx {\n");
        sb.append("    private final String _command;\n");
        sb.append("    private final Runnable _onBlock;\n");
        // The block action is whatever Runnable the caller supplies, so its effect depends on what
        // the caller wrapped.
        sb.append("    VJAnyCommandCtx(String command, Runnable onBlock) { this._command = command; this._onBlock = onBlock; }\n");
        sb.append("    public String getCommand() { return _command; }\n");
        // Runs onBlock each time it is called, without a null check, so onBlock must be non-null.
        sb.append("    public void blockAction()  { _onBlock.run(); }\n");
        sb.append("}\n\n");

        // Contesti degli eventi di inventario (apertura, chiusura, click) legati a una Gui.
        sb.append("class VJGuiOpenCtx {\n");
        sb.append("    private final org.bukkit.event.inventory.InventoryOpenEvent _ev;\n");
        sb.append("    VJGuiOpenCtx(org.bukkit.event.inventory.InventoryOpenEvent ev) { this._ev = ev; }\n");
        // Casts the HumanEntity to Player, so the opener must be a player.
        sb.append("    public VJPlayer getPlayer() { return new VJPlayer((org.bukkit.entity.Player) _ev.getPlayer()); }\n");
        // Null for inventories not created through Gui, such as a player's own chest; a null check
        // tells plugin GUIs apart.
        sb.append("    public Gui getGui()         { return Gui._forInventory(_ev.getInventory()); }\n");
        // Title of the open view, which for a Gui is the coloured text given to setTitle.
        sb.append("    public String getTitle()    { return _ev.getView().getTitle(); }\n");
        sb.append("    public int getSize()        { return _ev.getInventory().getSize(); }\n");
        sb.append("    public org.bukkit.inventory.Inventory getInventory() { return _ev.getInventory(); }\n");
        // Cancelling stops the inventory from opening.
        sb.append("    public void blockAction()   { _ev.setCancelled(true); }\n");
        sb.append("}\n\n");

        // Closing cannot be cancelled here, so this context has no blockAction.
        sb.append("class VJGuiCloseCtx {\n");
        sb.append("    private final org.bukkit.event.inventory.InventoryCloseEvent _ev;\n");
        sb.append("    VJGuiCloseCtx(org.bukkit.event.inventory.InventoryCloseEvent ev) { this._ev = ev; }\n");
        sb.append("    public VJPlayer getPlayer() { return new VJPlayer((org.bukkit.entity.Player) _ev.getPlayer()); }\n");
        sb.append("    public Gui getGui()         { return Gui._forInventory(_ev.getInventory()); }\n");
        sb.append("    public String getTitle()    { return _ev.getView().getTitle(); }\n");
        sb.append("    public org.bukkit.inventory.Inventory getInventory() { return _ev.getInventory(); }\n");
        sb.append("    /** PLAYER, PLUGIN o SERVER (approssimato: Bukkit non distingue sempre in modo esplicito). */\n");
        // Returns the constant PLAYER whatever actually closed the inventory.
        sb.append("    public String getReason()   { return \"PLAYER\"; }\n");
        sb.append("}\n\n");

        sb.append("class VJGuiClickCtx {\n");
        sb.append("    private final org.bukkit.event.inventory.InventoryClickEvent _ev;\n");
        sb.append("    VJGuiClickCtx(org.bukkit.event.inventory.InventoryClickEvent ev) { this._ev = ev; }\n");
        // Casts whoever clicked to Player, so the clicker must be a player.
        sb.append("    public VJPlayer getPlayer()  { return new VJPlayer((org.bukkit.entity.Player) _ev.getWhoClicked()); }\n");
        // The event's inventory is the view's top inventory, so a click in the player's lower
        // inventory still maps to the Gui being viewed.
        sb.append("    public Gui getGui()          { return Gui._forInventory(_ev.getInventory()); }\n");
        // Item in the clicked slot; null when the event reports none.
        sb.append("    public VJItem getItem()      { return _ev.getCurrentItem() != null ? new VJItem(_ev.getCurrentItem()) : null; }\n");
        // Index within whichever inventory was clicked, so the same number can come from the GUI
        // or from the player's inventory.
        sb.append("    public int getSlot()         { return _ev.getSlot(); }\n");
        // Substitutes AIR for a missing item, so callers can compare without a null check.
        sb.append("    public org.bukkit.Material getMaterial() { return _ev.getCurrentItem() != null ? _ev.getCurrentItem().getType() : org.bukkit.Material.AIR; }\n");
        // The ClickType, which the is...Click helpers below also read.
        sb.append("    public org.bukkit.event.inventory.ClickType getAction() { return _ev.getClick(); }\n");
        sb.append("    public org.bukkit.inventory.Inventory getInventory() { return _ev.getInventory(); }\n");
        // The stack held on the cursor during the click; null when the event reports none.
        sb.append("    public VJItem getCursor()    { return _ev.getCursor() != null ? new VJItem(_ev.getCursor()) : null; }\n");
        sb.append("    public boolean isLeftClick()     { return _ev.getClick().isLeftClick(); }\n");
        sb.append("    public boolean isRightClick()    { return _ev.getClick().isRightClick(); }\n");
        sb.append("    public boolean isShiftClick()    { return _ev.getClick().isShiftClick(); }\n");
        // True only for the DOUBLE_CLICK type, which is separate from the left and right checks
        // above.
        sb.append("    public boolean isDoubleClick()   { return _ev.getClick() == org.bukkit.event.inventory.ClickType.DOUBLE_CLICK; }\n");
        // NUMBER_KEY is a hotbar number key pressed while hovering a slot.
        sb.append("    public boolean isKeyboardClick() { return _ev.getClick() == org.bukkit.event.inventory.ClickType.NUMBER_KEY; }\n");
        // Cancelling keeps items where they are, which stops players taking items out of a GUI.
        sb.append("    public void blockAction()        { _ev.setCancelled(true); }\n");
        sb.append("}\n");

        // The classes appear in append order, each followed by a blank line except the last.
        return sb.toString();
    }

    // ── Mappa nome classe -> sorgente, in ordine di iniezione ───────────────
    public static LinkedHashMap<String, String> getAllSources() {
        // LinkedHashMap keeps insertion order, so iteration yields the sources in the order they
        // are put below.
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        // Each call rebuilds every source string from scratch.
        m.put("VJPlayer", getVJPlayerSource());
        m.put("VJEntity", getVJEntitySource());
        m.put("VJBlock",  getVJBlockSource());
        m.put("VJWorld",  getVJWorldSource());
        m.put("VJItem",   getVJItemSource());
        m.put("Tag",      getTagSource());
        m.put("VJEngine", getVJEngineSource());
        m.put("Server",   getServerSource());
        m.put("Task",     getTaskSource());
        m.put("File",     getFileSource());
        m.put("Config",   getConfigSource());
        m.put("Json",     getJsonSource());
        m.put("Scoreboard", getScoreboardSource());
        m.put("BossBar",  getBossBarSource());
        m.put("Gui",      getGuiSource());
        // This key holds several package-private classes, none of them named VJEventContexts; Java
        // accepts a file with that name because none of the classes is public.
        m.put("VJEventContexts", getEventContextsSource());
        return m;
    }
}
