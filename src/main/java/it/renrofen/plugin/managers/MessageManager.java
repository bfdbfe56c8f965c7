package it.renrofen.plugin.managers;

import it.renrofen.plugin.RenroFenPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Gestisce i messaggi in-game (config.yml) con supporto multilingua.
 * Legge la lingua da config.yml (chiave language).
 * Supporta codici colore &x legacy e restituisce Component Adventure.
 */
public class MessageManager {

    private final RenroFenPlugin plugin;
    private String lang;

    public MessageManager(RenroFenPlugin plugin) {
        this.plugin = plugin;
        this.lang = plugin.getConfig().getString("language", "it");
    }

    /** Ricarica la lingua da config.yml */
    public void reload() {
        this.lang = plugin.getConfig().getString("language", "it");
    }

    public String getLang() { return lang; }

    /** Imposta la lingua e la salva in config.yml */
    public void setLang(String lang) {
        this.lang = lang;
        plugin.getConfig().set("language", lang);
        plugin.saveConfig();
    }

    /** Recupera la stringa grezza (con & colori) dalla lingua attiva */
    public String getRaw(String key) {
        // Reads "messages.<lang>.<key>" and falls back to the Italian text, then to a visible
        // "missing message" text, so this never returns null.
        String path = "messages." + lang + "." + key;
        String msg = plugin.getConfig().getString(path);
        if (msg == null) {
            // Fallback a italiano
            msg = plugin.getConfig().getString("messages.it." + key, "&cMessaggio mancante: " + key);
        }
        return msg;
    }

    /**
     * Recupera un messaggio come Component Adventure,
     * applicando i placeholder forniti a coppie (segnaposto, valore).
     */
    public Component get(String key, String... placeholders) {
        String raw = getRaw(key);
        // Placeholders come in pairs; a final value without its partner is ignored.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            raw = raw.replace(placeholders[i], placeholders[i + 1]);
        }
        return color(raw);
    }

    /** Converte una stringa con & colori in Component Adventure */
    public Component color(String raw) {
        // Handles "&" colour codes only; text made of other markup stays as it is.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
    }

    /** Riga appeal se ban.appeal-server è configurato, altrimenti stringa vuota */
    public String appealLine() {
        // A blank or whitespace-only setting turns the appeal line off, giving "" so "{appeal}"
        // just disappears.
        String server = plugin.getConfig().getString("ban.appeal-server", "").trim();
        if (server.isEmpty()) return "";
        return getRaw("appeal-line").replace("{server}", server);
    }
}
