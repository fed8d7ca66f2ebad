/*
 * Stores the range table as Range objects in file order and finds the range holding a number by
 * binary search with RangeComparator, probing with the one-point range num..num.
 */
package ru.torteza.services.identify.range;

import java.io.File;
import java.util.Arrays;

import ru.torteza.services.identify.IdentifyService;

class RangeIdentifier extends BaseRangeIdentifier {

    private Range[] ranges;

    public RangeIdentifier(File dir) {
        super(dir);
    }

    @Override
    protected void onHeader(int count) {
        ranges = new Range[count];
    }

    @Override
    protected void onRecord(int num, String begin, String end, short service) {
        ranges[num] = new Range(Integer.parseInt(begin), Integer.parseInt(end), service);
    }

    @Override
    protected void onError() {
        ranges = null;
    }

    @Override
    public short getOperator(String number) {
        if (ranges != null) {
            int num = Integer.parseInt(number);
            // Arrays.binarySearch needs the array ordered consistently with the comparator, so the
            // file's record order must match it. A negative index means no match and yields
            // UNKNOWN, as does a table that was never loaded or was cleared by onError.
            int index = Arrays.binarySearch(ranges, new Range(num, num, (short) 0), new RangeComparator());
            if (index >= 0) {
                return ranges[index].getService();
            }
        }
        return IdentifyService.UNKNOWN;
    }

}
