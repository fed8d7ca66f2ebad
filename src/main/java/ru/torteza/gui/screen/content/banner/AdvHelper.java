/*
 * Builds or refills a Swing panel with the ad banner that AdvExtractor picks for the current skin,
 * the given place and an optional service. Video content is played into the panel through
 * VideoHelper. Image content is loaded from the image store scaled to width and height: a GIF goes
 * into a JLabel, any other image into an ImagePanel. For an image with a show time, a
 * BannerManagerTask is queued that carries all the call's arguments. The id of every banner shown
 * is appended to the caller's counter list, and null means nothing was shown.
 */
package ru.torteza.gui.screen.content.banner;

import java.awt.BorderLayout;
import java.awt.Image;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.gui.adv.AdvDescription;
import ru.torteza.gui.adv.AdvExtractor;
import ru.torteza.gui.adv.ContentType;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.RedirectListener;
import ru.torteza.gui.utils.ComponentUtil;
import ru.torteza.reference.service.Service;

public class AdvHelper {

    /**
     * A null panel makes a new one sized width by height; a given panel is emptied and reused.
     * Counter may be null, in which case shown banner ids are not recorded.
     */
    public static JPanel getImageBanner(JPanel panel, Service service, String place, int width, int height, RedirectListener listener, Runnable callback,
                                        List<Integer> counter, boolean reset) {
        // The reset runs before the lookup, so any task this call queues below comes after it.
        if (reset) {
            BannerManager.getInstance().reset();
        }

        // With no service, the lookup is made with a null service id.
        AdvDescription desc = AdvExtractor.getInstance().extract(ComponentFactory.getInstance().getSkinCode(), place, service != null ? service.getId() : null);

        // When there is nothing to show, an existing panel is emptied and relaid, so a previous
        // banner disappears.
        if (desc == null) {
            if (panel != null) {
                panel.removeAll();
                panel.revalidate();
            }
            return null;
        }

        // The video branch queues no show-time task and adds no click listener; it only records
        // the banner id.
        if (desc.getContentType() == ContentType.Video) {

            if (panel == null) {
                panel = ComponentUtil.createJPanelBySize(width, height);
            } else {
                panel.removeAll();
            }

            panel.setOpaque(false);
            VideoHelper.play(panel, desc.getPath());
            panel.revalidate();
            if (counter != null) {
                counter.add(desc.getBanner().getId());
            }
            return panel;
        }

        // Flash content is not rendered; the panel is returned untouched as null.
        if (desc.getContentType() == ContentType.Flash) {
            return null;
        }

        if (desc.getContentType() == ContentType.Image) {
            // The GIF test is a case-sensitive suffix match: "a.gif" takes this branch, while
            // "a.GIF" or a null URL goes to the plain image branch.
            if (desc.getBanner().getUrl() != null && desc.getBanner().getUrl().endsWith(".gif")) {
                ImageIcon img = ComponentFactory.getInstance().getImageStore().getGIFBannerBySize(desc.getBanner().getUrl(), width, height);
                if (img != null) {
                    if (panel == null) {
                        panel = ComponentUtil.createJPanelBySize(width, height);
                    } else {
                        panel.removeAll();
                    }
                    panel.setOpaque(false);
                    // BorderLayout lets the single label or image fill the whole panel.
                    panel.setLayout(new BorderLayout());
                    JLabel label = new JLabel(ComponentFactory.getInstance().getImageStore().getGIFBannerBySize(desc.getBanner().getUrl(), Integer.valueOf(width), Integer.valueOf(height)));
                    panel.add(label);
                    panel.revalidate();
                    // A click handler is attached only when there is somewhere to go: a referred
                    // service id or a label.
                    if (listener != null && desc.getBanner() != null && (desc.getBanner().getIdReferService() != null || desc.getBanner().getLabel() != null)) {
                        label.addMouseListener(new BannerMouseListener(desc.getBanner(), listener));
                    }

                    if (desc != null && desc.getBanner() != null && desc.getBanner().getShowTime() != null) {
                        // Show time is in seconds and is turned into milliseconds, e.g. 15 becomes
                        // 15000, counted from the current time.
                        BannerManager.getInstance().addTask(new BannerManagerTask(System.currentTimeMillis(), desc.getBanner().getShowTime() * 1000, panel, service,
                                place, width, height, listener, callback));
                    }

                    if (counter != null) {
                        counter.add(desc.getBanner().getId());
                    }
                    return panel;
                }

            } else {
                Image image = ComponentFactory.getInstance().getImageStore().getBannerBySize(desc.getBanner().getUrl(), width, height);
                if (image != null) {
                    ImagePanel img = new ImagePanel(image, false);
                    img.setOpaque(false);
                    if (listener != null && desc.getBanner() != null && (desc.getBanner().getIdReferService() != null || desc.getBanner().getLabel() != null)) {
                        img.addMouseListener(new BannerMouseListener(desc.getBanner(), listener));
                    }
                    if (panel == null) {
                        panel = ComponentUtil.createJPanelBySize(width, height);
                    } else {
                        panel.removeAll();
                    }
                    panel.setOpaque(false);
                    panel.setLayout(new BorderLayout());
                    panel.add(img);
                    panel.revalidate();

                    if (desc != null && desc.getBanner() != null && desc.getBanner().getShowTime() != null) {
                        BannerManager.getInstance().addTask(new BannerManagerTask(System.currentTimeMillis(), desc.getBanner().getShowTime() * 1000, panel, service, place, width, height, listener, callback));
                    }

                    if (counter != null) {
                        counter.add(desc.getBanner().getId());
                    }
                    return panel;
                }

            }

        }
        // Reached for an image that the store could not supply, or for a content type not handled
        // above.
        return null;
    }
}
