package ru.torteza.gui.screen.content.banner;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Plays a video banner in a panel. The program carries no video player (AdvExtractor counts video
 * as supported only when vlcj is on the class path), so the panel stays empty and the file is
 * logged.
 */
public class VideoHelper {

    public static void play(JPanel panel, String path) {
        Logger.getLogger("adv").warn("Нет проигрывателя видео, баннер не показан: " + path);
    }
}
