/*
 * Picks one receipt advert at random, weighted by each entry's weight. Only entries with a
 * positive id, a positive weight, non-empty content and either no service or the given service id
 * take part. A first pass sums their weights and a second pass walks the same filter until the
 * running sum reaches a random draw. The result is null when references cannot be read or nothing
 * qualifies.
 */
package ru.torteza.hardware.device.print.adv;

import java.util.Random;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.CheckAdv;

public class AdvExtractor {

  public static CheckAdv extractCheckAdv(int idService) {

    CheckAdv[] advs = null;
    try {
      advs = ReferenceManager.getInstance().getCheckAdvs();
    } catch (ReferenceException ignore) {
    }
    if (advs == null) return null;
    // A single entry with id 0 means there are no adverts at all.
    if (advs.length == 1 && advs[0].getId() == 0) return null;
    int weight = 0;
    for (CheckAdv adv : advs) {
      if (adv.getId()>0 && adv.getWeight()>0 &&
          (adv.getIdService() == null || adv.getIdService().intValue() == idService) &&
          (adv.getContent() != null && !adv.getContent().isEmpty())
          )
        weight += adv.getWeight();
    }
    if (weight == 0) return null;

    Random rnd = new Random();
    // The draw lies in 1..total. With weights 3 and 5 a draw of 4 skips the first entry (3 < 4)
    // and picks the second (8 >= 4).
    int value = rnd.nextInt(weight) + 1;

    weight = 0;
    for (CheckAdv adv : advs) {
      if (adv.getId()>0 && adv.getWeight()>0 &&
          (adv.getIdService() == null || adv.getIdService().intValue() == idService)&&
          (adv.getContent() != null && !adv.getContent().isEmpty())
          ) {
        weight += adv.getWeight();
        if (weight >= value) return adv;
      }
    }
    return null;
  }
}
