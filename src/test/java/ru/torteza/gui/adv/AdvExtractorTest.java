/*
 * Checks the banner playlist of the AdvExtractor singleton against banners loaded into the shared
 * ReferenceManager. Place P gets banners 1 and 2, with weights 2 and 1, plus an exclusive banner 3
 * whose end date lies a minute in the past. Place Q gets exclusive banner 5 for services "7, 8"
 * and a plain banner 6.
 */
package ru.torteza.gui.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.Banner;

public class AdvExtractorTest {

    /**
     * Every banner is for interface T and has the url b<id>.png, which the path assertion below
     * relies on.
     */
    private static Banner banner(int id, String place, int weight, boolean exclusive, String services) {
        Banner b = new Banner();
        b.setId(id);
        b.setIface("T");
        b.setPosition(place);
        b.setWeight(weight);
        b.setExclusive(exclusive);
        b.setServices(services);
        b.setUrl("b" + id + ".png");
        return b;
    }

    @Test
    public void playlistFollowsWeightsExclusivityDatesAndServices() throws Exception {
        Banner expired = banner(3, "P", 5, true, null);
        expired.setEnd(new Date(System.currentTimeMillis() - 60000));
        ReferenceManager.getInstance().setBanners(new Banner[]{
                banner(1, "P", 2, false, null), banner(2, "P", 1, false, null), expired,
                banner(5, "Q", 1, true, "7, 8"), banner(6, "Q", 1, false, null)});
        AdvExtractor ex = AdvExtractor.getInstance();

        List<Integer> round = new ArrayList<Integer>();
        // Three draws make one round: weights 2 and 1 add up to 3, so banner 1 should appear twice
        // and banner 2 once.
        for (int i = 0; i < 3; i++) {
            AdvDescription d = ex.extract("T", "P", null);
            assertEquals(ContentType.Image, d.getContentType());
            round.add(d.getBanner().getId());
        }
        // the expired exclusive banner is left out, the others come as often as their weight
        assertEquals(2, Collections.frequency(round, 1));
        assertEquals(1, Collections.frequency(round, 2));
        // The four-argument extract, called with false, is expected to give the banner that opened
        // the round, with a path ending in banners/ plus that banner's url.
        assertTrue(ex.extract("T", "P", null, false).getPath().endsWith("banners/b" + round.get(0) + ".png"));

        // an exclusive banner for the service wins; for another service the plain one is shown
        assertEquals(5, ex.extract("T", "Q", 8).getBanner().getId());
        assertEquals(6, ex.extract("T", "Q", 9).getBanner().getId());
    }
}
