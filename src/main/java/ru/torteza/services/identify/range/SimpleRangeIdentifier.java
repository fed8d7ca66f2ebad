/*
 * Keeps the range table in three parallel arrays indexed by record number and resolves a number by
 * binary search on the start values, which must therefore be ascending in the file. A number
 * matches when it equals a start, or is above a start and not above that record's end, and the
 * matching record's service code is returned.
 */
package ru.torteza.services.identify.range;

import java.io.File;
import java.util.Arrays;

import ru.torteza.services.identify.IdentifyService;

/**
 * Simple implementation for identify mobile operator with help of range.
 */
class SimpleRangeIdentifier extends BaseRangeIdentifier {

    private int[] begin;
    private int[] end;
    private short[] prov;

    public SimpleRangeIdentifier(File dir) {
        super(dir);
    }


    @Override
    protected void onHeader(int count) {
        begin = new int[count];
        end = new int[count];
        prov = new short[count];
    }

    @Override
    protected void onRecord(int num, String b, String e, short service) {
        begin[num] = Integer.parseInt(b);
        end[num] = Integer.parseInt(e);
        prov[num] = service;
    }

    @Override
    protected void onError() {
        end = null;
        begin = null;
    }

    @Override
    public short getOperator(String number) {
        // Only begin is tested; onError clears it along with end, so after a failed load every
        // lookup answers UNKNOWN.
        if (begin != null) {
            int num = Integer.parseInt(number);
            // An exact hit on a start returns that record's code directly, since a range includes
            // its start.
            int index = Arrays.binarySearch(begin, num);
            if (index >= 0) {
                return prov[index];
            } else {
                // A miss returns -(insertion point) - 1, so this recovers the index of the first
                // start greater than num; with begin {100,200}, 120 gives -2 and index 1.
                index = -index - 1;
                if (index < begin.length) {
                    if (begin[index] > num) {
                        // Scans back to the nearest range starting below num, which matches only
                        // if its end is not less than num. With begin {100,200} and end {150,250},
                        // 120 gives prov[0] and 170 gives UNKNOWN.
                        for (int i = index - 1; i >= 0; i--) {
                            if (begin[i] < num) {
                                return end[i] >= num ? prov[i] : IdentifyService.UNKNOWN;
                            }
                        }
                    } else {
                        for (int i = index; i < begin.length; i++) {
                            if (end[i] >= num) {
                                return begin[i] < num ? prov[i] : IdentifyService.UNKNOWN;
                            }
                        }
                    }
                } else {
                    // num is above every start, so only the last range can hold it: with begin
                    // {100,200} and end {150,250}, 220 gives prov[1] and 300 gives UNKNOWN.
                    if (begin[begin.length - 1] < num && end[begin.length - 1] >= num) {
                        return prov[begin.length - 1];
                    }
                }
            }
        }
        return IdentifyService.UNKNOWN;
    }
}
