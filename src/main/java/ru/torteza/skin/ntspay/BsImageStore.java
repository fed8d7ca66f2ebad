/*
 * Loads skin images from the folder chosen by createInstance and banners from the shared banners
 * folder, returning ImageIcon or Image, or null when the file is absent. createInstance must run
 * before getInstance is used; until then getInstance returns null. Skin icons are cached by file
 * name, including misses. Banners are read from disk on every call and rescaled when the requested
 * size differs from the file's size.
 */
package ru.torteza.skin.ntspay;

import java.awt.Image;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import ru.torteza.gui.utils.ImageStore;
import ru.torteza.system.util.PathUtils;

/**
 * Картинки скина из <app.home>/img/<папка скина>/, баннеры из <app.home>/banners/.
 * Нет файла - null, по этому признаку вызывающие выбирают запасной вид.
 */
public class BsImageStore implements ImageStore {
    /**
     * Replaced on every createInstance call; getInstance is not synchronized and reads whatever
     * instance was last set.
     */
    private static BsImageStore instance;

    private Logger log = Logger.getLogger("gui");
    private File root;
    private Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

    private BsImageStore(File root) {
        this.root = root;
    }

    public static synchronized BsImageStore createInstance(String folderName) {
        instance = new BsImageStore(new File(PathUtils.getAppHome(), "img" + File.separator + folderName));
        return instance;
    }

    public static BsImageStore getInstance() {
        return instance;
    }

    public Image getBackGround(String name) {
        // A background name gets .png appended, so getBackGround("bg") loads bg.png from the skin
        // folder.
        return getImage(name + ".png");
    }

    public Image getImage(String name) {
        ImageIcon icon = getIcon(name);
        return icon == null ? null : icon.getImage();
    }

    public synchronized ImageIcon getIcon(String name) {
        // A containsKey check rather than a null check, so a cached null for a missing file is
        // returned without another disk lookup.
        if (icons.containsKey(name)) {
            return icons.get(name);
        }
        File f = new File(root, name);
        ImageIcon icon = f.isFile() ? new ImageIcon(f.getAbsolutePath()) : null;
        if (icon == null) {
            log.debug("Нет картинки " + f.getAbsolutePath());
        }
        // Misses are cached as well, so a file added later is not seen until createInstance builds
        // a new store.
        icons.put(name, icon);
        return icon;
    }

    public Image getBannerBySize(String url, Integer width, Integer height) {
        ImageIcon icon = getGIFBannerBySize(url, width, height);
        return icon == null ? null : icon.getImage();
    }

    public ImageIcon getGIFBannerBySize(String url, Integer width, Integer height) {
        File f = new File(PathUtils.getAppHome(), "banners" + File.separator + url);
        if (!f.isFile()) {
            log.warn("Нет баннера " + f.getAbsolutePath());
            return null;
        }
        ImageIcon icon = new ImageIcon(f.getAbsolutePath());
        // A null dimension keeps the image's own size; a 400x300 banner asked for width 200 and a
        // null height becomes 200x300, which is not proportional.
        int w = width == null ? icon.getIconWidth() : width;
        int h = height == null ? icon.getIconHeight() : height;
        // When the requested size equals the file's size, the loaded icon is returned unscaled.
        if (w == icon.getIconWidth() && h == icon.getIconHeight()) {
            return icon;
        }
        // Banners are not cached, so every call with a different size loads and scales the file
        // again.
        return new ImageIcon(icon.getImage().getScaledInstance(w, h, Image.SCALE_DEFAULT));
    }
}
