// Stand-in for the 3D engine's TextureManager: the shared register of textures by name and ID.
package com.dalrorix.jpct;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance for the process. Each name added gets the next ID, starting at 1; replacing a
 * texture keeps its name's ID. Safe to use from several threads.
 */
public class TextureManager {
    private static final TextureManager instance = new TextureManager();

    private final Map<String, Texture> textures = new HashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    private int nextID = 1;
    private Virtualizer virtualizer;

    private TextureManager() {
    }

    public static TextureManager getInstance() {
        return instance;
    }

    /**
     * Adds the texture under the name. A name that is already taken is logged and its texture
     * replaced, keeping the ID.
     */
    public synchronized void addTexture(String name, Texture texture) {
        if (ids.containsKey(name)) {
            Logger.log("A texture named " + name + " has been added twice", 1);
        } else {
            ids.put(name, nextID++);
        }
        textures.put(name, texture);
    }

    public synchronized boolean containsTexture(String name) {
        return textures.containsKey(name);
    }

    /**
     * The texture under the name, or null.
     */
    public synchronized Texture getTexture(String name) {
        return textures.get(name);
    }

    /**
     * The name's ID, or -1 for an unknown name.
     */
    public synchronized int getTextureID(String name) {
        Integer id = ids.get(name);
        return id == null ? -1 : id;
    }

    /**
     * Puts the texture under an existing name, keeping its ID; an unknown name is added.
     */
    public synchronized void replaceTexture(String name, Texture texture) {
        if (!ids.containsKey(name)) {
            ids.put(name, nextID++);
        }
        textures.put(name, texture);
    }

    /**
     * Does nothing: textures are never uploaded.
     */
    public void unloadTexture(FrameBuffer buffer, Texture texture) {
    }

    /**
     * Does nothing: textures hold no pixels to move out of memory.
     */
    public void virtualize(Texture texture) {
    }

    public void setVirtualizer(Virtualizer virtualizer) {
        this.virtualizer = virtualizer;
    }
}
