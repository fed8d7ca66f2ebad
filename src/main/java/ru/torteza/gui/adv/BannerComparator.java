package ru.torteza.gui.adv;

import java.util.Comparator;

import ru.torteza.reference.adv.Banner;

/**
 * Heavier banners first, so each round of the playlist starts with them.
 */
public class BannerComparator implements Comparator<Banner> {

	public int compare(Banner b1, Banner b2) {
		return Integer.compare(b2.getWeight(), b1.getWeight());
	}
}
