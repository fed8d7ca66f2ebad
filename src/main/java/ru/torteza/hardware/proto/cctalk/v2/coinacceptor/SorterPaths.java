/*
 * Declares four private integer path fields and no other members.
 */
package ru.torteza.hardware.proto.cctalk.v2.coinacceptor;

public class SorterPaths {
    private int path1;
    private int path2;
    private int path3;
    private int path4;
}
