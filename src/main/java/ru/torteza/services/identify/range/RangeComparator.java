package ru.torteza.services.identify.range;

import java.util.Comparator;

/**
 * Упорядочивает непересекающиеся диапазоны; диапазоны, которые пересекаются (номер внутри
 * диапазона), равны - так binarySearch находит диапазон номера.
 */
class RangeComparator implements Comparator<Range> {

    @Override
    public int compare(Range a, Range b) {
        if (a.getEnd() < b.getBegin()) {
            return -1;
        }
        if (a.getBegin() > b.getEnd()) {
            return 1;
        }
        return 0;
    }
}
